/*
 * Shows the detail page of a bundle of game resources and its discounted price. It loads the
 * bundle from the API using the id in its arguments, then builds a looping banner from an optional
 * video cover plus images, and fills up to five lists (maps, plugins, textures, skins, add-ons)
 * next to an unlock button. Every listed entry goes into modList. PayApi checks and observer
 * callbacks update each entry's payStatus, and the price view is redrawn only once no counted
 * entry is left at status 0. onActivityCreated wires the stores, managers and adapters before the
 * first load, and bindResourceDetail draws the result; onResume refreshes local state and
 * re-checks payment after a login, and ResourceLoadThread fills the map, review and world lists
 * off the UI thread for the add-on apply dialog.
 */
package com.duowan.groundhog.mctools.activity.expandPack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.DetailsScrollView;
import com.duowan.groundhog.mctools.activity.common.DownloadResultHandler;
import com.duowan.groundhog.mctools.activity.map.resource.ResourceListAdapter;
import com.duowan.groundhog.mctools.activity.plug.PluginDownloadAdapter;
import com.duowan.groundhog.mctools.activity.skin.ResourceDetailBigImageActivity;
import com.duowan.groundhog.mctools.activity.skin.adapter.SkinResourceAdapter;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.activity.texture.TextureDownloadAdapter;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoadHelper;
import com.selbezo.util.ScreenUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.ReadMoreTextView;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.ExpDetailResListEntity;
import com.selbezo.model.entity.ExpResourceDetailEntity;
import com.selbezo.model.entity.ExpResourceDetailResult;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourcesImages;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens for PayApi results: it is added as an observer in onActivityCreated and removed only in
 * onDetach, so onPayApiSuccess checks isAdded before touching anything.
 */
public class ExpandPackDetailFragment extends MyWalletBuyableFragment implements PayApi.PayApiObserver{
    ExpandPackDetailActivity activity;
    /**
     * Ids of locally present maps or worlds, joined by ';' and framed by it on both ends: ids 5
     * and 9 give ";5;9;", and the lone ";" means none. loadSelectedIds rebuilds it and hands it to
     * the map adapter.
     */
    String selectedIds = ";";
    private long resourceId;
    private LinearLayout ly_self;
    private LinearLayout encryptLayout;
    private DetailsScrollView mScrollView;
    private ResourceDownloadBrocast resourceDownloadBrocast;
    private ReadMoreTextView detailInfo;
    private ExpDetailResListEntity result;
    private LinearLayout layoutConnect;
    private View ly_action_top;
    /**
     * Every entry listed in the bundle's five sections, gathered in bindResourceDetail. Its
     * payStatus values drive the price: a paid result sets 1, a checked but unpaid one sets 2, and
     * isPaymentComplete treats 0 as still unanswered. Because this is a HashSet, entities equal by
     * their equals method are kept once.
     */
    private Set<ResourceDetailEntity> modList = new HashSet<>();

    private ExpResourceDetailEntity resourceDetail;
    McResourcesDao resourceStore;
    ReviewDao reviewStore;
    List<McResources> mapResources;
    List<TBReview> reviews;
    List<WorldItem> worldItems;
    AddonApplyDialog addonApplyDialog;
    private AddonManager addonManager;
    /**
     * Plugin names read from the launcher prefs in onResume. The same list object is passed to the
     * plugin adapter, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<String> js_opened = new ArrayList<String>();

    private List<ResourcesImages> resourceImages;

    boolean isVisibleToUser;

    //扩展包
    private View rl_item_map;

    private View rl_item_plugin;

    private View rl_item_texture;
    private View rl_item_skin;
    private View rl_item_addons;
    private TextView tv_item_map_title;
    private TextView tv_item_plugin_title;
    private TextView tv_item_texture_title;
    private TextView tv_item_skin_title;
    private TextView tv_item_addons_title;

    private ScrollViewListView lv_item_map_list;
    private ScrollViewListView lv_item_plugin_list;
    private ScrollViewListView lv_item_texture_list;
    private ScrollViewListView lv_item_skin_list;
    private ScrollViewListView lv_item_addons_list;

    ResourceListAdapter mapAdapter;
    private PluginDownloadAdapter pluginAdapter;
    private TextureDownloadAdapter textureAdapter;
    private SkinResourceAdapter skinAdapter;
    private com.duowan.groundhog.mctools.activity.addon.adapter.ResourceListAdapter addonAdapter;
    private McResourcesDao localResourceStore;
    /**
     * Id-to-title maps of installed textures, skins and add-ons, refilled in place in onResume.
     * The texture and skin maps are shared with their adapters by reference; the add-on map is
     * handed over through setDescriptions.
     */
    Map<Long, String> textureNames = new HashMap<>();
    Map<Long, String> skinNames = new HashMap<>();
    Map<Long, String> addonNames = new HashMap<>();
    TexturePackManager texturePackManager;
    SkinManager skinManager;

    /**
     * Lets the plugin adapter ask for its own redraw by posting any message; initViews passes this
     * handler to the adapter.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pluginAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Same role for the skin adapter, with a null check because the handler exists before
     * initViews creates the adapter.
     */
    private Handler refreshSkinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (skinAdapter != null) {
                skinAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Resets every child of ly_self to the plain dot, then marks the dot at index as current. Each
     * child is cast to ImageView; a bad cast or an index past the last dot lands in the catch,
     * which only prints the stack trace.
     */
    private void showIndicator(int index){
        try {
            if (ly_self != null) {
                int childSize = ly_self.getChildCount();
                if (childSize > 0) {
                    for (int i = 0; i < childSize; i++) {
                        ImageView iv = (ImageView) ly_self.getChildAt(i);
                        iv.setImageResource(R.drawable.ic_banner_indicator_dot);
                    }
                    ImageView current = (ImageView) ly_self.getChildAt(index);
                    current.setImageResource(R.drawable.ic_banner_indicator_dot_current);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Serves pages from bannerViews, which holds a copy page on each side of the real pages. It
     * also listens for page changes, so that swiping past either end jumps to the matching real
     * page and the indicator follows.
     */
    class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        BannerPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are built once in initBannerImages and reused; destroyItem removes each from
            // the container, so the same view can be added again later.
            View view = bannerViews.get(position);
            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // the first and last pages are copies used to wrap around
            if(bannerCount > 1) {
                // The real pages sit at positions 1..bannerCount. Position 0 is the copy of the
                // last real page and bannerCount + 1 is the copy of the first. With 3 real pages,
                // landing on 0 jumps without animation to 3, and landing on 4 jumps to 1; with one
                // real page no jump is made.
                if (position < 1) {
                    position = bannerCount;
                    bannerPager.setCurrentItem(position, false);
                } else if (position > bannerCount) {
                    bannerPager.setCurrentItem(1, false);
                    position = 1;
                }
            }
            // Dot indexes start at 0 for page 1. Position 0 only reaches this line when there is
            // at most one real page, and then no dot changes.
            if(position >= 1) {
                showIndicator(position - 1);
            }
        }
    }
    /**
     * Page views in pager order, built by initBannerImages; the page order is worked through
     * there.
     */
    private LinkedList<View> bannerViews = new LinkedList<View>();
    private AutoScrollViewPager bannerPager;
    /**
     * Number of real pages (video cover plus images), not counting the two copies.
     * initBannerImages adds to it rather than resetting it.
     */
    private int bannerCount;
    private BannerPagerAdapter bannerPagerAdapter;
    private boolean hasVideo;
    /**
     * Called from bindResourceDetail right after initBannerImages, so bannerViews is already
     * filled when the adapter is set. The pager cycles every 4000 ms and stops when touched.
     */
    private void initBanner() {
        bannerPagerAdapter = new BannerPagerAdapter();
        bannerPager.setAdapter(bannerPagerAdapter);
        bannerPager.addOnPageChangeListener(bannerPagerAdapter);
        bannerPager.setInterval(4000);
        bannerPager.setCycle(true);
        bannerPager.setBorderAnimation(true);
        bannerPager.setStopScrollWhenTouch(true);
        bannerPager.setSlideBorderMode(1);

        bannerPagerAdapter.notifyDataSetChanged();
        // Starts on page 1, the first real page, rather than page 0, which is the leading copy.
        bannerPager.setCurrentItem(1);

        // Auto-scroll starts only when there is no video banner; onResume applies the same rule
        // when restarting it.
        if(!hasVideo){
            bannerPager.startAutoScroll();
        }
        updateBannerIndicators();
    }

    /**
     * Rebuilds one dot per real page in ly_self, marking the first as current and padding each by
     * 4 dp on both sides. Nothing is done before the dot row and banner views exist. The row is
     * left empty when the adapter has only one page.
     */
    private void updateBannerIndicators() {
        if(ly_self == null){
            return;
        }
        if(bannerViews.size() <= 0)
            return ;
        ly_self.removeAllViews();
        if(bannerPagerAdapter.getCount() > 1){
            for (int i = 0; i < bannerCount; i++) {
                ImageView imageView = new ImageView(activity);
                if(i == 0){
                    imageView.setImageResource(R.drawable.ic_banner_indicator_dot_current);
                }
                else {
                    imageView.setImageResource(R.drawable.ic_banner_indicator_dot);
                }
                imageView.setPadding(DensityUtil.dip2px(activity,4), 0,DensityUtil.dip2px(activity, 4), 0);
                ly_self.addView(imageView);
            }
        }
    }

    /**
     * Builds bannerViews and bannerCount from resourceDetail. With a video V and images A and B
     * the pages are B, V, A, B, V and bannerCount rises by 3: the real pages V, A, B sit between a
     * copy of the last image and a copy of the video. Images A and B without a video give B, A, B,
     * A, and a video alone gives V, V. The leading copy keeps its image's own index, so a tap
     * opens the right picture.
     */
    public void initBannerImages() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        hasVideo = (resourceDetail != null && resourceDetail.resourcesVideos != null && !StringUtil.isBlank(resourceDetail.resourcesVideos.coverImage)) ;
        boolean hasImages = resourceDetail != null && resourceDetail.getResourcesImages() != null && resourceDetail.getResourcesImages().size() > 0;
        if(hasImages)
        {
            resourceImages = resourceDetail.getResourcesImages();
            bannerCount += resourceImages.size() ;
            // Leading copy of the last image, added before the video so the page left of the first
            // real page shows the last real page.
            addImageBanner(inflater, resourceImages.get(resourceImages.size() - 1).getImageUrl(), resourceImages.size() - 1);
        }
        if(hasVideo) {//视频在第一个
            bannerCount +=1;
            addVideoBanner(inflater);
        }
        if (resourceImages != null && resourceImages.size() > 0) {
            for (int i = 0; i < resourceImages.size(); i++) {
                addImageBanner(inflater, resourceImages.get(i).getImageUrl(), i);
            }
        }
        // Trailing copy of the first real page: the video when there is one, otherwise the first
        // image.
        if(hasVideo){
            addVideoBanner(inflater);
        }else{
            if(hasImages) {
                addImageBanner(inflater, resourceImages.get(0).getImageUrl(),0);
            }
        }

    }

    /**
     * Adds a page showing the video cover with the play icon, or nothing when there is no cover.
     * Tapping it plays one of the URLs of the first video item, asking first when not on Wi-Fi.
     */
    private void addVideoBanner( LayoutInflater inflater) {
        if(resourceDetail != null && resourceDetail.resourcesVideos != null && !StringUtil.isBlank(resourceDetail.resourcesVideos.coverImage)) {
            View banner = inflater.inflate(R.layout.expand_banner_item, null);
            banner.findViewById(R.id.img_video_play).setVisibility(View.VISIBLE);
            final ImageView imageView = (ImageView) banner.findViewById(R.id.imageView);
            String imageUrl = resourceDetail.resourcesVideos.coverImage;
            // Cover paths that do not start with "http" are treated as relative and get a fixed
            // host prefix.
            if (!imageUrl.startsWith("http")) {
                imageUrl = "http://img.example" + imageUrl;
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(resourceDetail.resourcesVideos.items != null && resourceDetail.resourcesVideos.items.size() > 0) {
                        JsToJavaResponse.ClearItem config = resourceDetail.resourcesVideos.items.get(0);
                        if (config.getUrls() != null && config.getUrls().size() > 0) {
                            List<String> videos = config.getUrls();
                            // Picks a URL at random. Math.random() is below 1, so with 3 URLs the
                            // product lies in [0, 3) and the cast gives index 0, 1 or 2.
                            final String videoPath = videos.get((int) (Math.random() * (config.getUrls().size())));
                            final String definition = config.getDefinition();
                            // On a network other than Wi-Fi, playback starts only from the
                            // dialog's positive button; the return keeps the tap from also playing
                            // at once.
                            if (!NetToolUtil.isWifiConnected(activity)) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                dialog.setTitle("提示");
                                dialog.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                dialog.setNegativeButton("取消", null);
                                dialog.setPositiveButton("播放", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        playVideo(videoPath, definition);
                                    }
                                }).show();
                                return;//这里退出
                            }
                            playVideo(videoPath, definition);
                        }
                    }
                }


            });
            try {
                ImageLoadHelper.displayImage(activity, imageUrl, imageView, ScreenUtil.dip2px(activity, 215f), 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bannerViews.add(banner);
        }
    }
    /**
     * Converts the definition name into a type code with VideoTypeUtils, then opens the player
     * with the video id, the chosen URL, the title, that code and the full item list.
     */
    private void playVideo(String videoPath,String defaultDefinition){
        int definition = VideoTypeUtils.getTypeCode(defaultDefinition);
        VideoPlayingActivity.launch(activity,resourceDetail.resourcesVideos.vid,videoPath,resourceDetail.getTitle(),definition,resourceDetail.resourcesVideos.items);
    }
    /**
     * Adds one image page. The index is kept in the view's tag; a tap sends it as the string extra
     * "position", together with the whole image list, the title and a rotate value of 90, to the
     * full-screen image activity.
     */
    private void addImageBanner(LayoutInflater inflater,String imageUrl,int index) {
        View banner = inflater.inflate(R.layout.expand_banner_item, null);
        final ImageView imageView = (ImageView) banner.findViewById(R.id.imageView);
        imageView.setTag(index);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ResourceDetailBigImageActivity.class);
                intent.putExtra("imageList", (Serializable) resourceImages);
                intent.putExtra("position", imageView.getTag().toString());
                intent.putExtra("title", resourceDetail.getTitle());
                intent.putExtra("rotate", 90);
                startActivity(intent);
            }

        });
        try {
            ImageLoadHelper.displayImage(activity, imageUrl, imageView, ScreenUtil.dip2px(activity, 215f), 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bannerViews.add(banner);
    }

    //价格
    private void updatePriceView(int itemTotalMoney) {
        // Redraws the price area from itemTotalMoney, the summed price of the counted entries. The
        // bundle price is the total times the discount percentage, rounded up: with discount 75
        // and total 33, 24.75 becomes 25 and the saving shown is 8. Each view is null-checked
        // because the fields are only found in initViews and bindResourceDetail. Nothing happens
        // until both resourceDetail and result are loaded.
        if(resourceDetail != null && result != null) {
            double payMoney = resourceDetail.discount * itemTotalMoney / 100d;
            final int paid = new Double(Math.ceil(payMoney)).intValue();

            if(topTotalMoney != null) {
                topTotalMoney.setText(String.format("原价%d", itemTotalMoney));
                topTotalMoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if(discountMoney != null) {
                discountMoney.setText(String.valueOf(paid));
            }

            if(tv_total_charge != null) {
                tv_total_charge.setText(String.format("资源单独购买总价：%d盒币", itemTotalMoney));
            }

            if(tv_discount_charge != null) {
                tv_discount_charge.setText(String.format("拓展包折后售价：%d盒币", paid));
            }

            if(tv_save_charge != null) {
                tv_save_charge.setText(String.format("为您节省盒币金额：%d盒币", itemTotalMoney - paid));
            }

            // When every counted entry is paid, the unlock button and both money areas are hidden,
            // the unlock listener is dropped, and message 0 is sent to the activity's uiHandler.
            if (isAllPurchased()) {
                if(unlockView != null) {
                    unlockView.setVisibility(View.GONE);
                    unlockView.setOnClickListener(null);
                }
                if(activity != null && activity.uiHandler != null) {
                    activity.uiHandler.sendEmptyMessage(0);
                }
                if(ly_bottom_money_view != null) {
                    ly_bottom_money_view.setVisibility(View.GONE);
                }
                if(actionLayout != null) {
                    actionLayout.setVisibility(View.GONE);
                }
            } else {
                // Otherwise all purchase views are shown again and the progress view is hidden.
                // The unlock listener is then rebuilt so it captures the newly computed price.
                if(moneyView != null) {
                    moneyView.setVisibility(View.VISIBLE);
                }
                if(ly_bottom_money_view != null) {
                    ly_bottom_money_view.setVisibility(View.VISIBLE);
                }
                if(actionLayout != null) {
                    actionLayout.setVisibility(View.VISIBLE);
                }
                if(unlockView != null) {
                    unlockView.setVisibility(View.VISIBLE);
                }
                if(progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                if(unlockLayout != null) {
                    unlockLayout.setVisibility(View.VISIBLE);
                }
                if(actionLayout != null) {
                    actionLayout.setVisibility(View.VISIBLE);
                }
                if(unlockView != null) {
                    unlockView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A logged-out user is sent to login and nothing is bought.
                            if (!MyApplication.getInstance().isLoggedIn()) {
                                UiUtil.startLoginActivity(activity, "", "资源库-拓展包");
                                return;
                            }
                            // Collects entries still at status 2 (checked and unpaid) into the
                            // detail's unpaid set. An existing set is cleared first, so entries
                            // from an earlier tap do not linger.
                            if (resourceDetail.unpaidResEntitys == null) {
                                resourceDetail.unpaidResEntitys = new HashSet<ResourceDetailEntity>();
                            } else {
                                resourceDetail.unpaidResEntitys.clear();
                            }
                            for (ResourceDetailEntity e : modList) {
                                if (e.payStatus == 2) {
                                    resourceDetail.unpaidResEntitys.add(e);
                                }
                            }
                            // The amount charged is the rounded-up value captured when this
                            // listener was built, not one recomputed at tap time.
                            resourceDetail.payMoney = paid;
                            getPresenter().onBuyClick(resourceDetail, null, getTicketEntityId(),new MyWalletBuyController.BuyDoneListener() {
                                @Override
                                public void onBuyDone(ResourceDetailEntity entity, View rootView) {
                                    // The purchase can finish after the fragment has left its
                                    // activity; in that case no view is touched.
                                    if(!isAdded()){
                                        return;
                                    }
                                    if(ly_bottom_money_view != null) {
                                        ly_bottom_money_view.setVisibility(View.GONE);
                                    }

                                    if(actionLayout != null) {
                                        actionLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Redraws the list matching a resource type code: 1 map, 2 skin, 4 texture, 6 plugin, 77
     * add-on. Other codes do nothing, and a list whose adapter is not built yet is skipped.
     */
    void refreshAdapter(int resourceType) {
        switch (resourceType) {
            case 1:
                if (mapAdapter != null)
                    mapAdapter.notifyDataSetChanged();
                break;
            case 2:
                if (skinAdapter != null) {
                    skinAdapter.notifyDataSetChanged();
                }
                break;
            case 4:
                if (textureAdapter != null) {
                    textureAdapter.notifyDataSetChanged();
                }
                break;
            case 6:
                if (pluginAdapter != null) {
                    pluginAdapter.notifyDataSetChanged();
                }
                break;
            case 77:
                if (addonAdapter != null) {
                    addonAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private View unlockView;
    private View actionLayout;
    private View unlockLayout;

    //总计
    private View ly_bottom_money_view;
    private TextView tv_total_charge;
    private TextView tv_discount_charge;
    private TextView tv_save_charge;

    /**
     * Finds the purchase views and the five section blocks, and gives each block its title, icon,
     * list and adapter. It must run after onCreateView, and after onActivityCreated has set
     * resourceStore, texturePackManager, skinManager, addonManager and addonApplyDialog, because
     * the adapters are built from them.
     */
    private void initViews() {
        unlockView = getView().findViewById(R.id.exp_detail_unlock_view);
        unlockLayout = getView().findViewById(R.id.unlock_view);
        actionLayout = getView().findViewById(R.id.action_layout);
        progressView = getView().findViewById(R.id.progress);
        ly_bottom_money_view = getView().findViewById(R.id.bottom_money_view);
        tv_total_charge = (TextView) getView().findViewById(R.id.exp_total_charge);
        tv_discount_charge = (TextView) getView().findViewById(R.id.exp_discount_charge);
        tv_save_charge = (TextView) getView().findViewById(R.id.exp_save_charge);

        rl_item_map = getView().findViewById(R.id.map_list_layout);
        rl_item_plugin = getView().findViewById(R.id.mod_list_layout);
        rl_item_texture = getView().findViewById(R.id.texture_list_layout);
        rl_item_skin = getView().findViewById(R.id.skin_list_layout);
        rl_item_addons = getView().findViewById(R.id.addons_list_layout);

        tv_item_map_title = (TextView) rl_item_map.findViewById(R.id.title);
        tv_item_map_title.setText("地图");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_small_map);
        // setCompoundDrawables draws with the drawable's own bounds, so each icon's bounds are set
        // to its minimum size first; without them it would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_item_map_title.setCompoundDrawables(drawable, null, null, null);

        tv_item_plugin_title = (TextView) rl_item_plugin.findViewById(R.id.title);
        tv_item_plugin_title.setText("插件");
        drawable = getResources().getDrawable(R.drawable.icon_small_js);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_item_plugin_title.setCompoundDrawables(drawable, null, null, null);

        tv_item_texture_title = (TextView) rl_item_texture.findViewById(R.id.title);
        tv_item_texture_title.setText("材质");
        drawable = getResources().getDrawable(R.drawable.icon_small_textue);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_item_texture_title.setCompoundDrawables(drawable, null, null, null);

        tv_item_skin_title = (TextView) rl_item_skin.findViewById(R.id.title);
        tv_item_skin_title.setText("皮肤");
        drawable = getResources().getDrawable(R.drawable.icon_small_skin);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_item_skin_title.setCompoundDrawables(drawable, null, null, null);

        tv_item_addons_title = (TextView) rl_item_addons.findViewById(R.id.title);
        tv_item_addons_title.setText("Add-ons");
        drawable = getResources().getDrawable(R.drawable.icon_small_addon);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_item_addons_title.setCompoundDrawables(drawable, null, null, null);

        lv_item_map_list = (ScrollViewListView) rl_item_map.findViewById(R.id.listview);
        lv_item_plugin_list = (ScrollViewListView) rl_item_plugin.findViewById(R.id.listview);
        lv_item_texture_list = (ScrollViewListView) rl_item_texture.findViewById(R.id.listview);
        lv_item_skin_list = (ScrollViewListView) rl_item_skin.findViewById(R.id.listview);
        lv_item_addons_list = (ScrollViewListView) rl_item_addons.findViewById(R.id.listview);

        // The plugin, texture and skin adapters receive the shared js_opened, textureNames and
        // skinNames objects. onResume refills these in place before asking the adapters to redraw.
        mapAdapter = new ResourceListAdapter(activity,this, false, null, false,false,true);
        pluginAdapter = new PluginDownloadAdapter(activity, this, null, false, false, false, js_opened, resourceStore, refreshHandler, true);
        textureAdapter = new TextureDownloadAdapter(activity, this, null, false, false, false,textureNames, resourceStore, downloadCallback, texturePackManager, true);
        skinAdapter = new SkinResourceAdapter(activity, this, skinManager,refreshSkinHandler, skinNames, null, true ,false);
        addonAdapter = new com.duowan.groundhog.mctools.activity.addon.adapter.ResourceListAdapter(activity, this, false, null, false,false,true);
        addonAdapter.setItemListener(addonManager);
        addonAdapter.setMapAdapter(addonApplyDialog);
        lv_item_map_list.setAdapter(mapAdapter);
        lv_item_plugin_list.setAdapter(pluginAdapter);
        lv_item_texture_list.setAdapter(textureAdapter);
        lv_item_skin_list.setAdapter(skinAdapter);
        lv_item_addons_list.setAdapter(addonAdapter);
    }

    private DownloadResultHandler downloadCallback;
    /**
     * Builds the download result handler that onResume gives to the download broadcast receiver
     * when it registers one.
     */
    private void initDownloadCallback() {
        downloadCallback = new ExpandPackDownloadHandler(this, getActivity());
    }

    /**
     * Shows the full title and description in a dialog; a missing or empty description opens
     * nothing. Tapping outside the dialog or on the confirm button closes it.
     */
    private void showDescriptionDialog(){
        if(resourceDetail !=null && !TextUtils.isEmpty(resourceDetail.getDescription())){
            final LayoutInflater inflater = LayoutInflater.from(activity);
            final View descriptionDialog = inflater.inflate(R.layout.dialog_workshop_description,null);
            // 提醒框
            final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            // The window attributes are read after show(), and the content is set with a width of
            // 85% of the screen, e.g. 918 px on a 1080 px wide screen.
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (DensityUtil.getScreenWidth(activity) * 0.85f);
            dialog.setContentView(descriptionDialog, params);
            TextView title = (TextView)descriptionDialog.findViewById(R.id.title);
            TextView message = (TextView)descriptionDialog.findViewById(R.id.message);
            title.setText(resourceDetail.getTitle());
            message.setText(resourceDetail.getDescription());
            View btnConfirm = descriptionDialog.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Rebuilds selectedIds on the engine's executor, then pushes it to the map adapter on the UI
     * thread. Installs of the ChinaGame type read map records of base type 1 from the local store;
     * other installs list game worlds by folder time. If the chosen list is null the method stops
     * after the reset, and the adapter keeps its old separator string.
     */
    public void loadSelectedIds() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<WorldItem> worlds = null;
                // Reset first, so ids from an earlier run are not carried over.
                selectedIds = ";";
                if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                    List<McResources> maps = localResourceStore.listByBaseTypeFromSource(1);
                    if (maps == null) return;
                    for (McResources resources : maps) {
                        selectedIds = selectedIds + resources.getId() + ";";
                    }
                } else {
                    worlds = GameWorldManager.listWorldsByFolderTime(activity);
                    if (worlds == null) return;
                    for (WorldItem item : worlds) {
                        selectedIds = selectedIds + item.getId() + ";";
                    }
                }
                // Adapter calls must run on the UI thread, hence the hop back.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapAdapter != null) {
                            mapAdapter.setSeparator(selectedIds);
                            mapAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

    }


    /**
     * Callback from the wallet buy controller. It redraws every list whose adapter exists, and
     * does nothing while there is no presenter.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController setter) {
        if(getPresenter() == null){
            return;
        }
        if (mapAdapter != null) {
            mapAdapter.notifyDataSetChanged();
        }
        if (pluginAdapter != null) {
            pluginAdapter.notifyDataSetChanged();
        }
        if (textureAdapter != null) {
            textureAdapter.notifyDataSetChanged();
        }
        if (skinAdapter != null) {
            skinAdapter.notifyDataSetChanged();
        }
        if (addonAdapter != null) {
            addonAdapter.notifyDataSetChanged();
        }
    }

    private View progressView;

    /**
     * Login state seen at the last onResume after the detail was loaded. It starts false, so the
     * first such resume while logged in also triggers a pay check.
     */
    private boolean lastLoggedIn;


    /**
     * Fetches the bundle detail for resourceId. With no network it shows the offline layout and
     * hides the action bar and tags. With a network but an id of 0 or less it does nothing.
     */
    public void loadResourceDetail() {
        boolean isConnected = NetToolUtil.isNetworkAvailable(activity);
        if (!isConnected) {
            showConnectNetToast();
            ly_action_top.setVisibility(View.GONE);
            layoutConnect.setVisibility(View.VISIBLE);
            TextView connect_text = (TextView) getView().findViewById(R.id.connnet_desc);
            connect_text.setText(activity.getResources().getString(R.string.no_wifi));
            activity.setTagLayoutVisible(false);
        } else {
            if (resourceId > 0) {
                showLoading();
                ApiClient.getInstance().loadExpandPackDetail(resourceId, new ApiCallback2<ApiResponse<ExpResourceDetailResult>>() {

                    // Lets the API client drop the call once the fragment is no longer added. Both
                    // callbacks also check isAdded, because a result can still arrive after that.
                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    @Override
                    public void onApiFailure(int errorCode, String message) {
                        if(!isAdded()){
                            return;
                        }
                        hideLoading();
                        ToastUtil.show(activity.getApplicationContext(), message);
                    }

                    @Override
                    public void onApiSuccess(ApiResponse<ExpResourceDetailResult> response) {
                        if(!isAdded()){
                            return;
                        }
                        hideLoading();
                        // Success needs a non-null resources object. result (the sectioned items)
                        // is stored even when null, and bindResourceDetail then draws nothing
                        // until both are present.
                        if (response != null && response.getResult() != null &&  response.getResult().resources!= null) {
                            resourceDetail = response.getResult().resources;
                            result = response.getResult().items;

                            activity.setTagLayoutVisible(true);
                            ly_action_top.setVisibility(View.VISIBLE);
                            mScrollView.setVisibility(View.VISIBLE);
                            activity.shareResource(resourceDetail);
                            bindResourceDetail();
                            // A positive encrypt type shows the notice that the bundle needs the
                            // floating window; otherwise the notice and the unlock button are
                            // hidden.
                            if (resourceDetail.getEncryptType() > 0) {
                                encryptLayout.setVisibility(View.VISIBLE);
                                ((TextView)encryptLayout.findViewById(R.id.encryption_txt)).setText("拓展包资源需要使用盒子开启悬浮窗才能使用");
                            } else {
                                unlockView.setVisibility(View.GONE);
                                encryptLayout.setVisibility(View.GONE);
                            }
                            mScrollView.scrollTo(0, 0);
                        } else {
                            ly_action_top.setVisibility(View.GONE);
                            layoutConnect.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a new ResourceLoadThread on each call, and onResume calls it on every resume.
     */
    public void loadLocalResources() {
        new ResourceLoadThread(this).start();
    }

    /**
     * Nulling the field makes a second call do nothing and lets onResume register a fresh
     * receiver; both onPause and onDestroy call this.
     */
    public void unregisterDownloadReceiver() {
        if (resourceDownloadBrocast != null) {
            activity.unregisterReceiver(resourceDownloadBrocast);
            resourceDownloadBrocast = null;
        }
    }

    private View moneyView;

    private TextView topTotalMoney;

    private TextView discountRate;
    private TextView discountMoney;
    private ExpandableListView releationsList;

    /**
     * Draws the loaded detail: header texts, price labels, description, banner and the five
     * sections, then starts the pay check. It needs both resourceDetail and result plus the views
     * found by initViews. A section whose list is null, empty or has no adapter is hidden. Banner
     * and header views are looked up from rootView, the window root set in onActivityCreated.
     */
    public void bindResourceDetail() {
        if (resourceDetail != null && result != null) {
            bannerPager = (AutoScrollViewPager) rootView.findViewById(R.id.pager);
            ly_self = (LinearLayout) rootView.findViewById(R.id.ad_dot);
            TextView titleText = (TextView) rootView.findViewById(R.id.exp_detail_title);
            TextView resCountText = (TextView) rootView.findViewById(R.id.res_count_txt);
            TextView resFavText = (TextView) rootView.findViewById(R.id.res_fav_txt);
            moneyView = getView().findViewById(R.id.money_view);
            // Kept invisible until updatePriceView finds something left to buy.
            moneyView.setVisibility(View.INVISIBLE);
            discountMoney = (TextView) getView().findViewById(R.id.discount_money);
            discountRate = (TextView) getView().findViewById(R.id.discount_rate);
            topTotalMoney = (TextView) getView().findViewById(R.id.top_total_money);
            titleText.setText(resourceDetail.getTitle());
            resCountText.setText(String.format("%d个资源", resourceDetail.refCount));
            if (resourceDetail.getStatStore() != null) {
                resFavText.setVisibility(View.VISIBLE);
                resFavText.setText(GameUtils.formatCount(resourceDetail.getStatStore().getTotalCount(), "%1$s"));
            }
            // A discount of 100 makes the price equal the total, so the rate, the struck-through
            // original price and the discount and saving lines are hidden.
            if (resourceDetail.discount == 100) {
                discountRate.setVisibility(View.INVISIBLE);
                topTotalMoney.setVisibility(View.INVISIBLE);
                tv_discount_charge.setVisibility(View.GONE);
                tv_save_charge.setVisibility(View.GONE);
            }
            // The rate is shown as discount divided by 10 with one decimal, e.g. 75 becomes 7.5.
            discountRate.setText(String.format("%.1f折", resourceDetail.discount / 10.0f));
            topTotalMoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            if (resourceDetail.getStatus() != null) {
                activity.setMapScrollOffset(resourceDetail.getStatus());
            }
            if (resourceDetail.getDescription() != null) {
                detailInfo.setText(resourceDetail.getDescription());
            }
            detailInfo.setOnReadMoreClickListener(new ReadMoreTextView.OnReadMoreClickListener() {
                @Override
                public void onReadMoreClick(View v) {
                    showDescriptionDialog();
                }
            });
            initBannerImages();
            initBanner();
            if (result != null) {
                if (result.map != null && result.map.size() > 0 && mapAdapter != null) {
                    mapAdapter.setResources(result.map);
                    // Each section's entries also go into modList, which every price and
                    // pay-status calculation reads.
                    modList.addAll(result.map);
                    mapAdapter.notifyDataSetChanged();
                } else {
                    rl_item_map.setVisibility(View.GONE);
                }
                if (result.plugin != null && result.plugin.size() > 0 && pluginAdapter != null) {
                    pluginAdapter.setResources(result.plugin);
                    modList.addAll(result.plugin);
                    pluginAdapter.notifyDataSetChanged();
                } else {
                    rl_item_plugin.setVisibility(View.GONE);
                }
                if (result.texture != null && result.texture.size() > 0 && textureAdapter != null) {
                    textureAdapter.setResources(result.texture);
                    modList.addAll(result.texture);
                    textureAdapter.notifyDataSetChanged();
                } else {
                    rl_item_texture.setVisibility(View.GONE);
                }
                if (result.skin != null && result.skin.size() > 0 && skinAdapter != null) {
                    skinAdapter.setResources(result.skin);
                    modList.addAll(result.skin);
                    skinAdapter.notifyDataSetChanged();
                } else {
                    rl_item_skin.setVisibility(View.GONE);
                }
                if (result.addon != null && result.addon.size() > 0 && addonAdapter != null) {
                    addonAdapter.setResources(result.addon);
                    modList.addAll(result.addon);
                    addonAdapter.notifyDataSetChanged();
                } else {
                    rl_item_addons.setVisibility(View.GONE);
                }
            }
            // When logged out, the price is drawn at once. When logged in, it is drawn once no
            // counted entry is left at status 0, either right away or later in onPayApiSuccess.
            refreshPayStatus();
        }
    }

    /**
     * Sums payMoney over the counted entries, those whose isExpandPackage() is false and whose
     * encrypt type is 2. When logged in, only entries at status 2 count; when logged out, all of
     * them do. With counted entries of 10, 20 and 30 where the 20 has status 1, this gives 40
     * logged in and 60 logged out. Returns 0 before result is loaded.
     */
    int computeUnpaidTotal() {
        if (result == null) return 0;
        int total = 0;
        if (MyApplication.getInstance().isLoggedIn()) {
            if(modList != null && modList.size() > 0) {
                for(ResourceDetailEntity e : modList) {
                    if(e != null && !e.isExpandPackage() && e.getEncryptType() == 2 && e.payStatus == 2) {
                        total += e.payMoney;
                    }
                }
            }
        } else {
            if(modList != null && modList.size() > 0) {
                for(ResourceDetailEntity e : modList) {
                    if(e != null && !e.isExpandPackage() && e.getEncryptType() == 2) {
                        total += e.payMoney;
                    }
                }
            }
        }
        return total;
    }

    public ScrollView getScrollView() {
        return mScrollView;
    }

    /**
     * Sets things up in a fixed order: the id, views and stores; then the managers the adapters
     * need; then initViews, the PayApi observer and the download handler; and finally the network
     * load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            resourceId = bundle.getLong("resourceId");
        }
        // A missing argument reads as 0, so the saved id is tried next.
        if (resourceId < 1 && savedInstanceState != null) {
            resourceId = savedInstanceState.getLong("resourceId");
        }
        activity = (ExpandPackDetailActivity) getActivity();
        detailInfo = (ReadMoreTextView) getView().findViewById(R.id.detail_info);
        ly_action_top = getView().findViewById(R.id.action_layout);
        releationsList = (ExpandableListView) getView().findViewById(R.id.releations_list);
        encryptLayout = (LinearLayout) getView().findViewById(R.id.ly_encrypt);
        detailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescriptionDialog();
            }
        });
        mScrollView = (DetailsScrollView) getView().findViewById(R.id.scrollview);
        layoutConnect = (LinearLayout) getView().findViewById(R.id.connect);
        mScrollView.setVisibility(View.GONE);
        localResourceStore = new McResourcesDao(activity);
        resourceStore = new McResourcesDao(activity);
        reviewStore = new ReviewDao(activity);
        addonApplyDialog = new AddonApplyDialog(activity);
        addonManager = AddonHelper.getManager(activity);
        // When a saved state exists, its id replaces the one read from the arguments.
        if (savedInstanceState != null) {
            resourceId = savedInstanceState.getLong("resourceId");
        }
        // bindResourceDetail later finds the banner, dots and header texts under this root.
        rootView = getView().getRootView();
        texturePackManager = TexturePackManager.getInstance(getActivity());
        skinManager = new SkinManager(getActivity());
        skinManager.init();
        initViews();
        PayApi.addObserver(this);
        initDownloadCallback();
        loadResourceDetail();
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_expand_pack_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PayApi.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // bannerPager is only set in bindResourceDetail, so before the detail loads stopAutoScroll
        // throws and the catch prints the stack trace. The download receiver is dropped until the
        // next onResume.
        try {
            bannerPager.stopAutoScroll();
        }catch (Exception e){
            e.printStackTrace();
        }
        unregisterDownloadReceiver();
    }

    @Override
    public void onPayApiError(PayApi.PayApiWhich which, int errCode, String message) {

    }

    /**
     * Updates payStatus in modList from PayApi results and redraws the price once no counted entry
     * is left at 0. Results are ignored when the fragment is not added or the detail is not loaded
     * yet. Any result kind other than the two handled here changes nothing.
     */
    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult data) {
        if(!isAdded()){
            return;
        }
        if (resourceDetail == null || result == null) return;
        if (which == PayApi.PayApiWhich.ePayApiResourcePaid) {
            PayApi.ResourcePaidResult r = (PayApi.ResourcePaidResult) data;
            // A paid result sets status 1 on every modList entry with that id.
            for (ResourceDetailEntity ent : modList) {
                if (r.objectId == ent.getId()) {
                    ent.payStatus = 1;
                }
            }
            if(!isPaymentComplete()){
                return;
            }
        } else if(which == PayApi.PayApiWhich.ePayApiCheckPaid){
            PayApi.CheckPaidResult r = (PayApi.CheckPaidResult) data;
            // Each checked id gets 1 if the paid id list contains it, else 2. For example, checked
            // ids 3 and 4 with paid ids holding 3 give entry 3 status 1 and entry 4 status 2.
            for(Long id : r.checked)
            {
                int status = r.ids.contains(id) ? 1 : 2;
                for (ResourceDetailEntity ent : modList) {
                    if (id.equals(ent.getId())) {
                        ent.payStatus = status;
                    }
                }
            }
            if(!isPaymentComplete()){
                return;
            }
        }else{
            return;
        }
        updatePriceView(computeUnpaidTotal());
    }

    /**
     * Refreshes what can change while the page is hidden. The body runs in one try block, so an
     * exception skips the remaining steps and is only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if(!hasVideo) {
                bannerPager.startAutoScroll();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // A receiver is registered only when none is held, so repeated resumes do not stack
            // receivers. It listens for the five download progress actions, one per resource kind.
            if (resourceDownloadBrocast == null) {
                resourceDownloadBrocast = new ResourceDownloadBrocast(downloadCallback);
                IntentFilter intentFilter = new IntentFilter("PROGRESS_DOWNLOAD_MAP");
                intentFilter.addAction("PROGRESS_DOWNLOAD_TEXTURE");
                intentFilter.addAction("PROGRESS_DOWNLOAD_JS");
                intentFilter.addAction("PROGRESS_DOWNLOAD_SKIN");
                intentFilter.addAction("PROGRESS_DOWNLOAD_ADDON");

                activity.registerReceiver(resourceDownloadBrocast, intentFilter);
            }
            // Rebuilt on every resume so the map adapter sees the current local maps.
            loadSelectedIds();
            SharedPreferences pref = LauncherUtil.getPrefs(0);
            if (pref != null) {
                // The prefs value is comma separated: "a,b" gives entries a and b. A blank or
                // missing value leaves js_opened and the plugin setting unchanged.
                String jsOpened = pref.getString("js_opened", null);
                if (!StringUtil.isBlank(jsOpened)) {
                    js_opened.clear();
                    String[] items = jsOpened.split(",");
                    for (String item : items) {
                        js_opened.add(item);
                    }
                    // The plugin setting follows whether any plugin name was read.
                    if(js_opened.size() > 0){
                        SettingsStore.setPluginEnable(activity,true);
                    }else{
                        SettingsStore.setPluginEnable(activity,false);
                    }
                }
            }
            if (pluginAdapter != null)
                pluginAdapter.notifyDataSetChanged();
            texturePackManager.init();
            // Installed textures are the local records of base type 4; their titles are keyed by
            // id for the texture adapter.
            List<McResources> textures = localResourceStore.listByBaseType(4);
            textureNames.clear();
            if (textures != null) {
                for (McResources resources : textures) {
                    textureNames.put(resources.getId(), resources.getTitle());
                }
            }
            texturePackManager.loadEnabledFlag();
            if (textureAdapter != null)
                textureAdapter.notifyDataSetChanged();

            // Skins are the local records of base type 2, keyed the same way for the skin adapter.
            List<McResources> skins = localResourceStore.listByBaseType(2);
            skinNames.clear();
            if (skins != null) {
                for (McResources resources : skins) {
                    skinNames.put(resources.getId(), resources.getTitle());
                }
            }
            skinManager.loadPreferences();
            if (skinAdapter != null)
                skinAdapter.notifyDataSetChanged();

            // Add-ons are the local records of base type 77, passed to the add-on adapter with
            // setDescriptions.
            List<McResources> addons = localResourceStore.listByBaseType(77);
            addonNames.clear();
            if (addons != null) {
                for (McResources resources : addons) {
                    addonNames.put(resources.getId(), resources.getTitle());
                }
            }
            if (addonAdapter != null) {
                addonAdapter.setDescriptions(addonNames);
                addonAdapter.notifyDataSetChanged();
            }
            this.loadLocalResources();
            // Once the detail is loaded, a change from logged out to logged in since the last
            // resume triggers a new pay check, because the unpaid total depends on the login
            // state.
            if (resourceDetail != null && result != null) {
                boolean m = MyApplication.getInstance().isLoggedIn();
                if (!lastLoggedIn && m) {
                    refreshPayStatus();
                }
                lastLoggedIn = m;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False while any counted entry (isExpandPackage false, encrypt type 2) still has payStatus 0.
     * An empty modList counts as complete.
     */
    private boolean isPaymentComplete(){
        for(ResourceDetailEntity e : modList) {
            if(e != null && !e.isExpandPackage() && e.getEncryptType() == 2 && e.payStatus == 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * When logged in, asks PayApi about each counted entry. A returned 2 sets payStatus 1 and a
     * returned 3 sets 2; other values leave the status as it is. If any entry stays at 0, the
     * price waits for onPayApiSuccess. When logged out, the price is drawn at once from the full
     * total.
     */
    private void refreshPayStatus() {
        MyApplication m = MyApplication.getInstance();
        if (m.isLoggedIn()) {
            for (ResourceDetailEntity e : modList) {
                if(e == null || e.isExpandPackage() || e.getEncryptType() != 2) {
                    continue;
                }
                int stat = PayApi.enqueuePendingCheck(m.getLoginUserId(), m.getCookies(), e.getId(), 100, false);
                if(stat == 2 || stat == 3){
                    e.payStatus = stat - 1;
                }
            }
            if(!isPaymentComplete()) {
                return;
            }
        }
        updatePriceView(computeUnpaidTotal());
    }

    /**
     * True only when every counted entry has payStatus 1. With no counted entries it returns true,
     * and updatePriceView then hides the buy views.
     */
    private boolean isAllPurchased() {
        boolean unpaidAll = true;
        for(ResourceDetailEntity e : modList){
            if(e != null && !e.isExpandPackage() && e.getEncryptType() == 2 && e.payStatus != 1){
                unpaidAll = false;
            }
        }
        return unpaidAll;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onActivityCreated can read it back after the fragment is recreated.
        outState.putLong("resourceId", resourceId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only stores the flag in isVisibleToUser.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

}
