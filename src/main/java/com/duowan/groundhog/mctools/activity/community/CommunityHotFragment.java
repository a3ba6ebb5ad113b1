/*
 * Shows the community hot feed: a pull-to-refresh list of posts whose header can hold an
 * auto-cycling image banner and a grid of ads, plus a button for writing a post. Pull-down,
 * load-more and the first selection all go through loadFeed, which requests both ad slots and then
 * picks the paged getHotPosts call or the getRecommendPosts call that prepends new posts. Every
 * path reads and writes one shared FeedState (page, hasMore, items), and FeedAdapter renders it.
 * Network callbacks check isAdded before touching views, so a result that arrives after the
 * fragment is detached is dropped. The banner pager wraps around by placing a copy of the last ad
 * first and a copy of the first ad last, and DotUpdater turns the selected page back into an ad
 * index for the indicator dots.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.util.ImageUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostAd;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommunityHotFragment extends BaseLoadingFragment {

   /**
    * Set by a cast in onActivityCreated, so the host activity must be a MainActivity; it is used
    * as the Context for every view, intent and statistics call below.
    */
   private MainActivity activity;
   LayoutInflater layoutInflater;
   private LinearLayout headerLayout;
   private LinearLayout connectView;

   private AutoScrollViewPager topBannerPager;
   private AdPagerAdapter adPagerAdapter;
   private GridView bottomAdGrid;
   private AdGridAdapter gridAdapter;
   private LinearLayout adDotLayout;
   private String channelName;

   private FeedAdapter feedAdapter;
   /**
    * The single list state shared by FeedAdapter and both loaders. page starts at 0 and every
    * refresh path sets it to 1 before loading; it only advances when a response carries posts.
    */
   private FeedState feedState = new FeedState(PostType.Recommend);
   private View bannerView;
   private com.selbezo.app.widget.pulltorefresh.PullToRefreshListView pullRefreshList;
   private com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.MyListView listView;

   private View contentHolder;
   private PostType postType;

   /**
    * Stops writePost from starting a second checkCanPost call while one is in flight; success,
    * failure and cancellation each clear it.
    */
   boolean requestPending = false;

   /**
    * The load paths in this fragment only ever use Recommend.
    */
   static enum PostType {
      Recommend,// 推荐
      NewBoard,// 新板块
      Monthly // 月度热帖
   }

   /**
    * Slot id handed to AdTaskLoader.loadPostAd when ads are inserted into the post list on a
    * first-page load.
    */
   private int adTaskId = 82;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.community_hot_layout, null);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      activity = (MainActivity) getActivity();
      layoutInflater = LayoutInflater.from(activity);

      // initViews needs activity and layoutInflater to be set already, because createBannerView
      // inflates and sizes the banner with them.
      initViews();

      getView().findViewById(R.id.post_write).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            writePost();
         }
      });
   }

   /**
    * Posting needs a login, a network and the server's permission. The permission check runs
    * asynchronously, and the editor opens only when canSubmitCode is 1. Otherwise the server's
    * refusal message is toasted if there is one.
    */
   public void writePost() {
      StatisticsUtil.onEvent((Context) getActivity(), "write_post_from_hot", (String) null);
      if (MyApplication.getInstance().isLoggedIn()) {
         if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(getActivity(), getString(R.string.connect_net));
            return;
         }
         if (requestPending) {
            return;
         }
         requestPending = true;
         ApiClient.getCommunityApi().checkCanPost(-1L, 0L, new ApiCallback2<PostCanComment>() {

            @Override
            public boolean isCanceled() {
               // Clears the pending flag when the fragment has been detached; without this, a
               // cancelled request would leave requestPending set and block every later attempt.
               boolean canceled = !isAdded();
               if (canceled) {
                  requestPending = false;
               }
               return canceled;
            }

            @Override
            public void onApiSuccess(PostCanComment v) {
               if (isAdded()) {
                  requestPending = false;
                  if (v != null) {
                     if (v.canSubmitCode == 1) {
                        Intent in = new Intent(getActivity(), WritePostActivity.class);
                        in.putExtra("canChangeForum", true);
                        in.putExtra("fromHot", true);
                        startActivityForResult(in, 0);
                     } else {
                        if (v.canSubmitMsg != null) {
                           ToastUtil.showToast(getActivity(), v.canSubmitMsg);
                        }
                     }
                  }
               }
            }

            @Override
            public void onApiFailure(int code, String msg) {
               if (isAdded()) {
                  requestPending = false;
                  ToastUtil.showToast(getActivity(), msg);
               }
            }
         });
      } else {
         // The last argument is a source label for statistics, not text shown in the dialog.
         UiUtil.showLoginDialog(getActivity(), this.getResources().getString(R.string.comment_need_login_tips), "M社-热帖-发帖");
      }
   }

   private void initViews() {
      connectView = (LinearLayout) getView().findViewById(R.id.connect_view);
      TextView noNetView = (TextView) getView().findViewById(R.id.connnet_desc);
      String noNetStr = activity.getResources().getString(R.string.no_wifi_map);
      noNetView.setText(noNetStr);
      getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Starts the same programmatic refresh that updateTabVisibility uses for the first
            // load.
            pullRefreshList.setRefreshing();
         }
      });
      contentHolder = getView().findViewById(R.id.content_holder);
      // 5dp converted to pixels and used as the divider height between rows.
      int margin = DensityUtil.dipToPx(getActivity(), 5);
      pullRefreshList = (com.selbezo.app.widget.pulltorefresh.PullToRefreshListView) getView().findViewById(R.id.recommend_list);
      listView = pullRefreshList.getrefreshableView();
      listView.setDividerHeight(margin);

      // headerLayout starts empty. The ad callbacks add bannerView to it only once some ad data
      // arrives, so no blank header shows when there are no ads. It is added before setAdapter,
      // which older ListView versions require.
      feedAdapter = new FeedAdapter(feedState);
      bannerView = createBannerView();
      headerLayout = new LinearLayout(activity);

      listView.addHeaderView(headerLayout);

      listView.setAdapter(feedAdapter);
      pullRefreshList.setOnRefreshListener(new com.selbezo.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener() {
         @Override
         public void onRefresh() {
            if (!NetToolUtil.isNetworkAvailable(getActivity())) {
               pullRefreshList.onRefreshComplete();
               ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
               return;
            }
            // A pull-down always restarts paging; loadFeed then picks the endpoint from whether
            // the list already has items.
            feedState.page = 1;
            feedState.hasMore = true;
            loadFeed(PostType.Recommend, true);
         }
      });

      listView.setOnLoadMoreListener(new com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.LoadMoreListener() {
         @Override
         public void onLoadMore() {
            if (!NetToolUtil.isNetworkAvailable(getActivity())) {
               listView.resetLoadMore();
               ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
               return;
            }
            // Only loadFeedFromServer updates hasMore (true only after a full page of 20), so the
            // recommend path leaves the previous value in place.
            if (feedState.hasMore) {
               loadFeed(PostType.Recommend, false);
            } else {
               listView.resetLoadMore();
               ToastUtil.showToast(getActivity(), "没有更多推荐了");
            }
         }
      });

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header views, so they are subtracted to get an adapter
            // index; e.g. with one header, tapped position 3 means item 2.
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && feedAdapter.getCount() > index) {
               Post item = feedAdapter.getItem(index);
               if (item != null) {
                  TextView title = (TextView) view.findViewById(R.id.title);
                  if (title != null) {
                     // Recolors the tapped row as read straight away; markRead in openPost only
                     // affects rows bound afterwards.
                     title.setTextColor(getResources().getColor(R.color.post_title_color_read));
                  }
                  TextView desc = (TextView) view.findViewById(R.id.desc);
                  if (title != null) {
                     desc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                  }
                  openPost(item);
               }
            }
         }
      });
      // Selecting Recommend with an empty list triggers the first load through setRefreshing.
      updateTabVisibility(PostType.Recommend);
   }

   private void updateTabVisibility(PostType selectedType) {
      this.postType = selectedType;

      pullRefreshList.setVisibility(selectedType == PostType.Recommend ? View.VISIBLE : View.INVISIBLE);
      if (selectedType == PostType.Recommend) {
         if (feedState.items == null || feedState.items.size() == 0) {
            pullRefreshList.setRefreshing();
         }
      }

      if (selectedType == PostType.Recommend) {
         StatisticsUtil.onEvent((Context) activity, "m_hot_recommend", (Map) null);
      }
   }

   /**
    * Statistics parameters for post events; a type other than Recommend gives an empty map.
    */
   private Map<String, String> buildTabParams(PostType selectedType) {
      Map<String, String> params = new HashMap<String, String>();
      if (selectedType == PostType.Recommend) {
         params.put("tab", "推荐");
      }
      return params;
   }

   /**
    * Posts without a tieba are still counted and marked read but open nothing. typeId 1 opens
    * TopicDetailActivity, any other value opens VFansTopicDetailActivity, both with the post id as
    * a string.
    */
   public void openPost(Post item) {
      if (item != null) {
         StatisticsUtil.onEvent(activity, "m_hot_view_post", buildTabParams(this.postType));
         StatisticsUtil.onEvent((Context) activity, "m_all_view_post", (Map) null);
         ReadPostManager.getInstance().markRead(item);
         if (item.tieba != null) {
            Intent i;
            if (item.tieba.typeId == 1) {
               i = new Intent(activity, TopicDetailActivity.class);
            } else {
               i = new Intent(activity, VFansTopicDetailActivity.class);
            }
            i.putExtra("postId", String.valueOf(item.id));
            i.putExtra("forumId", item.tieba.id);
            startActivity(i);
         }

      }
   }

   /**
    * Both ad slots are reloaded on every call, including load-more. A refresh with posts already
    * shown goes to the recommend endpoint. A refresh with an empty list, and any load-more, goes
    * to the paged hot-post endpoint.
    */
   public void loadFeed(PostType type, boolean refresh) {
      if (!NetToolUtil.isNetworkAvailable(getActivity())) {
         ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
         return;
      }
      loadTopAds();
      loadBottomAds();
      if (type == PostType.Recommend) {
         if (refresh && feedState.items != null && feedState.items.size() > 0) {
            requestRecommendPage(refresh);
         } else {
            loadFeedFromServer(refresh);
         }
      }
   }

   /**
    * Fetches a batch of recommended posts. If the list already has items, it drops the ones whose
    * id is already shown and puts the rest at the top, then reports how many were added.
    */
   private void requestRecommendPage(final boolean refresh) {
      if (refresh) {
         StatisticsUtil.onEvent(activity, "m_hot_pulldown_refresh", buildTabParams(PostType.Recommend));
      } else {
         StatisticsUtil.onEvent(activity, "m_hot_pullup_loadmore", buildTabParams(PostType.Recommend));
      }

      ApiClient.getCommunityApi().getRecommendPosts(new ApiCallback2<PostList>() {

         @Override
         public boolean isCanceled() {
            return !isAdded();
         }

         @Override
         public void onApiSuccess(PostList result) {

            // True only for a non-null result with at least one post; an empty or null response
            // leaves items and page unchanged.
            boolean hasData = result != null && result.items != null && result.items.size() > 0;

            int tempPage = feedState.page;
            int newCounts = 0;
            if (feedState.items == null) {
               feedState.items = new ArrayList<Post>();
            }
            if (hasData) {
               if (feedState.items.size() > 0) {
                  // Starts from the batch size and subtracts one for each duplicate; e.g. 10
                  // returned with 3 ids already listed gives newCounts 7 and 7 posts prepended.
                  // When the list was empty, everything is appended and newCounts stays 0.
                  newCounts = result.items.size();
                  // Matching is by id only and compares each returned post against the whole
                  // current list. Duplicates are collected first and removed after the loop, so
                  // result.items is not changed while it is being iterated.
                  Set<Post> delData = new HashSet<Post>();
                  for (Post post : result.items) {
                     boolean exsit = false;
                     for (Post feed : feedState.items) {
                        if (feed.id == post.id) {
                           exsit = true;
                           break;
                        }
                     }
                     if (exsit) {
                        delData.add(post);
                        newCounts = newCounts - 1;
                        continue;
                     }
                  }
                  result.items.removeAll(delData);

                  // Inserting at index 0 keeps the server's order for the new posts above the
                  // older ones.
                  feedState.items.addAll(0, result.items);
               } else {
                  feedState.items.addAll(result.items);
               }

               if (feedState.page == 1) {// 加载推荐广告，只有第一页加载
                  // With more than four posts the ad goes to position 4; otherwise -1 is passed as
                  // the position.
                  if (feedState.items.size() > 4) {// 添加广告位4，可坐标
                     new AdTaskLoader().loadPostAd(CommunityHotFragment.this, adTaskId, feedAdapter, feedState.items, 4);
                  } else {
                     new AdTaskLoader().loadPostAd(CommunityHotFragment.this, adTaskId, feedAdapter, feedState.items, -1);
                  }
               }
               // page is advanced only when data arrived, so a failed or empty batch retries the
               // same page next time.
               feedState.page++;
            }
            if (isAdded()) {
               feedAdapter.notifyDataSetChanged();
               // tempPage was captured before the increment, so the jump to the top happens only
               // for a first-page load and not after load-more.
               if (tempPage == 1) {
                  // toggling stackFromBottom brings the list back to the top
                  if (!listView.isStackFromBottom()) {
                     listView.setStackFromBottom(true);
                  }
                  listView.setStackFromBottom(false);
               }
               listView.resetLoadMore();
               // The count is shown inside HTML-coloured text in the refresh header for 1500 ms;
               // e.g. 7 new posts reads as 7 in orange.
               String text = String.format("为您拉到了<font color=\"#ffac2b\">%d</font>条新帖子", newCounts);
               pullRefreshList.refreshComplete(Html.fromHtml(text), 1500L);
            }
         }

         @Override
         public void onApiFailure(int errCode, String errorMsg) {
            if (isAdded()) {
               Toast.makeText(MyApplication.getInstance(), errorMsg, Toast.LENGTH_SHORT).show();
               listView.resetLoadMore();
               pullRefreshList.onRefreshComplete();
            }
         }
      });

   }

   /**
    * Requests page feedState.page with a page size of 20. hasMore is true only when exactly 20
    * come back; e.g. 20 gives true, 13 or a null response gives false.
    */
   private void loadFeedFromServer(boolean refresh) {
      // Hides the no-network panel as soon as a server load starts.
      connectView.setVisibility(View.GONE);
      if (refresh) {
         StatisticsUtil.onEvent(activity, "m_hot_pulldown_refresh", buildTabParams(PostType.Recommend));
      } else {
         StatisticsUtil.onEvent(activity, "m_hot_pullup_loadmore", buildTabParams(PostType.Recommend));
      }

      ApiClient.getCommunityApi().getHotPosts(feedState.page, 20, -1L, -1, new ApiCallback2<PostList>() {
         @Override
         public boolean isCanceled() {
            return !isAdded();
         }

         @Override
         public void onApiSuccess(PostList v) {
            int tempPage = feedState.page;
            boolean hasData = v != null && v.items != null && v.items.size() > 0;

            feedState.hasMore = v != null && v.items != null && v.items.size() == 20;
            if (feedState.items == null) {
               feedState.items = new ArrayList<Post>();
            }
            // The old list is cleared for page 1 only when new data is present, so an empty first
            // page keeps the posts already on screen.
            if (hasData && feedState.page == 1) {
               feedState.items.clear();
            }
            if (hasData) {
               // Load-more appends only posts whose id is not yet in the list, so overlap between
               // pages does not create duplicate rows.
               boolean exsit = false;
               if (feedState.items.size() > 0) {
                  for (Post post : v.items) {
                     exsit = false;
                     for (Post feed : feedState.items) {
                        if (feed.id == post.id) {
                           exsit = true;
                           break;
                        }
                     }
                     if (!exsit) {
                        feedState.items.add(post);
                     }
                  }
               } else {
                  feedState.items.addAll(v.items);
               }
         
               if (feedState.page == 1) {// 加载推荐广告，只有第一页加载
                  if (feedState.items.size() > 4) {// 添加广告位4，可坐标
                     new AdTaskLoader().loadPostAd(CommunityHotFragment.this, adTaskId, feedAdapter, feedState.items, 4);
                  } else {
                     new AdTaskLoader().loadPostAd(CommunityHotFragment.this, adTaskId, feedAdapter, feedState.items, -1);
                  }
               }
               feedState.page++;
            }else{
               // Records a diagnostic marker when the first page came back empty and nothing is
               // listed, including the hasMore value that was just computed.
               if(feedState.page == 1 && feedState.items.isEmpty()){
                  ReadwCrashCatcher.mark("M-CL feed page1 EMPTY, e="+ feedState.hasMore );
               }
            }
            if (isAdded()) {
               feedAdapter.notifyDataSetChanged();
               if (tempPage == 1) {
                  // toggling stackFromBottom brings the list back to the top
                  if (!listView.isStackFromBottom()) {
                     listView.setStackFromBottom(true);
                  }
                  listView.setStackFromBottom(false);
               }
               listView.resetLoadMore();
               // Unlike the recommend path, this closes the refresh header without a count
               // message.
               pullRefreshList.onRefreshComplete();
            }
         }

         @Override
         public void onApiFailure(int errCode, String errorMsg) {
            if (isAdded()) {
               Toast.makeText(MyApplication.getInstance(), errorMsg, Toast.LENGTH_SHORT).show();
               listView.resetLoadMore();
               pullRefreshList.onRefreshComplete();
            }
         }
      });
   }

   /**
    * Builds the header view once: a banner pager sized to one sixth of the screen height (e.g.
    * 1920 px gives 320 px) and a grid of ads. Both are filled later by loadTopAds and
    * loadBottomAds.
    */
   private View createBannerView() {
      android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            activity.getResources().getDisplayMetrics().heightPixels / 6);

      bannerView = layoutInflater.inflate(R.layout.community_top_banner_item_layout, null);
      topBannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
      adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);

      bottomAdGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);

      int sdkVersion = Build.VERSION.SDK_INT;
      gridAdapter = new AdGridAdapter(activity);
      bottomAdGrid.setAdapter(gridAdapter);
      bottomAdGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid clicks only act when the ad has a non-blank orgUrl. They log a statistics event
            // named after the ad, report the click through GameUtils, then open the URL.
            AdInfo data = (AdInfo) gridAdapter.getItem(position);
            if (data != null && !StringUtil.isBlank(data.getOrgUrl())) {
               StatisticsUtil.onEvent(activity, "community_hot_list_ad_txt_link/" + data.getName(), "community_top_ad_txt_link");

               GameUtils.setMcResourceStart(activity, 2, data.getId(), 300, 1);
               UiUtil.openUrl((Context) activity, data.getOrgUrl());
            }
         }
      });

      topBannerPager.setLayoutParams(layoutParams);
      // Advances every 4 seconds and cycles past the end; touching the pager stops the scrolling.
      topBannerPager.setInterval(4000L);
      topBannerPager.setCycle(true);
      topBannerPager.setBorderAnimation(true);
      topBannerPager.setStopScrollWhenTouch(true);
      topBannerPager.setSlideBorderMode(1);
      return bannerView;
   }

   /**
    * Resets every dot to gray and then marks dot i orange. Any exception, such as an index past
    * the last dot or a child that is not an ImageView, is caught and only printed.
    */
   public void updateDots(int i) {
      try {
         if (adDotLayout != null) {
            int count = adDotLayout.getChildCount();
            if (count > 0) {
               for (int j = 0; j < count; j++) {
                  ((ImageView) adDotLayout.getChildAt(j)).setImageResource(R.drawable.dot_gray);
               }
               ((ImageView) adDotLayout.getChildAt(i)).setImageResource(R.drawable.dot_orange);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds the dots for each non-empty ad list; the first one starts orange. A single ad leaves
    * the dot row empty, and a null or empty list leaves the old dots untouched.
    */
   public void showDots(List<AdInfo> ads) {
      if (adDotLayout != null && ads != null && ads.size() > 0) {
         adDotLayout.removeAllViews();
         if (ads.size() > 1) {
            for (int i = 0; i < ads.size(); ++i) {
               ImageView dotImage = new ImageView(activity);
               if (i == 0) {
                  dotImage.setImageResource(R.drawable.dot_orange);
               } else {
                  dotImage.setImageResource(R.drawable.dot_gray);
               }

               // 4dp of padding on each side spaces the dots.
               dotImage.setPadding(DensityUtil.dipToPx(activity, 4.0F), 0, DensityUtil.dipToPx(activity, 4.0F), 0);
               adDotLayout.addView(dotImage);

            }
         }
      }
   }

   @Override
   public void onResume() {
      // Restarts the banner scroll stopped in onPause and rebinds rows so posts read in the
      // meantime take the read colour. Any refresh or load-more indicator left running is cleared.
      // Both blocks catch exceptions so that a missing view cannot break onResume.
      super.onResume();
      try {
         topBannerPager.startAutoScroll();

         feedAdapter.notifyDataSetChanged();

         try {
            pullRefreshList.onRefreshComplete();
            listView.resetLoadMore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      readwRefreshIfPosted();
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      // This can be called before the views exist; readwRefreshIfPosted checks for that and
      // returns early.
      super.setUserVisibleHint(isVisibleToUser);
      if (isVisibleToUser) {
         readwRefreshIfPosted();
      }
   }

   /** 仅当 feedDirty 已置位才刷新并消费。 */
   private void readwRefreshIfPosted() {
      try {
         // Skips silently until the fragment is attached and initViews has created the list,
         // adapter and state.
         if (!isAdded() || feedState == null || pullRefreshList == null
               || listView == null || feedAdapter == null) return;
         // Reloads only when the bridge reports the dirty flag; when it returns false, nothing
         // changes.
         if (!RuleApiBridge.consumeFeedDirty()) return;
         feedState.page = 1;
         feedState.hasMore = true;
         // Calls loadFeedFromServer directly, so this path has no network check, no ad reload and
         // no statistics choice by type beyond the pull-down event. The refresh header is closed
         // right away rather than when the response arrives.
         loadFeedFromServer(true);
         pullRefreshList.onRefreshComplete();
      } catch (Throwable t) {
         // Any Throwable is logged and swallowed, so this check can never crash onResume or a
         // visibility change.
         Log.i("RuleApiBridge", "readwRefreshIfPosted EX: " + t);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      try {
         // Pairs with startAutoScroll in onResume, so the banner does not keep cycling while the
         // fragment is paused.
         topBannerPager.stopAutoScroll();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the top banner from ad slot 22. A null, empty or failed response hides the banner area.
    * A non-empty list builds a fresh AdPagerAdapter on each call and adds the shared header view
    * once.
    */
   public void loadTopAds() {
      ApiClient.getAdApi().getAds(22, new ApiCallback<AdResult>() {
         @Override
         public boolean isCanceled() {
            return !isAdded();
         }

         @Override
         public void onApiSuccess(ApiResponse<AdResult> response) {
            if (isAdded()) {
               if (response == null || response.getResult() == null || response.getResult().getData() == null || response.getResult().getData().size() <= 0) {
                  bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
               } else {
                  adPagerAdapter = new AdPagerAdapter(activity, channelName, topBannerPager, new DotUpdater());
                  topBannerPager.setAdapter(adPagerAdapter);
                  adPagerAdapter.setAds(response.getResult().getData());

                  if (topBannerPager != null) {
                     // Both ad callbacks add bannerView only when the header is still empty,
                     // whichever finishes first, so it is never added twice.
                     if (headerLayout.getChildCount() == 0) {
                        headerLayout.addView(bannerView);
                     }
                     if (response.getResult().getData().size() > 1) {
                        // With more than one ad, page 0 is the copy of the last ad, so page 1 is
                        // the first real ad.
                        topBannerPager.setCurrentItem(1);
                     }
                     bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                  } else {
                     bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                  }
                  showDots(response.getResult().getData());
               }
            }
         }

         @Override
         public void onApiFailure(int code, String message) {
            if (isAdded()) {
               bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }
         }
      });
   }

   /**
    * Loads ad slot 25 into the grid. Setting one column per ad keeps every ad on a single row;
    * e.g. 4 ads give 4 columns. An empty list or a failure hides only the grid.
    */
   public void loadBottomAds() {
      ApiClient.getAdApi().getAds(25, new ApiCallback<AdResult>() {
         @Override
         public boolean isCanceled() {
            return !isAdded();
         }

         @Override
         public void onApiSuccess(ApiResponse<AdResult> response) {
            if (isAdded()) {
               if (response == null || response.getResult() == null || response.getResult().getData() == null) {
                  bottomAdGrid.setVisibility(View.GONE);
               } else {
                  if (gridAdapter != null && response.getResult().getData().size() > 0) {
                     if (headerLayout.getChildCount() == 0) {
                        headerLayout.addView(bannerView);
                     }
                     bottomAdGrid.setVisibility(View.VISIBLE);
                     gridAdapter.setAds(response.getResult().getData());
                     bottomAdGrid.setNumColumns(gridAdapter.getCount());
                     gridAdapter.notifyDataSetChanged();
                  } else {
                     bottomAdGrid.setVisibility(View.GONE);
                  }

               }
            }
         }

         @Override
         public void onApiFailure(int code, String message) {
            if (isAdded()) {
               bottomAdGrid.setVisibility(View.GONE);
            }
         }

      });
   }

   /**
    * Public entry point: resets paging and starts the pull-to-refresh, whose listener performs the
    * load. Without a network it only closes the header and toasts.
    */
   public void refreshFeed() {
      if (!NetToolUtil.isNetworkAvailable(getActivity())) {
         pullRefreshList.onRefreshComplete();
         ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
         return;
      }
      feedState.page = 1;
      feedState.hasMore = true;
      pullRefreshList.setRefreshing();
   }

   /**
    * Renders feedState directly, so changes made by the loaders show up only after
    * notifyDataSetChanged. View type 0 is used for PostAd entries and type 1 for normal posts; the
    * two never share recycled views.
    */
   class FeedAdapter extends BaseAdapter {
      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public int getViewTypeCount() {
         return 2;
      }

      private FeedState state;

      FeedAdapter(FeedState state) {
         this.state = state;
      }

      @Override
      public int getCount() {
         return (state == null || state.items == null) ? 0 : state.items.size();
      }

      @Override
      public Post getItem(int position) {
         // Returns null for any position outside the list instead of throwing; getItemViewType
         // treats null as a normal post row.
         return (state == null || state.items == null || position < 0 || position >= state.items.size()) ? null : state.items.get(position);
      }

      @Override
      public int getItemViewType(int position) {
         if (getItem(position) instanceof PostAd) {
            return 0;
         }
         return 1;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;

         int type = getItemViewType(position);
         switch (type) {
         case 0:// ad
            final PostAd ad = (PostAd) getItem(position);
            AdBannerHolder ah;
            // The ad container and its ad view are created once and kept in the tag, so recycled
            // rows only reload the image and rebind the click.
            if (view == null) {
               ah = new AdBannerHolder();
               view = new RelativeLayout(activity);
               ah.adView = AdViewFactory.createAdView(activity, (ViewGroup) view, 85, 10, 10, 10, 10);
               view.setTag(ah);
            } else {
               ah = (AdBannerHolder) view.getTag();
            }
            ah.adView.loadAd(activity, ad.imgUrl, 15f);
            // Reports code 1 each time the row is bound, so scrolling back over an ad reports it
            // again; code 2 is reported on click below.
            GameUtils.reportUserStat(activity, 1, ad.adCode, 300, 1, null);

            ah.adView.setAdIvOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                  GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);

                  UiUtil.openUrl((Context) activity, ad.linkUrl);
               }
            });
            break;
         case 1:// feed
            FeedViewHolder holder;
            if (view == null) {
               holder = new FeedViewHolder();
               view = layoutInflater.inflate(R.layout.item_community_post_hot, null);
               holder.icon = (ImageView) view.findViewById(R.id.icon);
               holder.name = (TextView) view.findViewById(R.id.name);
               holder.time = (TextView) view.findViewById(R.id.time);
               holder.title = (TextView) view.findViewById(R.id.title);
               holder.desc = (TextView) view.findViewById(R.id.desc);
               holder.type = (TextView) view.findViewById(R.id.type);
               holder.like = (TextView) view.findViewById(R.id.like);
               holder.look = (TextView) view.findViewById(R.id.look);
               holder.authTypeIcon = (ImageView) view.findViewById(R.id.auth_type_image);
               holder.picLayout = (LinearLayout) view.findViewById(R.id.pic_layout);
               holder.pic1 = (ImageView) view.findViewById(R.id.pic1);
               holder.pic2 = (ImageView) view.findViewById(R.id.pic2);
               holder.pic3 = (ImageView) view.findViewById(R.id.pic3);
               holder.titleLayout = view.findViewById(R.id.title_layout);
               view.setTag(holder);
            } else {
               holder = (FeedViewHolder) view.getTag();
            }
            final Post item = getItem(position);
            if (item != null) {
               // Both colours are set in each branch because recycled rows can carry a previous
               // post's read state.
               if (ReadPostManager.getInstance().isRead(item)) {
                  holder.title.setTextColor(getResources().getColor(R.color.post_title_color_read));
                  holder.desc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
               } else {
                  holder.title.setTextColor(getResources().getColor(R.color.post_title_color));
                  holder.desc.setTextColor(getResources().getColor(R.color.post_brief_color));
               }

               holder.titleLayout.setVisibility(View.VISIBLE);
               // The hot flag is passed only when the post is not also marked best.
               ForumPostListFragment.setTitleSequence(activity, holder.title, RuleApiBridge.postTitleRich(activity, item.title, item.parsedContent), false,
                     item.best == 1, item.recommend == 1, item.image == 1, (item.hotest == 1) && !(item.best == 1), item.referenceResourceFlag == 1);
               TopicSpans.appendTopics(activity, holder.title, item.topics);

               if (item.user != null) {
                  UserBadgeRenderer.setNicknameStyled(activity, holder.name, holder.title, item.user,
                        (item.user != null && !android.text.TextUtils.isEmpty(item.user.permItemCodeStr)), false, true, true, null);
                  ImageUtil.loadAvatar(activity, item.user.getAvatarUrl(), holder.icon);
                  /* 个人头像监听 */
                  holder.icon.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        StatisticsUtil.onEvent((Context) activity, "m_user_icon_click", (Map) null);

                        Intent intent = new Intent(activity, UserHomePageActivity.class);
                        intent.putExtra("userId", item.user.getUserId());
                        startActivity(intent);
                     }
                  });
                  if (!StringUtil.isBlank(item.user.authTypeImgUrl)) {
                     holder.authTypeIcon.setVisibility(View.VISIBLE);
                     ImageUtil.loadImage(activity, item.user.authTypeImgUrl, holder.authTypeIcon);
                  } else {
                     holder.authTypeIcon.setVisibility(View.GONE);
                  }
               }
               holder.time.setText(DateUtil.formatFriendlyTime(item.createTime));

              // The description is cleared when no emoticon text is built, so a recycled row never
              // shows the previous post's text.
              SpannableString ss = EmoticonManager.getInstance().buildScaledEmoticonText(activity, item.blankContent, item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr));
              if (ss != null && ss.length() > 0) {
                 holder.desc.setText(ss);
              } else {
                 holder.desc.setText("");
              }

               holder.like.setText(GameUtils.formatCount(item.replyCounts, "%1$s"));
               holder.look.setText(GameUtils.formatCount(item.pvCounts, "%1$s"));

               if (item.imageList != null && item.imageList.size() > 0) {
                  holder.picLayout.setVisibility(View.VISIBLE);
                  // Thumbnail size is computed once per holder by measuring the row at full screen
                  // width, then split into three squares with two 8dp gaps; e.g. 1080 px of width
                  // and 24 px gaps give (1080 - 48) / 3 = 344 px.
                  if (holder.picSize <= 0) {
                     view.measure(View.MeasureSpec.makeMeasureSpec(DensityUtil.getScreenWidth(getActivity()), View.MeasureSpec.EXACTLY),
                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
                     int width = holder.picLayout.getMeasuredWidth();
                     int picMargin = DensityUtil.dipToPx(getActivity(), 8);
                     holder.picSize = (width - picMargin * 2) / 3;
                     holder.pic1.setLayoutParams((new LinearLayout.LayoutParams(holder.picSize, holder.picSize)));
                     LinearLayout.LayoutParams picParam = new LinearLayout.LayoutParams(holder.picSize, holder.picSize);
                     picParam.setMargins(picMargin, 0, 0, 0);
                     holder.pic2.setLayoutParams(picParam);
                     holder.pic3.setLayoutParams(picParam);
                  }
                  // Slots 2 and 3 start hidden and are shown only if their image has a URL. Each
                  // slot prefers smallImageUrl and falls back to imageUrl. The first slot is
                  // hidden when neither URL is set.
                  holder.pic1.setVisibility(View.VISIBLE);
                  holder.pic2.setVisibility(View.GONE);
                  holder.pic3.setVisibility(View.GONE);
                  if (!StringUtil.isBlank(item.imageList.get(0).smallImageUrl)) {
                     ImageUtil.loadImage(activity, item.imageList.get(0).smallImageUrl, holder.pic1, true);
                  } else if (!StringUtil.isBlank(item.imageList.get(0).imageUrl)) {
                     ImageUtil.loadImage(activity, item.imageList.get(0).imageUrl, holder.pic1, true);
                  } else {
                     holder.pic1.setVisibility(View.GONE);
                  }
                  if (item.imageList.size() > 1) {
                     if (!StringUtil.isBlank(item.imageList.get(1).smallImageUrl)) {
                        holder.pic2.setVisibility(View.VISIBLE);
                        ImageUtil.loadImage(activity, item.imageList.get(1).smallImageUrl, holder.pic2, true);
                     } else if (!StringUtil.isBlank(item.imageList.get(1).imageUrl)) {
                        holder.pic2.setVisibility(View.VISIBLE);
                        ImageUtil.loadImage(activity, item.imageList.get(1).imageUrl, holder.pic2, true);
                     }
                  }
                  if (item.imageList.size() > 2) {
                     if (!StringUtil.isBlank(item.imageList.get(2).smallImageUrl)) {
                        holder.pic3.setVisibility(View.VISIBLE);
                        ImageUtil.loadImage(activity, item.imageList.get(2).smallImageUrl, holder.pic3, true);
                     } else if (!StringUtil.isBlank(item.imageList.get(2).imageUrl)) {
                        holder.pic3.setVisibility(View.VISIBLE);
                        ImageUtil.loadImage(activity, item.imageList.get(2).imageUrl, holder.pic3, true);
                     }
                  }
               } else {
                  holder.picLayout.setVisibility(View.GONE);
               }
               // The badge style follows tieba.typeId, and the label prefers the post type name
               // over the forum name. Tapping it opens ForumActivity for typeId 1, with -1 as
               // postType when no type is set, or VFansActivity otherwise.
               if (item.tieba != null) {
                  if (item.tieba.typeId == 1) {
                     holder.type.setBackgroundResource(R.drawable.message_main_page_bt);
                  } else {
                     holder.type.setBackgroundResource(R.drawable.message_reply_bt);
                  }
                  holder.type.setText(item.tieType != null && !StringUtil.isBlank(item.tieType.name) ? item.tieType.name : item.tieba.name);
                  holder.type.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        Intent intent = null;
                        if (item.tieba.typeId == 1) {
                           intent = new Intent(activity, ForumActivity.class);
                           intent.putExtra("forum", item.tieba);
                           intent.putExtra("postType", item.tieType == null ? -1 : item.tieType.id);
                        } else {
                           intent = new Intent(activity, VFansActivity.class);
                           intent.putExtra("groupId", item.tieba.id);
                        }
                        startActivity(intent);
                     }
                  });
               } else {
                  holder.type.setText("xx贴吧");
               }
            }
            // Rebound on every getView so the listener always opens the post currently shown in
            // this recycled row; openPost ignores a null item.
            view.findViewById(R.id.post_layout).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (item != null) {
                     TextView title = (TextView) v.findViewById(R.id.title);
                     if (title != null) {
                        title.setTextColor(getResources().getColor(R.color.post_title_color_read));
                     }
                     TextView desc = (TextView) v.findViewById(R.id.desc);
                     if (title != null) {
                        desc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                     }
                  }
                  openPost(item);
               }
            });

            break;
         }
         return view;
      }

      /**
       * Caches the row's views; picSize is 0 until the first post with images measures the row.
       */
      class FeedViewHolder {
         ImageView icon;
         TextView name;
         TextView time;
         TextView title;
         TextView desc;
         TextView type;
         TextView like;
         TextView look;
         ImageView authTypeIcon;
         LinearLayout picLayout;
         ImageView pic1;
         ImageView pic2;
         ImageView pic3;
         View titleLayout;
         int picSize = 0;
      }
   }

   /**
    * Mutable paging state shared by the adapter and the loaders; items stays null until the first
    * successful response.
    */
   class FeedState {
      private PostType type;
      private boolean hasMore;
      private int page;
      private ArrayList<Post> items;

      FeedState(PostType type) {
         this.type = type;
      }
   }

   /** 更新ads点 */
   class DotUpdater implements Callback {
      @Override
      public void invoke(Object... args) {
         if (args != null) {
            Integer i = Integer.valueOf(args[0].toString());
            if (i != null) {
               updateDots(i);
            }

         }
      }
   }

   /**
    * Holds ads.size() + 2 page views: the last ad, each ad in order, then the first ad again. E.g.
    * ads A, B, C become pages C, A, B, C, A. The constructor registers the adapter as the pager's
    * page change listener.
    */
   class AdPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

      private List<AdInfo> ads = new ArrayList<AdInfo>();
      private LinkedList<View> pages = new LinkedList<View>();
      private Activity activity;
      private Callback callback;
      private String channelName;

      private ViewPager viewPager;

      public AdPagerAdapter(Activity context, String channelName, ViewPager viewPager, Callback callback) {
         this.activity = context;
         this.viewPager = viewPager;
         this.callback = callback;
         this.channelName = channelName;
         this.viewPager.setOnPageChangeListener(this);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      /**
       * A null or empty list is ignored, so the current pages stay in place.
       */
      public void setAds(List<AdInfo> ads) {
         if (ads != null && ads.size() > 0) {
            this.ads.clear();
            this.ads.addAll(ads);
            rebuildPages();
         }
      }

      private void rebuildPages() {
         if (this.ads.size() > 0) {
            pages.clear();

            AdInfo last = this.ads.get(this.ads.size() - 1);
            addAdView(last);// 最后一个ad放入pages的第一次，主要是做到左滑效果
            for (AdInfo ad : this.ads) {
               addAdView(ad);
            }
            AdInfo first = this.ads.get(0);
            addAdView(first);
         }
         // The pager is notified even when no pages were rebuilt.
         notifyDataSetChanged();
      }

      /**
       * Maps a page position to an ad by subtracting one for the leading copy; e.g. page 2 in C,
       * A, B, C, A gives ads[1] = B. An index outside the list is caught and returns null.
       */
      public AdInfo getAdAt(int index) {
         try {
            if (index == 0) {
               return ads.get(index);
            }
            return ads.get(index - 1);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return null;
      }

      public void addAdView(AdInfo ad) {
         final String url = ad.getImgUrl();
         final int id = ad.getId();
         ImageView imageView = new ImageView(activity);
         imageView.setScaleType(ImageView.ScaleType.FIT_XY);
         // Each page view takes the ad id as its view id.
         imageView.setId(id);

         ImageUtil.loadImage(activity, url, imageView);
         pages.add(imageView);
      }

      @Override
      public int getCount() {
         return pages.size();
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return view.equals(object);
      }

      @Override
      public Object instantiateItem(ViewGroup container, final int position) {
         // Returns the prebuilt view for that position instead of creating one, and attaches a
         // click listener bound to this position each time.
         View v = pages.get(position);
         v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               AdInfo data = getAdAt(position);
               if (data != null && !StringUtil.isBlank(data.getOrgUrl())) {
                  StatisticsUtil.onEvent(activity, "community_hot_list_ad_image_link/" + data.getName(), "community_top_ad_image_link");
                  GameUtils.setMcResourceStart(activity, 2, data.getId(), 300, 1);
                  UiUtil.openUrl((Context) activity, data.getOrgUrl());
               }
            }
         });

         ((ViewPager) container).addView(v, 0);
         return v;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         ((ViewPager) container).removeView((ImageView) object);
      }

      /**
       * Selecting a copy page jumps without animation to the matching real page; e.g. with 3 ads,
       * page 0 jumps to 3 and page 4 jumps to 1. After the adjustment, index - 1 is the real ad
       * index sent to the dot callback.
       */
      @Override
      public void onPageSelected(int index) {
         if (pages.size() > 1) {
            if (index < 1) {
               index = ads.size();
               viewPager.setCurrentItem(index, false);
            } else if (index > ads.size()) {
               index = 1;
               viewPager.setCurrentItem(index, false);
            }
         }

         if (callback != null && index >= 1) {
            callback.invoke(index - 1);
         }
      }
   }

   /**
    * Keeps the list reference it is given and shows each ad's image and name in a grid cell.
    */
   class AdGridAdapter extends BaseAdapter {

      private Activity context;
      private List<AdInfo> ads;

      @Override
      public long getItemId(int position) {
         return position;
      }

      public AdGridAdapter(Activity context) {
         this.context = context;
      }

      public void setAds(List<AdInfo> ads) {
         this.ads = ads;
      }

      @Override
      public int getCount() {
         return ads == null ? 0 : ads.size();
      }

      @Override
      public Object getItem(int position) {
         return ads == null ? null : ads.get(position);
      }

      private class GridViewHolder {
         ImageView image;
         TextView title;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         GridViewHolder holder;
         View view = convertView;
         if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_community_top_grid_view, null);
            holder = new GridViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.tag_image);
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
         } else {
            holder = (GridViewHolder) view.getTag();
         }

         try {
            AdInfo data = (AdInfo) getItem(position);
            if (data != null) {
               // Reports code 1 with the ad id each time a cell is bound; any exception while
               // binding is caught and the cell is returned as it is.
               GameUtils.reportUserStat(context, 1, data.getId(), 300, 1, null);
               ImageUtil.loadImage(context, data.getImgUrl(), holder.image);
               holder.title.setText(data.getName());
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         return view;
      }
   }

}
