/*
 * Shows a pull-to-refresh, paged feed of resource posts, each pairing a publisher (a workshop or a
 * user) with a summary of a shared work. onRefresh resets pageIndex to 1 and onLoadMore advances
 * it, and both go through loadData, whose callback fills resourceGroups, the list the inner
 * adapter reads from. Each reply compares the page it asked for with the current pageIndex, so a
 * late reply for an older load-more page is dropped. Rows open the resource detail screen or the
 * publisher's home page. An empty feed shows a tip whose button opens a search screen, and the
 * feed reloads on return if it is still empty.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.mine.UserMixtureSearchActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.workshop.WorkshopHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.resource.ResourceGroup;
import com.selbezo.model.entity.resource.ResourceGroupResult;
import com.selbezo.model.entity.workshop.WorkshopInfo;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is both the pull-to-refresh listener and the load-more listener for its own list.
 */
public class ResourceGroupActivity extends BaseActionBarActivity implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener
{
    private Activity activity;
    private LayoutInflater inflater;
    private LinearLayout connectView;
    private TextView connectDesc;
    /**
     * recommendList is the pull-to-refresh wrapper that owns the refresh header; listView is its
     * inner list, which holds the adapter and the load-more footer.
     */
    private PullToRefreshListView recommendList;
    private PullToRefreshListView.MyListView listView;
    private ResourceGroupAdapter adapter;
    /**
     * Set from whether the last successful reply had any items; while false, onLoadMore sends no
     * request and only resets the footer.
     */
    boolean hasMore = true;
    /**
     * 1-based page that loadData fetches next: onRefresh sets it to 1, onLoadMore adds one, and a
     * failed later page takes that one back.
     */
    int pageIndex = 1;

    /**
     * Backing list for the adapter, and the shared "is anything listed" check used by the retry
     * button, onRefresh and onActivityResult.
     */
    List<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();

    /**
     * Cover widths in pixels (66dp and 110dp), chosen per row by baseTypeId in getView.
     */
    int coverWideWidth;
    int coverNarrowWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_group_activity);
        setTitleText("资源圈");
        activity = this;
        inflater = LayoutInflater.from(activity);
        initViews();
        // Puts the list into its refreshing state, the same call the retry button and
        // onActivityResult use to start over from the first page.
        recommendList.setRefreshing();
        coverWideWidth = DensityUtil.dpToPx(this, 66);
        coverNarrowWidth = DensityUtil.dpToPx(this, 110);
    }

    private void initViews()
    {
        connectView = (LinearLayout) findViewById(R.id.connect_view);
        connectDesc = (TextView) findViewById(R.id.connnet_desc);
        // Guards the lookup in case the layout has no view with this id.
        if (connectDesc != null)
        {
            connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
        }
        // Local alias so the anonymous listeners below can reach the activity's members.
        ResourceGroupActivity self = this;
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                self.loadData();
            }
        });

        // 网络异常的点击事件
        ((TextView) findViewById(R.id.connnet_desc)).setText(getResources().getString(R.string.no_wifi_map));
        // Replaces the listener set just above, since a View keeps only one click listener. This
        // one shows the spinner only when nothing is listed yet, then re-enters the refresh state.
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (self.resourceGroups.size() < 1)
                {
                    showLoading();
                }
                recommendList.setRefreshing();
            }
        });

        // 5dp gap between feed rows.
        int divideHeight = DensityUtil.dpToPx(this, 5);
        recommendList = (PullToRefreshListView) findViewById(R.id.recommend_list);
        listView = recommendList.getrefreshableView();
        listView.setDividerHeight(divideHeight);
        recommendList.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        adapter = new ResourceGroupAdapter();
        listView.setAdapter(adapter);
        // Hidden until a reply leaves resourceGroups empty.
        noWorkTip = findViewById(R.id.no_work_tip);
        noWorkTip.setVisibility(View.GONE);
        findViewById(R.id.go_attend).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(self.activity, UserMixtureSearchActivity.class);
                // Request code 101 is matched in onActivityResult, which refreshes only if the
                // feed is still empty.
                self.startActivityForResult(intent, 101);
            }
        });
    }

    View noWorkTip;

    /**
     * Fetches the page in pageIndex and merges it into resourceGroups. Offline, it only hides the
     * spinner and shows a toast, so onRefresh and onLoadMore check the network first and close
     * their own header or footer.
     */
    private void loadData()
    {
        if (NetToolUtil.isNetworkAvailable(this))
        {
            ResourceGroupActivity self = this;
            // Snapshot of the page this request is for, because pageIndex can change before the
            // reply comes back (a refresh sets it to 1, a load-more raises it).
            final int requestPage = pageIndex;
            ApiClient.getInstance().loadResourceGroups(pageIndex, new ApiCallback2<ApiResponse<ResourceGroupResult>>()
            {
                @Override
                public void onApiFailure(int error, String msg)
                {
                    hideLoading();
                    // Page 1 comes from a refresh, so the pull header is closed; any later page
                    // comes from the load-more footer.
                    if (requestPage == 1)
                    {
                        recommendList.onRefreshComplete();
                    }
                    else
                    {
                        listView.resetLoadMore();
                        // Rolls back the increment made by onLoadMore so the next load-more asks
                        // for the same page again. Example: pageIndex 3 fails and becomes 2, and
                        // the next onLoadMore raises it to 3 again. It is left alone if a refresh
                        // has already moved pageIndex.
                        if (requestPage == pageIndex)
                        {
                            pageIndex--;
                        }
                    }
                    ToastUtil.showToast(self, msg);
                }

                @Override
                public boolean isCanceled()
                {
                    // Reports the request as canceled once the activity is finishing.
                    return self.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<ResourceGroupResult> data)
                {
                    // Drops stale load-more replies. Example: page 3 is in flight, the user pulls
                    // to refresh and pageIndex becomes 1; when page 3 arrives, 3 > 1 and 3 != 1,
                    // so only the footer is reset. Page 1 replies are never dropped here.
                    if (requestPage > 1 && requestPage != pageIndex)
                    {
                        listView.resetLoadMore();
                        return;
                    }
                    hideLoading();
                    if (requestPage == 1)
                    {
                        // A refresh replaces the list. It is cleared even when the reply is null
                        // or not a success, which leaves the feed empty.
                        resourceGroups.clear();
                        recommendList.onRefreshComplete();
                    }
                    else
                    {
                        listView.resetLoadMore();
                    }
                    // A null or failed reply leaves hasMore as it was and adds nothing.
                    if (data != null && data.isSuccess())
                    {
                        if (data.getResult() != null && data.getResult().items != null && data.getResult().items.size() > 0)
                        {
                            resourceGroups.addAll(data.getResult().items);
                            // Any non-empty page keeps paging on. An empty page sets hasMore
                            // false, so the next load-more stops with a toast instead of
                            // requesting.
                            hasMore = true;
                        }
                        else
                        {
                            hasMore = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The tip follows the list size after every applied reply, including an empty
                    // first page.
                    if (resourceGroups.size() == 0)
                    {
                        noWorkTip.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        noWorkTip.setVisibility(View.GONE);
                    }
                }
            });
        }
        else
        {
            // No header or footer is reset here; the callers handle that before calling.
            hideLoading();
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }

    }

    /**
     * Adds one to pageIndex before loadData reads it. Example: after page 1 has loaded, pageIndex
     * becomes 2, and the request is for page 2.
     */
    @Override
    public void onLoadMore()
    {
        if (NetToolUtil.isNetworkAvailable(this))
        {
            if (hasMore)
            {
                pageIndex++;
                loadData();
            }
            else
            {
                // The footer must be reset even when no request is made, or it stays in its
                // loading state.
                listView.resetLoadMore();
                ToastUtil.showToast(this, "没有更多了");
            }
        }
        else
        {
            listView.resetLoadMore();
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }

    }

    /**
     * Restarts paging from the first page; the page 1 reply clears the old items before adding new
     * ones.
     */
    @Override
    public void onRefresh()
    {
        if (NetToolUtil.isNetworkAvailable(this))
        {
            connectView.setVisibility(View.GONE);
            // The spinner is shown only for an empty feed; a filled list relies on the pull header
            // alone.
            if (resourceGroups.size() < 1)
            {
                showLoading();
            }
            pageIndex = 1;
            loadData();
        }
        else
        {
            hideLoading();
            // Shows the connection-error view with its retry button, and closes the pull header so
            // it doesn't keep spinning.
            connectView.setVisibility(View.VISIBLE);
            recommendList.onRefreshComplete();
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the search screen opened from the empty-feed tip; the feed reloads only if it is
        // still empty.
        if (requestCode == 101 && resourceGroups.size() < 1)
        {
            recommendList.setRefreshing();
        }
    }

    /**
     * Reads resourceGroups directly, so it must be notified after every change to that list. Item
     * ids are simply positions.
     */
    class ResourceGroupAdapter extends BaseAdapter
    {
        public ResourceGroup getGroup(int position)
        {
            return resourceGroups.get(position);
        }

        @Override
        public int getCount()
        {
            return resourceGroups.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getGroup(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ResourceGroupViewHolder holder;
            // Each inflated row keeps its child views in a holder stored as its tag, so recycled
            // rows skip the findViewById calls.
            if (convertView == null)
            {
                holder = new ResourceGroupViewHolder();
                convertView = inflater.inflate(R.layout.resource_group_item, null);
                holder.profileImage = (ImageView) convertView.findViewById(R.id.profile);
                holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.publishText = (TextView) convertView.findViewById(R.id.publish);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.downloadCountText = (TextView) convertView.findViewById(R.id.downloadCount);
                holder.briefText = (TextView) convertView.findViewById(R.id.brief);
                holder.versionText = (TextView) convertView.findViewById(R.id.version);
                holder.cornerImage = (ImageView) convertView.findViewById(R.id.corner_icon);
                holder.definitionText = (TextView) convertView.findViewById(R.id.definition);
                holder.spreadAction = convertView.findViewById(R.id.sprend_action);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ResourceGroupViewHolder) convertView.getTag();
            }

            final ResourceGroup item = getGroup(position);
            if (item != null)
            {
                // A workshop publisher (apiStudioSimple) takes precedence over userSimple when
                // both are set; the profile click below uses the same order.
                if (item.msgInfo != null)
                {
                    if (item.msgInfo.apiStudioSimple != null)
                    {
                        // Workshops never show the auth badge. Users show it only when
                        // authTypeImgUrl is non-empty, and it is hidden otherwise so a recycled
                        // row doesn't keep an old badge.
                        holder.authTypeImage.setVisibility(View.GONE);
                        WorkshopInfo studioSimple = item.msgInfo.apiStudioSimple;
                        if (!StringUtils.isEmpty(studioSimple.iconUrl))
                        {
                            ImageLoader.loadProfileImage(activity, studioSimple.iconUrl, holder.profileImage);
                        }

                        if (!StringUtils.isEmpty(studioSimple.name))
                        {
                            holder.nameText.setText(studioSimple.name);
                        }
                    }
                    else if (item.msgInfo.userSimple != null)
                    {
                        UserInfo userSimple = item.msgInfo.userSimple;
                        if (!StringUtils.isEmpty(userSimple.getAvatarUrl()))
                        {
                            ImageLoader.loadProfileImage(activity, userSimple.getAvatarUrl(), holder.profileImage);
                        }
                        if (!StringUtils.isEmpty(userSimple.authTypeImgUrl))
                        {
                            holder.authTypeImage.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, userSimple.authTypeImgUrl, holder.authTypeImage, true);
                        }
                        else
                        {
                            holder.authTypeImage.setVisibility(View.GONE);
                        }
                        if (!StringUtils.isEmpty(userSimple.getNickName()))
                        {
                            // userSimple is already known to be non-null here, so the fourth
                            // argument is true exactly when permItemCodeStr is non-empty.
                            UserBadgeRenderer.setNicknameWithBadges(activity, holder.nameText, userSimple,
                                    userSimple != null && !TextUtils.isEmpty(userSimple.permItemCodeStr), false, false, false, null);
                        }
                    }

                    if (!StringUtils.isEmpty(item.msgInfo.title))
                    {
                        holder.publishText.setText(item.msgInfo.title);
                    }
                    // The time is always set from createTime, whether or not a title is present.
                    holder.timeText.setText(DateUtil.formatFriendlyTime(item.msgInfo.createTime, true));
                }

                final PersonalWorksSummary summary = item.object;
                if (summary != null)
                {
                    //调整图片宽度
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.coverImage.getLayoutParams();
                    // Set on every bind because a recycled row may have shown another type.
                    // Example: baseTypeId 2 gets coverWideWidth (66dp); 1 or 4 gets
                    // coverNarrowWidth (110dp).
                    params.width = summary.baseTypeId == 2 ? coverWideWidth : coverNarrowWidth;
                    holder.coverImage.setLayoutParams(params);

                    if (!StringUtils.isEmpty(summary.coverImage))
                    {
                        ImageLoader.loadImage(activity, summary.coverImage, holder.coverImage, true);
                    }
                    if (!StringUtils.isEmpty(summary.title))
                    {
                        holder.titleText.setText(summary.title);
                    }
                    if (!StringUtils.isEmpty(summary.briefDesc))
                    {
                        holder.briefText.setText(summary.briefDesc);
                    }
                    McType mctype = summary.mcType;
                    if (mctype != null && !StringUtils.isEmpty(mctype.getTypeName()))
                    {
                        // The else branch clears the type label so a recycled row doesn't keep the
                        // previous row's type.
                        holder.typeText.setText(mctype.getTypeName());
                    }
                    else
                    {
                        holder.typeText.setText("");
                    }

                    if (summary.statDl != null)
                    {
                        // Formatted from statDl's total count; with no statDl the text is cleared
                        // instead.
                        holder.downloadCountText.setText(GameUtils.formatDownloadCount(summary.statDl.getTotalCount()));
                    }
                    else
                    {
                        holder.downloadCountText.setText("");
                    }

                    // 加密地图
                    if (summary.encryptType == 2)
                    {
                        // Overrides the count set just above: rows with encryptType 2 always show
                        // an empty download count.
                        holder.downloadCountText.setText("");
                    }

                    // 角标
                    if (summary.markLabel != null && holder.cornerImage != null && !StringUtil.isBlank(summary.markLabel.attributeIcon))
                    {
                        // The corner icon is shown only when markLabel has a non-blank
                        // attributeIcon.
                        holder.cornerImage.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(activity, summary.markLabel.attributeIcon, holder.cornerImage, true);
                    }
                    else
                    {
                        holder.cornerImage.setVisibility(View.GONE);
                    }
                    // Skins (baseTypeId 2) show a fixed green label only when ext1 equals "1", and
                    // hide it otherwise. Every other type hands its versions and baseTypeId to
                    // ResourceCache.showVersions.
                    if (summary.baseTypeId == 2)
                    {
                        // 显示我的皮肤里的版本
                        if (summary.ext1 != null && summary.ext1.equals("1"))
                        {
                            holder.versionText.setVisibility(View.VISIBLE);
                            holder.versionText.setBackgroundColor(activity.getResources().getColor(R.color.green));
                            holder.versionText.setText("双层");
                        }
                        else
                        {
                            holder.versionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        ResourceCache.showVersions(summary.versions, summary.baseTypeId, holder.versionText);
                    }
                    // Definitions are handed to ResourceCache for every type, skins included.
                    ResourceCache.showDefinitions(summary.definitions, holder.definitionText);
                }
                // Set again on each bind so the listener holds this row's summary and not that of
                // a row it was recycled from. It is set only when the item itself is non-null.
                holder.spreadAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (summary == null)
                        {
                            return;
                        }
                        // -1 marks an unsupported type. Only baseTypeId 1, 2, 4, 6 and 77 map to a
                        // detail type; for example, baseTypeId 3 stays -1 and the click does
                        // nothing.
                        int typeId = -1;
                        switch (summary.baseTypeId)
                        {
                        case 1:
                            typeId = McResourceBaseTypeEnums.Map.getCode();
                            break;
                        case 2:
                            typeId = McResourceBaseTypeEnums.Skin.getCode();
                            break;
                        case 4:
                            typeId = McResourceBaseTypeEnums.Texture.getCode();
                            break;
                        case 6:
                            typeId = McResourceBaseTypeEnums.Script.getCode();
                            break;
                        case 77:
                            typeId = McResourceBaseTypeEnums.Addon.getCode();
                            break;
                        }
                        if (typeId > -1)
                        {
                            // Records the statistics event before opening the detail screen with
                            // the mapped type code, the summary id and resourcesId.
                            StatisticsUtil.onEvent(activity, "resource_group_to_detail", (String) null);
                            ResourceDetailActivity.launchDetailActivity(activity, typeId, summary.id, summary.resourcesId);
                        }
                    }
                });
            }

            // Opens the workshop home page (by workshopId) or the user home page (by userId). It
            // does nothing when the item or its msgInfo is null.
            holder.profileImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (item != null && item.msgInfo != null)
                    {
                        Intent intent = null;
                        if (item.msgInfo.apiStudioSimple != null)
                        {
                            intent = new Intent(activity, WorkshopHomePageActivity.class);
                            intent.putExtra("workshopId", item.msgInfo.apiStudioSimple.id);
                            activity.startActivity(intent);
                        }
                        else if (item.msgInfo.userSimple != null)
                        {
                            intent = new Intent(activity, UserHomePageActivity.class);
                            intent.putExtra("userId", item.msgInfo.userSimple.getUserId());
                            activity.startActivity(intent);
                        }

                    }
                }
            });
            return convertView;
        }

        /**
         * Child views of one feed row, looked up once when the row is inflated.
         */
        class ResourceGroupViewHolder
        {

            ImageView profileImage;
            ImageView authTypeImage;
            TextView nameText;
            TextView publishText;
            TextView timeText;

            ImageView coverImage;
            TextView titleText;
            TextView typeText;
            TextView downloadCountText;
            TextView briefText;
            TextView versionText; // 地图版本、皮肤版本等
            ImageView cornerImage; // 地图标签
            TextView definitionText; // 地图精度
            View spreadAction;
        }
    }

    /**
     * Looked up lazily by showLoading, so it stays null until the first showLoading call and
     * hideLoading does nothing before that.
     */
    private View loadingView;
    private ImageView loadingImage;

    @Override
    public void showLoading()
    {
        // The lookup is repeated on each call until the view is found.
        if (loadingView == null)
        {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null)
        {
            loadingView.setVisibility(View.VISIBLE);
            // The animation is loaded anew on each call; the linear interpolator keeps the spin at
            // a constant speed instead of easing in and out.
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void hideLoading()
    {
        if (loadingView != null)
        {
            loadingView.setVisibility(View.GONE);
            // Stops the spinning started by showLoading, not only hiding it.
            loadingImage.clearAnimation();
        }
    }

}
