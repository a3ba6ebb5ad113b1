/*
 * Shows the review status of one contributed resource: its id, title, category, submission and
 * last-update times, reviewer opinion and a status icon. onCreate reads the contribution id and
 * resource id from the intent. initViews then binds the widgets and either starts loadDetails or
 * shows the offline panel, whose retry button calls loadDetails again. The success callback fills
 * every widget and, for a positive resource id, has readwAddEditBtn append an edit button to the
 * data_list container.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.compat.ReadwUi;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.personalworkspace.ContributeNewDetailsResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class PublishDetailsActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * The activity itself, kept for use inside the anonymous callbacks below.
     */
    private Context         context;
    private ImageView       stateIcon;
    private TextView        resId;
    private TextView        resName;
    private TextView        resType;
    private TextView        submitTimeView;
    private TextView        lastTimeView;
    private TextView        infoContent;
    /**
     * Both ids come from intent extras and go unchanged into every loadDetails request; either is
     * null when its extra is missing.
     */
    private String          contributeId;
    private String          resourceId;

    private LinearLayout    connectLayout;
    private TextView        connectDesc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = PublishDetailsActivity.this;
        setContentView(R.layout.activity_contribute_state_details);
        // This is the default title, replaced only for a theme with a non-blank name. For example,
        // isTheme true with themeName "X" sets the title to "X", while isTheme false keeps the
        // default whatever themeName holds.
        setTitleText("审核详情");
        Intent intent = getIntent();
        boolean isTheme = intent.getBooleanExtra("isTheme", false);
        String themeName = intent.getStringExtra("themeName");
        if (!StringUtil.isBlank(themeName) && isTheme) {
            setTitleText(themeName);
        }
        contributeId = intent.getStringExtra("id");
        resourceId = intent.getStringExtra("resourceId");
        initViews();
    }

    private void initViews() {
        stateIcon = (ImageView) findViewById(R.id.state_icon);
        resId = (TextView) findViewById(R.id.res_id);
        resName = (TextView) findViewById(R.id.res_name);
        resType = (TextView) findViewById(R.id.res_type);
        submitTimeView = (TextView) findViewById(R.id.submit_time);
        lastTimeView = (TextView) findViewById(R.id.last_time);
        infoContent = (TextView) findViewById(R.id.info_content);
        connectDesc = (TextView) findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) findViewById(R.id.connect);

        // Retry path: it checks connectivity again and, only when online, hides the offline panel
        // and re-requests; offline it shows a toast and leaves the panel up.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetToolUtil.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context.getApplicationContext(), R.string.connect_net);
                } else {
                    connectLayout.setVisibility(View.GONE);
                    loadDetails();
                }
            }
        });

        // The first load shows the loading indicator before requesting, and both callbacks call
        // hideLoading, so the indicator clears on success and on error alike.
        if (NetToolUtil.isNetworkAvailable(this)) {
            showLoading();
            loadDetails();
        } else {
            connectLayout.setVisibility(View.VISIBLE);
            if(connectDesc!=null){
                connectDesc.setText(getResources().getString(R.string.no_wifi_map));
            }
        }
    }

    public void loadDetails() {
        // Runs asynchronously, with all view updates in the callback; the screen is filled only
        // when the result and its apiPerwResourcesProgress are both non-null, otherwise a data
        // error toast shows.
        ApiClient.getInstance().loadContributeDetails(contributeId, resourceId, new ApiCallback2<ContributeNewDetailsResult>() {
            @Override
            public void onSuccess(ContributeNewDetailsResult webResult) {
                hideLoading();
                if (webResult != null) {
                    if (webResult.apiPerwResourcesProgress != null) {
                        resId.setText("ID:" + webResult.apiPerwResourcesProgress.id);
                        resName.setText(webResult.apiPerwResourcesProgress.title);
                        // A null baseTypeId is passed on as 0; the id check inside readwAddEditBtn
                        // decides whether the button appears.
                        readwAddEditBtn(webResult.apiPerwResourcesProgress.id,
                                webResult.apiPerwResourcesProgress.baseTypeId == null ? 0 : webResult.apiPerwResourcesProgress.baseTypeId
                        );
                        // Only official contributions (isContribute == 1) show the type label. An
                        // unmatched base type leaves flag empty, so just the fixed text around it
                        // shows.
                        if (webResult.apiPerwResourcesProgress.isContribute == 1) {
                            resType.setVisibility(View.VISIBLE);
                            String flag = "";
                            if (webResult.apiPerwResourcesProgress.baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
                                flag = context.getResources().getString(R.string.label_map);
                            } else if (webResult.apiPerwResourcesProgress.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                                flag = context.getResources().getString(R.string.label_skin);
                            } else if (webResult.apiPerwResourcesProgress.baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
                                flag = context.getResources().getString(R.string.label_plugin);
                            } else if (webResult.apiPerwResourcesProgress.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
                                flag = context.getResources().getString(R.string.label_texture);
                            }

                            resType.setText("官方" + flag + "投稿");

                        } else {
                            resType.setVisibility(View.GONE);
                        }

                        // A zero timestamp counts as unset, so the label gets a placeholder
                        // instead of a date formatted by DateUtil.
                        if (webResult.apiPerwResourcesProgress.publishTime == 0) {
                            submitTimeView.setText(getString(R.string.contribute_submit_time) + "无");
                        } else {
                            submitTimeView.setText(getString(R.string.contribute_submit_time) + DateUtil.formatDashDateTime(
                                    webResult.apiPerwResourcesProgress.publishTime));
                        }
                        if (webResult.apiPerwResourcesProgress.lastUpdateTime == 0) {
                            lastTimeView.setText(getString(R.string.contribute_last_submit_time) + "无");
                        } else {
                            lastTimeView.setText(getString(R.string.contribute_last_submit_time) + DateUtil.formatDashDateTime(
                                    webResult.apiPerwResourcesProgress.lastUpdateTime));
                        }
                        infoContent.setText(webResult.apiPerwResourcesProgress.verifyOpinion);

                        // Each listed status code picks an icon, and -1 and 9 share the reject
                        // icon. A code not listed leaves the icon as it was, whether that is the
                        // layout default or the previous load's icon; for example, 13 shows the
                        // recommend icon.
                        int state = webResult.apiPerwResourcesProgress.verifyStatus;
                        if (state == -1) {//未通过
                            stateIcon.setImageResource(R.drawable.contribute_detials_reject);
                        } else if ((state == 8)) {//审核通过
                            stateIcon.setImageResource(R.drawable.contribute_detials_pass);
                        } else if (state == 9) {//未通过
                            stateIcon.setImageResource(R.drawable.contribute_detials_reject);
                        } else if (state == 10) {//审核中
                            stateIcon.setImageResource(R.drawable.contribute_detials_review);
                        } else if (state == 28) {//上传成功
                            stateIcon.setImageResource(R.drawable.contribute_detials_success);
                        } else if (state == 29) {//上传失败
                            stateIcon.setImageResource(R.drawable.contribute_detials_failed);
                        } else if (state == 1) {
                            stateIcon.setImageResource(R.drawable.contribute_detials_check);
                        } else if (state == 20) {
                            stateIcon.setImageResource(R.drawable.contribute_detials_publish);
                        } else if (state == 13) {
                            stateIcon.setImageResource(R.drawable.contribute_detials_recommand);
                        }
                    } else {
                        ToastUtil.showToast(context, "数据异常");
                    }
                } else {
                    ToastUtil.showToast(context, "数据异常");
                }
            }

            @Override
            public void onError(int errocode, String error) {
                hideLoading();
                // The server's error text is shown as the toast.
                ToastUtil.showToast(context, error);
            }

            @Override
            public boolean isCancelled() {
                // Reports the request as cancelled once the activity is finishing.
                return isFinishing();
            }
        });

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 审核详情页里加入「修改内容」按钮:
     *  - 仅当 cid>0 时插入
     *  - 出错时只记录日志
     */
    private void readwAddEditBtn(long cid, int baseTypeId) {
        // Runs after every successful load, so a retry rebuilds the button. The button is 120x36
        // dp, centred, with 10 dp above and 16 dp below.
        try {
            LinearLayout dataList = (LinearLayout) findViewById(R.id.data_list);
            if (dataList == null) return; // 找不到容器，不做任何事
            if (cid <= 0) return; // cid 无效，不加按钮

            // 找是否已经加过，避免重复
            View existing = dataList.findViewWithTag("readw-edit-btn");
            if (existing != null) {
                dataList.removeView(existing);
            }

            Button btn = new Button(this);
            btn.setTag("readw-edit-btn");
            btn.setText("修改内容");
            btn.setTextSize(14);
            btn.setTextColor(0xFFFFFFFF);
            btn.setBackgroundResource(R.drawable.green_btn_style);

            // The dp values are converted to pixels so the button keeps the same physical size
            // across screen densities.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    DensityUtil.dpToPx(this, 120),
                    DensityUtil.dpToPx(this, 36)
            );
            lp.gravity = Gravity.CENTER;
            lp.topMargin = DensityUtil.dpToPx(this, 10);
            lp.bottomMargin = DensityUtil.dpToPx(this, 16);
            btn.setLayoutParams(lp);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the resource id and the base type (0 when unknown) to the edit
                    // screen.
                    ReadwUi.openEditContent(PublishDetailsActivity.this, cid, baseTypeId);
                }
            });

            dataList.addView(btn);
        } catch (Throwable e) {
            // The inner try keeps even a logging failure from escaping, so the details already
            // shown stay intact.
            try { android.util.Log.e("READW", "审核详情加修改按钮失败: " + e, e); } catch (Throwable _ig) {}
        }
    }

}
