/*
 * Shows a user's grade: avatar, nickname, current and next grade icons, score against the
 * next-grade threshold, and a progress bar with a marker above it. onCreate picks a title and
 * binds the views with placeholder text. loadGrade then fetches the grade details for the passed
 * userId, or for the logged-in user when that id is not positive. The request is made only when a
 * network is available; otherwise a no-network view and a toast appear. The callbacks return early
 * once the activity is finishing, and showLoading and hideLoading run a spinning loading view
 * around the request.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.loginentity.UserGradeDetailResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class MyGradeActivity extends BaseActionBarActivity {
    private ImageView headIcon, currentGradeIcon, nextGradeIcon,progressFlag;
    private LinearLayout connectView;
    private TextView connectDesc;
    private Context context;
    private TextView usernameText, upgradeText, upgradeInfo;
    private View loadingView;
    private ImageView loadingImage;
    private SeekBar gradeSeekBar;
    private long userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mine_grade_info);
        // -1 marks a missing userId extra; loadGrade then falls back to the logged-in user.
        userId = getIntent().getLongExtra("userId", -1L);
        String title = "";
        // The title depends on whether the grade belongs to the logged-in user and, if not, on
        // whether a userName extra was passed.
        if(userId==MyApplication.getInstance().getLoginUserId()){
            title = "";
        }else{
            String userName = getIntent().getStringExtra("userName");
            if(!StringUtils.isEmpty(userName)){
                title = String.format("", userName);
            }else{
                title = "";
            }

        }
        setTitleText(title);
        initViews();
        loadGrade();
    }

    private void initViews() {
        connectView = (LinearLayout) findViewById(R.id.connect_view);
        connectDesc = (TextView)findViewById(R.id.connnet_desc);
        // The no-network description view may be absent from the layout, so it is filled only when
        // found.
        if(connectDesc!=null){
            connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
        }
        headIcon = (ImageView) findViewById(R.id.head_icon);
        currentGradeIcon = (ImageView) findViewById(R.id.current_grade);
        nextGradeIcon = (ImageView) findViewById(R.id.next_grade);

        usernameText = (TextView) findViewById(R.id.username_tv);
        ((TextView)findViewById(R.id.grade_tips1)).setText(Html.fromHtml("<font color=\"#a08161\">\u5f53\u5929\u767b\u5f55\uff1a</font><font color=\"#e99e29\">10\u7ecf\u9a8c\u503c</font>"));
        ((TextView)findViewById(R.id.grade_tips2)).setText(Html.fromHtml("<font color=\"#a08161\">\u6309\u6ce8\u518c\u65f6\u957f\u8ba1\u7b97\uff0c</font><font color=\"#e99e29\">\u6bcf\u4e2a\u6708\u6298\u540830\u7ecf\u9a8c\u503c</font>"));
        upgradeText = (TextView) findViewById(R.id.upgrade_tv);
        upgradeInfo = (TextView) findViewById(R.id.upgrade_info);

        // Placeholder score text, shown until the server result replaces it.
        upgradeText.setText(Html.fromHtml(String.format("<font color=\"#80c269\">%s/</font><font color=\"#e99e29\">%s</font>",
                "100", "5000")));
        upgradeInfo.setText("");

        progressFlag = (ImageView)findViewById(R.id.progress_flag);
        gradeSeekBar = (SeekBar)findViewById(R.id.grade_seekbar);
        // The listener below moves the marker for both user drags and programmatic setProgress
        // calls.
        gradeSeekBar.setEnabled(true);

        gradeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // keeps the flag centred above the current progress position
                int pg =gradeSeekBar.getProgress();
                float sbWidth = gradeSeekBar.getWidth();
                float left = gradeSeekBar.getLeft();
                // The marker sits its own height plus a further 6 above the top edge of the bar.
                float top = gradeSeekBar.getTop() - progressFlag.getHeight() - 6;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressFlag
                        .getLayoutParams();

                // Progress is treated as a percentage of the bar width. With width 400, left 20,
                // progress 50 and flag width 40, the left margin is 50*400/100+20-20 = 200.
                int leftDis = (int) (pg * sbWidth / 100 + left
                        - progressFlag.getWidth() / 2);

                layoutParams.leftMargin = leftDis;
                layoutParams.topMargin = (int) top;

                progressFlag.setLayoutParams(layoutParams);
                progressFlag.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void loadGrade() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            connectView.setVisibility(View.GONE);
            showLoading();
            // Ids that are not positive, such as the -1 default, fall back to the logged-in user.
            long uid = userId > 0 ? userId : ((MyApplication) getApplication()).getLoginUserId();
            ApiClient.getInstance().getUserGradeDetail(uid, new ApiCallback2<ApiResponse<UserGradeDetailResult>>() {
                @Override
                public void onSuccess(ApiResponse<UserGradeDetailResult> mapResultApiResponse) {
                    // Ignore results that arrive after the activity has started finishing.
                    if (isFinishing()) return;
                    hideLoading();
                    UserGradeDetailResult result = mapResultApiResponse.getResult();
                    // All fields used below must be present; otherwise only the loading view is
                    // hidden and the placeholders stay.
                    if (mapResultApiResponse != null && mapResultApiResponse.isSuccess() && result != null && result.user != null && result.user.gradeScore != null) {
                        usernameText.setText(result.user.nickName);
                        if (!StringUtil.isBlank(result.user.avatarUrl)) ImageLoader.loadAvatar(context, result.user.avatarUrl, headIcon);
                        upgradeText.setText(Html.fromHtml(String.format("<font color=\"#80c269\">%d/</font><font color=\"#e99e29\">%d</font>",
                                result.user.gradeScore.score, result.nextGradeScore)));

                        // Passes the points still needed and the next grade as format arguments.
                        upgradeInfo.setText(String.format("", result.nextGradeScore - result.user.gradeScore.score, result.nextGrade));

                        // A zero threshold would divide by zero, so the bar is left unchanged in
                        // that case. Integer division truncates: score 333 of 1000 gives
                        // 333*100/1000 = 33.
                        if(result.nextGradeScore!=0){
                            gradeSeekBar.setProgress((int) (float) (result.user.gradeScore.score * 100 / result.nextGradeScore));
                        }
                        if (!StringUtil.isBlank(result.nextGradeIcon)) ImageLoader.loadImage(context, result.nextGradeIcon, nextGradeIcon);
                        if (!StringUtil.isBlank(result.user.gradeScore.icon)) ImageLoader.loadImage(context, result.user.gradeScore.icon, currentGradeIcon);
                    }

                }

                @Override
                public boolean shouldStop() {
                    // Lets the API client drop the callback once the activity is finishing.
                    return isFinishing();
                }

                @Override
                public void onFailure(int errorCode, String errorString) {
                    if (isFinishing()) return;
                    hideLoading();
                    ToastUtil.showToast(context, errorString);
                }

            });

        } else {
            // Without a network no request is made; the connect view and a toast tell the user
            // instead.
            connectView.setVisibility(View.VISIBLE);
            hideLoading();
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void showLoading() {
        // The views are looked up on first use and reused after that.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // The animation is reloaded on every call and uses a linear interpolator, so the spin
            // runs at a constant speed.
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImage.startAnimation(operatingAnim);
        }
    }

    @Override
    public void hideLoading() {
        // There is nothing to hide if showLoading never found the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }
}
