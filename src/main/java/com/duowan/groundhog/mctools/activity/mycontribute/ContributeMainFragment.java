/*
 * Runs the contribution home screen: a looping banner of contribution themes, the user's medal and
 * score summary, a row of resource-type choices and a contribute button. onActivityCreated wires
 * the views and, when the network is up, starts two independent requests. loadThemes fills the
 * banner adapter and dots. loadRightInfo fills the medal area, hides type rows according to the
 * returned type list, picks a default type and enables or disables the button. baseTypeId and
 * checkedId hold the current type selection shared by updateCheckSelection, refreshContributeState
 * and onClick. Later visibility changes re-request rights in refresh mode, which only updates the
 * summary texts.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeResult;
import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeRightInfoResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 我要投稿首页
 */
public class ContributeMainFragment extends BaseLoadingFragment implements View.OnClickListener {

    private ImageView comingIcon;
    private ImageView medalIcon;
    private TextView nameText;
    private TextView requestTips;
    private TextView resourceScore;
    private TextView remainNum;
    private Button contributeButton;
    /**
     * Host activity, cast in onActivityCreated; the cast throws if the fragment is placed in any
     * other activity type. It is null until then, which setUserVisibleHint checks before loading.
     */
    private MyContributeActivity activity;
    /**
     * View id of the highlighted type row. It is 0 until loadRightInfo or a tap sets one, and
     * updateCheckSelection keeps it in step with baseTypeId.
     */
    private int checkedId;
    /**
     * Resource base-type code of the selected row, -1 while none is chosen. loadRightInfo only
     * fills a default while it is still -1, except for the map row, which is checked first and set
     * directly.
     */
    private int baseTypeId = -1;
    private TextView connectDesc;
    private LinearLayout connectLayout;
    /**
     * Themes shown in the banner, read by the page listener, the dots and the pause/resume
     * callbacks; null until loadThemes succeeds.
     */
    private List<ContributeTheme> themes;
    private View bannerLayout;
    private AutoScrollViewPager bannerPager;
    private LinearLayout dotLayout;
    private ThemeBannerAdapter bannerAdapter;

    // 我要投稿拥有的权限
    private ContributeRightInfoResult rightInfo;
    /**
     * Type lists forwarded as Serializable extras to the edit screen by onClick; which ones are
     * sent depends on baseTypeId, and a null list is passed as it is.
     */
    private List<MapTypeDataItem> mapTypes;
    private List<ModVersionDataItem> modTypes;
    private List<ModVersionDataItem> definitionTypes;
    // 权限信息是否尚未加载完成
    private boolean needsRefresh = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; every view is looked up later in onActivityCreated, once
        // getView() is non-null.
        return inflater.inflate(R.layout.activity_contribute_main_page, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MyContributeActivity) getActivity();
        bannerLayout = getView().findViewById(R.id.banner_layout);
        bannerPager = (AutoScrollViewPager) getView().findViewById(R.id.theme_banner);
        dotLayout = (LinearLayout) getView().findViewById(R.id.ad_dot);
        // The banner starts hidden and stays so until loadThemes returns at least one theme.
        bannerLayout.setVisibility(View.GONE);
        // Banner height keeps a 225:720 ratio to the screen width, using integer division; a 1080
        // px wide screen gives 1080*225/720 = 337 px.
        int bannerHeight = (activity.getResources().getDisplayMetrics().widthPixels * 225) / 720;
        ViewGroup.LayoutParams params = bannerPager.getLayoutParams();
        params.height = bannerHeight;
        bannerPager.setLayoutParams(params);
        // The adapter starts empty; loadThemes fills it through setThemes.
        bannerAdapter = new ThemeBannerAdapter();
        bannerPager.setAdapter(bannerAdapter);

        bannerPager.setInterval(4000);
        bannerPager.setCycle(true);
        bannerPager.setBorderAnimation(true);

        bannerPager.setStopScrollWhenTouch(true);
        bannerPager.setSlideBorderMode(1);
        // Maps the pager position to a dot index. With n themes the adapter holds n+2 pages (a
        // copy of the last, the n real pages, a copy of the first), so landing on either copy
        // jumps without animation to the matching real page. With n = 3: position 0 selects dot 2
        // and jumps to page 3, position 4 selects dot 0 and jumps to page 1, position 2 selects
        // dot 1.
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page changes before themes load, or with an empty list, have no dot to select.
                if (themes == null || themes.size() <= 0) {
                    return;
                }

                int realPos = 0;
                if (position == 0) {
                    realPos = themes.size() - 1;
                    bannerPager.setCurrentItem(themes.size(), false);
                } else if (position > themes.size()) {
                    realPos = 0;
                    bannerPager.setCurrentItem(1, false);
                } else {
                    realPos = position - 1;
                }

                // selectDot ignores indexes with no dot, which is the case for a single theme
                // since buildDots then creates none.
                selectDot(realPos);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        comingIcon = (ImageView) getView().findViewById(R.id.coming_iv);
        medalIcon = (ImageView) getView().findViewById(R.id.medal_icon);
        nameText = (TextView) getView().findViewById(R.id.name_tv);
        requestTips = (TextView) getView().findViewById(R.id.request_tips);

        // 资源积分
        resourceScore = (TextView) getView().findViewById(R.id.res_score);

        // 剩余次数
        remainNum = (TextView) getView().findViewById(R.id.remain_num);
        // loadRightInfo later removes this listener when the medal has no icon URL and re-adds it
        // when it has one.
        medalIcon.setOnClickListener(this);

        // The five type labels share checkClickListener, which moves the highlight and the
        // selected type code.
        getView().findViewById(R.id.map_check).setOnClickListener(checkClickListener);
        getView().findViewById(R.id.skin_check).setOnClickListener(checkClickListener);
        getView().findViewById(R.id.mode_check).setOnClickListener(checkClickListener);
        getView().findViewById(R.id.texture_check).setOnClickListener(checkClickListener);
        getView().findViewById(R.id.addon_check).setOnClickListener(checkClickListener);

        // The type area opens the same medal or level page as the medal icon; onClick handles both
        // ids in one case.
        getView().findViewById(R.id.type_layout).setOnClickListener(this);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        contributeButton = (Button) getView().findViewById(R.id.contribute_bt);
        // The button stays inert until loadRightInfo decides whether the user may contribute.
        contributeButton.setClickable(false);

        // Retry handler: rechecks the network, hides the error panel, reloads themes only when
        // none are shown yet, and always re-requests rights in full mode. No loading view is shown
        // on this path.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                } else {

                    connectLayout.setVisibility(View.GONE);
                    if (themes == null || themes.size() == 0) {
                        loadThemes();
                    }

                    loadRightInfo(false);
                }
            }
        });
        // First load: both requests run side by side. Only loadRightInfo's callbacks hide the
        // loading view; loadThemes' callbacks never touch it.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadThemes();

            loadRightInfo(false);
        } else {
            // Without network only the retry panel is shown, and nothing is requested until the
            // retry button is tapped.
            connectLayout.setVisibility(View.VISIBLE);

            if (connectDesc != null) {
                connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Re-requests rights in refresh mode each time the page becomes visible after a first
        // successful load. The activity check guards calls made before onActivityCreated has set
        // it, since loadRightInfo reads the application object through activity.
        if (!needsRefresh && rightInfo != null && isVisibleToUser && activity != null) {
            loadRightInfo(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-scroll whenever any themes exist. onResume restarts it only for two or more
        // themes, matching loadThemes, which never starts it for a single page.
        if (themes != null && themes.size() > 0) {
            bannerPager.stopAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (themes != null && themes.size() > 1) {
            bannerPager.startAutoScroll();
        }
    }

    /**
     * Moves the highlight from the previously recorded row to the tapped one, then records the
     * tapped id so the next tap knows which row to clear. Tapping the current row only repaints it
     * and skips the state refresh.
     */
    View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            updateCheckSelection(checkedId, id);
            checkedId = id;

        }
    };

    /**
     * 更新checked的显示
     * @param oldId
     * @param newId
     */
    public void updateCheckSelection(int oldId, int newId) {

        // When the ids differ, the old label reverts to the unselected color and its arrow is
        // hidden. loadRightInfo passes the same id twice, so only the new-label painting below
        // runs.
        if (oldId != newId) {
            TextView oldCheck = (TextView) getView().findViewById(oldId);

            // Guards old ids that match no view in this layout.
            if (oldCheck != null) {
                // 未选中色值
                oldCheck.setTextColor(Color.parseColor("#815c3e"));
            }
            switch (oldId) {
                case R.id.map_check:
                    getView().findViewById(R.id.map_check_arrow).setVisibility(View.GONE);
                   break;
                case R.id.skin_check:
                    getView().findViewById(R.id.skin_check_arrow).setVisibility(View.GONE);
                    break;
                case R.id.texture_check:
                    getView().findViewById(R.id.texture_check_arrow).setVisibility(View.GONE);
                   break;
                case R.id.mode_check:
                    getView().findViewById(R.id.mode_check_arrow).setVisibility(View.GONE);
                    break;
                case R.id.addon_check:
                    getView().findViewById(R.id.addon_check_arrow).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        TextView curCheck = (TextView) getView().findViewById(newId);

        if (curCheck != null) {
            // 选中色值
            curCheck.setTextColor(Color.parseColor("#80c26a"));
        }
        // Each case sets baseTypeId to that row's type code and shows its arrow. An id matching
        // none of the five rows leaves baseTypeId and the arrows unchanged.
        switch (newId) {
            case R.id.map_check:
                baseTypeId = McResourceBaseTypeEnums.Map.getCode();// 设置baseid
                getView().findViewById(R.id.map_check_arrow).setVisibility(View.VISIBLE);
                break;
            case R.id.skin_check:
                baseTypeId = McResourceBaseTypeEnums.Skin.getCode();// 设置baseid
                getView().findViewById(R.id.skin_check_arrow).setVisibility(View.VISIBLE);
                break;
            case R.id.texture_check:
                baseTypeId = McResourceBaseTypeEnums.Texture.getCode();// 设置baseid
                getView().findViewById(R.id.texture_check_arrow).setVisibility(View.VISIBLE);
                break;
            case R.id.mode_check:
                baseTypeId = McResourceBaseTypeEnums.Script.getCode();// 设置baseid
                getView().findViewById(R.id.mode_check_arrow).setVisibility(View.VISIBLE);
                break;
            case R.id.addon_check:
                baseTypeId = McResourceBaseTypeEnums.Addon.getCode();// 设置baseid
                getView().findViewById(R.id.addon_check_arrow).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The refresh runs only on a real change, so the same-id call from loadRightInfo is
        // followed by an explicit refreshContributeState there.
        if (oldId != newId) {
            refreshContributeState();
        }
    }

    /**
     * 更新投稿状态
     */
    public void refreshContributeState(){
        // 下面的约定
        TextView importTips=(TextView)getView().findViewById(R.id.important_tips);

        // Server entry for the selected type. It is null when rights are not loaded or the type is
        // absent, for example while baseTypeId is still -1.
        ContributeRightInfoResult.ShowBaseTypes types = findBaseType(baseTypeId);

        // The button label follows the selected type; with baseTypeId -1 the label is left as it
        // was.
        if(baseTypeId==McResourceBaseTypeEnums.Map.getCode()){
            contributeButton.setText(getString(R.string.contribute_string));
        }else if(baseTypeId==McResourceBaseTypeEnums.Skin.getCode()){
            contributeButton.setText(getString(R.string.contribute_skin_string));
        }else if(baseTypeId==McResourceBaseTypeEnums.Script.getCode()){
            contributeButton.setText(getString(R.string.contribute_mode_string));
        }else if(baseTypeId==McResourceBaseTypeEnums.Texture.getCode()){
            contributeButton.setText(getString(R.string.contribute_texture_string));
        }else if(baseTypeId==McResourceBaseTypeEnums.Addon.getCode()){
            contributeButton.setText(getString(R.string.contribute_addon_string));
        }

        // isCanAccess=1可投稿
        if(types!=null&&rightInfo!=null&&rightInfo.isCanAccess==1){
            // This block runs only when the type's server entry exists and overall access is
            // granted (isCanAccess == 1); otherwise the button keeps whatever state loadRightInfo
            // gave it. Within it, canSubmit == 1 enables the button and hides the reason text,
            // while any other value disables it and shows submitInfo.
            TextView tipText=(TextView)getView().findViewById(R.id.contribute_cause);
            // 选中的该类型是否可投稿
            if(types.canSubmit!=1){
                contributeButton.setClickable(false);
                contributeButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
                contributeButton.setOnClickListener(null);
                tipText.setText(types.submitInfo);
                tipText.setVisibility(View.VISIBLE);
            }else{
                contributeButton.setBackgroundResource(R.drawable.contribute_ok_normal);
                contributeButton.setClickable(true);
                contributeButton.setOnClickListener(this);
                tipText.setVisibility(View.GONE);
            }
        }
        // The footer shows the type's description, or an empty string when no entry was found.
        if(importTips!=null){
            importTips.setText(types==null?"":types.desc);
        }
    }

    /**
     * Returns the first entry in rightInfo.showBaseTypes whose baseTypeId equals the argument. It
     * returns null when rights or the list are missing or nothing matches. The parameter shadows
     * the field of the same name.
     */
    private ContributeRightInfoResult.ShowBaseTypes findBaseType(int baseTypeId){
        if(rightInfo==null||rightInfo.showBaseTypes==null){
            return null;
        }
        List<ContributeRightInfoResult.ShowBaseTypes> showBaseTypes = rightInfo.showBaseTypes;

        for (ContributeRightInfoResult.ShowBaseTypes baseType : showBaseTypes) {
            if(baseType.baseTypeId==baseTypeId){
                return baseType;
            }
        }
        return null;
    }
    /**
     * 是否能投稿该类型
     * @param baseTypeId
     * @return 是否能投稿该类型
     */
    public boolean hasBaseType(int baseTypeId){
        // Missing rights or a missing list count as allowed (true); otherwise the result is true
        // only when some entry carries the code. loadRightInfo calls it after setting rightInfo to
        // a result with a non-empty list, so there the list alone decides.
        if(rightInfo==null||rightInfo.showBaseTypes==null){
            return true;
        }
        List<ContributeRightInfoResult.ShowBaseTypes> showBaseTypes = rightInfo.showBaseTypes;

        for (ContributeRightInfoResult.ShowBaseTypes baseType : showBaseTypes) {
            if(baseType.baseTypeId==baseTypeId){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isAdded())
            return;
    }

    /**
     * Fetches themes and rebuilds the banner. isCanceled lets the client drop the reply once the
     * fragment is detached, and onSuccess rechecks isAdded as well. themes is assigned before
     * buildDots and setThemes because buildDots reads the field.
     */
    public void loadThemes() {
        ApiClient.getInstance().getContributeThemes(new ApiCallback2<ContributeThemeResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ContributeThemeResult result) {
                if (!isAdded() || result == null) {
                    return;
                }

                themes = result.list;
                buildDots();
                bannerAdapter.setThemes(themes);
                // A null or empty list hides the banner. One theme shows a single static page with
                // no dots. More than one starts on page 1, the first real page after the leading
                // copy, and auto-scrolls.
                if (themes == null || themes.size() <= 0) {
                    bannerLayout.setVisibility(View.GONE);
                    bannerPager.stopAutoScroll();
                } else {
                    bannerLayout.setVisibility(View.VISIBLE);

                    if (themes.size() > 1) {
                        bannerPager.setCurrentItem(1);
                        bannerPager.startAutoScroll();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                // Errors only show a toast; the banner stays hidden, and the retry button reloads
                // themes only while none exist.
                ToastUtil.showToast(activity, message);
            }
        });
    }

    /**
     * Fetches contribution rights for the logged-in user. Full mode (isRefresh false) updates the
     * medal images, summary texts, button and type rows, and picks the default type. Refresh mode
     * updates only the medal name, next-level tip, score and remaining count, leaving images, rows
     * and selection untouched.
     */
    public void loadRightInfo(final boolean isRefresh) {
        long uid = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().getContributeRightInfo(uid, new ApiCallback2<ContributeRightInfoResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ContributeRightInfoResult result) {
                if (!isAdded())
                    return;

                // Hides the loading view started in onActivityCreated, whatever the result.
                hideLoading();
                if (null != result) {
                    rightInfo = result;
                    // A medal without iconUrl is not tappable. With one, the big icon is loaded in
                    // full mode only, and a tap opens the medal or level page.
                    if (result.userMedal != null) {
                        if(StringUtil.isEmpty(result.userMedal.iconUrl)){
                            medalIcon.setOnClickListener(null);
                        }else{
                            if (!isRefresh) {
                                ImageLoader.displayImage(activity, result.userMedal.bigIconUrl, medalIcon);
                            }
                            medalIcon.setOnClickListener(ContributeMainFragment.this);

                        }
                        nameText.setText(result.userMedal.name);
                    }
                    // With a next level, shows its icon and the score gap needed to reach it. At
                    // the top level the next-level icon is hidden and requestTips keeps its
                    // previous text.
                    if (result.comingMedal != null) {// 下一级别
                        comingIcon.setVisibility(View.VISIBLE);
                        if(!StringUtil.isEmpty(result.comingMedal.iconUrl)){
                            if (!isRefresh) {
                                ImageLoader.displayImage(activity, result.comingMedal.iconUrl, comingIcon);
                            }
                        }
                        requestTips.setText(getString(R.string.contribute_upgrade_grade, result.diffResourceScore, result.comingMedal.name));
                    } else {// 最高级别
                        comingIcon.setVisibility(View.GONE);
                    }
                    // Both numbers are shown as plain decimal strings.
                    resourceScore.setText(result.resourceScore + "");
                    remainNum.setText(result.extraCounts + "");

                    // Refresh mode stops here, so rows, the default type and the button are set up
                    // only on a full load.
                    if (isRefresh) {
                        return;
                    }

                    TextView tipText = (TextView) getView().findViewById(R.id.contribute_cause);

                    // Overall access: 1 enables the button, and any other value disables it and
                    // shows accessInfo as the reason. When access is granted,
                    // refreshContributeState below may still disable the button for the chosen
                    // type.
                    if (result.isCanAccess == 1) {
                        contributeButton.setBackgroundResource(R.drawable.contribute_ok_normal);
                        contributeButton.setClickable(true);
                        contributeButton.setOnClickListener(ContributeMainFragment.this);
                        tipText.setVisibility(View.GONE);

                    } else {
                        contributeButton.setClickable(false);
                        contributeButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
                        contributeButton.setOnClickListener(null);
                        tipText.setText(result.accessInfo);
                        tipText.setVisibility(View.VISIBLE);
                    }
                    List<ContributeRightInfoResult.ShowBaseTypes> showBaseTypes = result.showBaseTypes;
                    // Types are checked in display order Map, Skin, Texture, Script, Addon. The
                    // first available type becomes the default selection, and each missing type
                    // hides its row and one split line. On a first load where no entry matches any
                    // of the five codes, baseTypeId stays -1 and no row is highlighted.
                    if(showBaseTypes!=null&&showBaseTypes.size()>0){

                        if(hasBaseType(McResourceBaseTypeEnums.Map.getCode())){
                            baseTypeId=McResourceBaseTypeEnums.Map.getCode();
                            checkedId=R.id.map_check;
                        }else{
                            // 隐藏地图
                            getView().findViewById(R.id.map_layout).setVisibility(View.GONE);
                            // 隐藏装扮的上分割线
                            getView().findViewById(R.id.skin_split_line).setVisibility(View.GONE);
                        }
                        if(hasBaseType(McResourceBaseTypeEnums.Skin.getCode())){
                            if(baseTypeId==-1){
                                baseTypeId=McResourceBaseTypeEnums.Skin.getCode();
                                checkedId=R.id.skin_check;
                            }
                        }else{
                            // 隐藏装扮
                            getView().findViewById(R.id.skin_layout).setVisibility(View.GONE);
                            // 隐藏材质的上分割线
                            getView().findViewById(R.id.texture_split_line).setVisibility(View.GONE);
                        }
                        if(hasBaseType(McResourceBaseTypeEnums.Texture.getCode())){
                            if(baseTypeId==-1){
                                baseTypeId=McResourceBaseTypeEnums.Texture.getCode();
                                checkedId=R.id.texture_check;
                            }
                        }else{
                            // 隐藏材质
                            getView().findViewById(R.id.texture_layout).setVisibility(View.GONE);
                            // 隐藏MOD的上分割线
                            getView().findViewById(R.id.mode_split_line).setVisibility(View.GONE);
                        }
                        if(hasBaseType(McResourceBaseTypeEnums.Script.getCode())){
                            if(baseTypeId==-1){
                                baseTypeId=McResourceBaseTypeEnums.Script.getCode();
                                checkedId=R.id.mode_check;
                            }
                        }else{
                            // 隐藏MOD
                            getView().findViewById(R.id.mode_layout).setVisibility(View.GONE);
                            // 隐藏插件的上分割线
                            getView().findViewById(R.id.addon_split_line).setVisibility(View.GONE);
                        }
                        if(hasBaseType(McResourceBaseTypeEnums.Addon.getCode())){
                            if(baseTypeId==-1){
                                baseTypeId=McResourceBaseTypeEnums.Addon.getCode();
                                checkedId=R.id.addon_check;
                            }
                        }else{
                            // 隐藏插件
                            getView().findViewById(R.id.addon_layout).setVisibility(View.GONE);
                            // 有MOD有插件上分割线隐藏插件的分割线
                            if(!hasBaseType(McResourceBaseTypeEnums.Script.getCode())){
                                getView().findViewById(R.id.mode_split_line).setVisibility(View.GONE);
                            }else{
                                getView().findViewById(R.id.addon_split_line).setVisibility(View.GONE);
                            }

                        }
                        // Passing the same id twice paints the default row without clearing
                        // another one and skips the refresh. The next line then runs it explicitly
                        // so the label, button and tips match the default type.
                        updateCheckSelection(checkedId,checkedId);
                        refreshContributeState();
                    }else{
                        // 隐藏材质
                        getView().findViewById(R.id.texture_layout).setVisibility(View.GONE);
                        // 隐藏MOD的上分割线
                        getView().findViewById(R.id.mode_split_line).setVisibility(View.GONE);
                        // 隐藏MOD
                        getView().findViewById(R.id.mode_layout).setVisibility(View.GONE);
                        // 隐藏材质的上分割线
                        getView().findViewById(R.id.texture_split_line).setVisibility(View.GONE);
                        // 隐藏插件
                        getView().findViewById(R.id.addon_layout).setVisibility(View.GONE);
                        // 隐藏插件的上分割线
                        getView().findViewById(R.id.addon_split_line).setVisibility(View.GONE);
                        // An empty type list leaves only the map and skin rows visible and
                        // disables the button, whatever isCanAccess said above.
                        contributeButton.setClickable(false);
                        contributeButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
                        contributeButton.setOnClickListener(null);
                    }
                    // Marks rights as loaded so later visibility changes can refresh them.
                    needsRefresh = false;

                    return;
                }

                // 隐藏材质
                getView().findViewById(R.id.texture_layout).setVisibility(View.GONE);
                // 隐藏MOD的上分割线
                getView().findViewById(R.id.mode_split_line).setVisibility(View.GONE);
                // 隐藏MOD
                getView().findViewById(R.id.mode_layout).setVisibility(View.GONE);
                // 隐藏材质的上分割线
                getView().findViewById(R.id.texture_split_line).setVisibility(View.GONE);
                // A null result hides the texture and mod rows and disables the button.
                // needsRefresh stays true, so no refresh follows on later visibility changes.
                contributeButton.setClickable(false);
                contributeButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
                contributeButton.setOnClickListener(null);
            }

            @Override
            public void onError(int code, String message) {
                // The error path shows the retry panel with the server message and a toast.
                // rightInfo is not touched, so data from an earlier success stays on screen.
                if (!isAdded())
                    return;
                hideLoading();
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);

                if (connectDesc != null) {
                    connectDesc.setText(message);
                }
                ToastUtil.showToast(activity, message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the medal icon, the type/level area and the contribute button; other ids fall
        // through with no action.
        switch (v.getId()) {
            case R.id.type_layout:
            case R.id.medal_icon:
                Intent intent = null;
                // Without a medal (hasMedal != 1), a tap opens a bundled HTML page in the web
                // activity, with the user id as a query parameter. Otherwise, or before rights
                // load, it opens the medal info screen, adding medalId only when a current medal
                // exists.
                if (rightInfo != null && rightInfo.hasMedal != 1) {
                    intent = new Intent(activity, WebNormalActivity.class);
                    String contributeUrl = "file:///android_asset/readw-level.html?uid=" + ((MyApplication) activity.getApplicationContext())
                            .getLoginUserId();
                    intent.putExtra("contribute_url", contributeUrl);
                    intent.putExtra("title", "创作者等级");
                    startActivity(intent);
                } else {
                    intent = new Intent(activity, MedalInfoActivity.class);
                    if (rightInfo != null && rightInfo.userMedal != null) {
                        intent.putExtra("medalId", rightInfo.userMedal.id);
                    }
                    startActivity(intent);
                }
                break;
            // Reachable only while this fragment is the button's listener, which
            // refreshContributeState or loadRightInfo sets when they enable it.
            case R.id.contribute_bt:
                Intent contributeIntent = new Intent(activity, EditContributeActivity.class);

                // Extras depend on the selected type. Map and skin both send mapTypes as
                // type_list, mod and add-on send modTypes as mode_type_list, and texture sends
                // modTypes and definitionTypes. Each branch logs its own click event, and
                // baseTypeId is always passed.
                if(baseTypeId==McResourceBaseTypeEnums.Map.getCode()){
                    contributeIntent.putExtra("type_list", (Serializable) mapTypes);
                    StatisticsUtil.onEvent(activity, "contribute_map_click", null);
                }else if (baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                    contributeIntent.putExtra("type_list", (Serializable) mapTypes);

                    // 我要投稿的统计
                    StatisticsUtil.onEvent(activity, "contribute_skin_click", null);

                } else if (baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
                    contributeIntent.putExtra("mode_type_list", (Serializable) modTypes);

                    // 我要投稿的统计
                    StatisticsUtil.onEvent(activity, "contribute_mod_click", null);

                }else if(baseTypeId==McResourceBaseTypeEnums.Texture.getCode()){
                    // 我要投稿的统计
                    StatisticsUtil.onEvent(activity, "contribute_texture_click", null);

                    contributeIntent.putExtra("mode_type_list", (Serializable) modTypes);
                    contributeIntent.putExtra("definition_type_list", (Serializable) definitionTypes);
                }else if(baseTypeId==McResourceBaseTypeEnums.Addon.getCode()){
                    // 我要投稿的统计
                    StatisticsUtil.onEvent(activity, "contribute_addon_click", null);
                    contributeIntent.putExtra("mode_type_list", (Serializable) modTypes);
                }
                contributeIntent.putExtra("baseTypeId", baseTypeId);
                startActivity(contributeIntent);

                break;
        }


    }

    /**
     * Rebuilds one dot per theme, with the first highlighted and each padded 10 dp on its right.
     * For zero or one theme the layout is left empty, which turns selectDot into a no-op.
     */
    public void buildDots() {
        dotLayout.removeAllViews();
        if (themes == null || themes.size() <= 1) {
            return;
        }
        for (int i = 0; i < themes.size(); i++) {
            int dotGap = UiUtil.dpToPx(activity, 10.0F);
            ImageView iv = new ImageView(activity);
            if (i == 0) {
                iv.setImageResource(R.drawable.dot_white);
            } else {
                iv.setImageResource(R.drawable.dot_translucent);
            }
            iv.setPadding(0, 0, dotGap, 0);
            dotLayout.addView(iv);
        }
    }

    /**
     * Highlights the dot at index and dims the rest; indexes outside the current dots are ignored.
     */
    public void selectDot(int index) {
        if (index < 0 || index >= dotLayout.getChildCount()) {
            return;
        }

        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            ImageView iv = (ImageView) dotLayout.getChildAt(i);
            if (iv != null) {
                iv.setImageResource(index == i ? R.drawable.dot_white : R.drawable.dot_translucent);
            }
        }
    }

    /**
     * Opens the theme detail screen with the tapped theme as an intent extra; banner page clicks
     * call it.
     */
    public void openTheme(ContributeTheme theme) {
        Intent intent = new Intent(activity, ContributeThemeActivity.class);
        intent.putExtra("theme", theme);
        startActivity(intent);
    }

    /**
     * Pager adapter over pre-built pages. For more than one theme it wraps the list with a copy of
     * the last theme in front and a copy of the first at the end, which gives the loop the page
     * listener relies on.
     */
    private class ThemeBannerAdapter extends PagerAdapter {
        /**
         * The same list the fragment assigns to its own themes field in loadThemes.
         */
        private List<ContributeTheme> themes;
        /**
         * Pages built eagerly in setThemes and indexed by pager position; getCount returns their
         * number.
         */
        private LinkedList<View> views = new LinkedList<View>();

        public ThemeBannerAdapter() {
        }

        /**
         * Rebuilds every page from scratch. For example, themes A, B, C give pages C, A, B, C, A
         * (count 5). A single theme gives one page with no copies, and a null or empty list gives
         * none.
         */
        public void setThemes(List<ContributeTheme> themes) {
            views.clear();
            this.themes = themes;
            if (themes != null && themes.size() > 0) {
                // 首尾各多加一页，用于循环滚动
                if (themes.size() > 1) {
                    addThemePage(themes.get(themes.size() - 1));
                }

                for (final ContributeTheme theme : themes) {
                    addThemePage(theme);
                }

                if (themes.size() > 1) {
                    addThemePage(themes.get(0));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Builds one page: a 24 dp spinner centered in a frame, rotating at a steady rate through
         * the linear interpolator, under a full-size image stretched with FIT_XY. The image is
         * added second so it draws above the spinner, and either load outcome stops and hides the
         * spinner.
         */
        private void addThemePage(final ContributeTheme theme) {
            FrameLayout frame = new FrameLayout(activity);
            int loadingSize = UiUtil.dpToPx(activity, 24.0F);
            FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(loadingSize, loadingSize);
            loadingParams.gravity = Gravity.CENTER;
            final ImageView imageBgView = new ImageView(activity);
            imageBgView.setImageResource(R.drawable.loading_bg);
            frame.addView(imageBgView, loadingParams);
            Animation loadingAnim = AnimationUtils.loadAnimation(activity, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnim.setInterpolator(lin);
            imageBgView.startAnimation(loadingAnim);


            final ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(imageView);
            ImageLoader.displayImageWithCallback(activity, theme.buttonImageUrl, imageView, true, null, null, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    imageBgView.clearAnimation();
                    imageBgView.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    imageBgView.clearAnimation();
                    imageBgView.setVisibility(View.GONE);
                }
            });

            // Pages are appended in call order, so the order of calls in setThemes fixes the
            // mapping from position to theme.
            views.add(frame);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so the returned object is compared with the view
            // directly.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Reuses the pre-built view for this position and attaches a click listener that maps
            // it back to a theme the same way onPageSelected does: page 0 is the last theme, the
            // final page is the first theme, and the others are position - 1. With three themes,
            // page 4 opens theme 0 and page 2 opens theme 1.
            View v = views.get(position);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (themes == null || themes.size() <= 0) {
                        return;
                    }

                    ContributeTheme theme = null;
                    if (position == 0) {
                        theme = themes.get(themes.size() - 1);
                    } else if (position == views.size() - 1) {
                        theme = themes.get(0);
                    } else {
                        theme = themes.get(position - 1);
                    }

                    openTheme(theme);
                }
            });
            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page from the container only; the view stays in views so instantiateItem
            // can add it again.
            container.removeView((View) object);
        }
    }
}
