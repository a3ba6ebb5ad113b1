/*
 * Shows a paged list of posts from ApiClient.getAttentionPosts to a logged-in user. It also has a
 * login prompt for guests, an empty-state prompt with a button to UserMixtureSearchActivity, and a
 * retry view for when the device is offline. Becoming visible, resuming, pull-to-refresh and
 * load-more all lead to loadPosts, which fetches pages of 20 into the shared posts list that
 * PostAdapter renders. page and hasMore together hold the paging state: a refresh sets page back
 * to 1, and each accepted response moves it forward. Whenever content or the login prompt is
 * shown, notifyParentRefresh clears the tip on MainActivity and the red dot on the parent tabs.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.mine.UserMixtureSearchActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

public class AttentionFragment extends ConnectLoadingFragment {
    /**
     * Set in onActivityCreated, so it is null before then; notifyParentRefresh checks for that.
     */
    private Activity activity;
    private View noDataView;
    private View notLoginView;
    private PullToRefreshListView pullRefresh;
    private PullToRefreshListView.MyListView listView;
    /**
     * Backing list for PostAdapter. It stays null until the first successful response, and
     * getCount treats null as empty.
     */
    private ArrayList<Post> posts;
    /**
     * Number of the next page to request. Pull-to-refresh sets it to 1 and each accepted response
     * increments it, so it also tells onSuccess which reply is expected.
     */
    private int page;
    /**
     * True when the last page came back full. It starts false, so a load-more before any refresh
     * shows the no-more toast instead of loading.
     */
    private boolean hasMore;
    private PostAdapter adapter;
    /**
     * Set only by the one-argument constructor. When it is null, notifyParentRefresh leaves the
     * red dot alone.
     */
    private CommunityTabsFragment parentTabs;
    
    public AttentionFragment(){
    	
    }
    
    public AttentionFragment(CommunityTabsFragment parentTabs) {
    	this.parentTabs = parentTabs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_attention_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        activity = getActivity();
        
        // initViews reads getView() and uses activity for dip2px and new View(activity), so it
        // must run after activity is assigned.
        initViews();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	if(isVisibleToUser){
    		// The pager can deliver the hint before initViews has run. A null adapter marks that
    		// case, and nothing is touched because the views are not looked up yet.
    		if(adapter == null){
    			return;
    		}
    		
    		// When offline, the retry view appears only if nothing is loaded; posts already shown
    		// stay visible.
    		if(!NetToolUtil.isNetworkAvailable(activity)){
    			if(adapter.getCount() == 0){
    				showDefaultConnect();
    			}
    			return ;
    		}
    		
    		if(((MyApplication)getActivity().getApplication()).isLoggedIn()){
    			// Reloads only when nothing is loaded, when the login prompt was showing (the user
    			// has just logged in), or when MainActivity reports new content. Otherwise the
    			// current list is kept.
    			if(adapter.getCount() == 0 || notLoginView.getVisibility() == View.VISIBLE || ((MainActivity)activity).isCommunityTipVisible()){
    				notifyParentRefresh();
    				
    				notLoginView.setVisibility(View.GONE);
    				// Loading goes through the pull-to-refresh widget rather than a direct
    				// loadPosts call.
    				pullRefresh.setRefreshing();
    			}
    		}else{
    			// The empty-state view is hidden so it does not overlap the login prompt.
    			notLoginView.setVisibility(View.VISIBLE);
    			noDataView.setVisibility(View.GONE);
    			notifyParentRefresh();
    		}
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Unlike setUserVisibleHint, this uses adapter and the views without null checks, so
    	// initViews must already have run.
    	if(!NetToolUtil.isNetworkAvailable(activity)){
    		if(adapter.getCount() == 0){
    			notifyParentRefresh();
    			showDefaultConnect();
    		}
			return ;
		}
		
		
		if(((MyApplication)getActivity().getApplication()).isLoggedIn()){
			// Reloads only while the page is visible. The first matching case wins: after login,
			// after an empty result, or when MainActivity flags new content. Each case hides the
			// view it replaces.
			if(getUserVisibleHint() && notLoginView.getVisibility() == View.VISIBLE){
				notLoginView.setVisibility(View.GONE);
				notifyParentRefresh();
				pullRefresh.setRefreshing();
			} else if(getUserVisibleHint() && noDataView.getVisibility() == View.VISIBLE){
				noDataView.setVisibility(View.GONE);
				notifyParentRefresh();
				pullRefresh.setRefreshing();
			}else if(getUserVisibleHint() && ((MainActivity)activity).isCommunityTipVisible()){
				notifyParentRefresh();
				pullRefresh.setRefreshing();
			}
		}else{
			// Guests get the login prompt whether or not the page is visible.
			notLoginView.setVisibility(View.VISIBLE);
			notifyParentRefresh();
		}
    }

    private void initViews() {
        View connectView = getConnectView();
        // The base class's connect view may be absent.
        if(connectView != null){
        	connectView.setBackgroundColor(0xfffffbe9);
        }
        // Retry handler. While still offline it keeps the retry view and shows a toast; otherwise
        // it hides the view and then either refreshes or shows the login prompt.
        setConnectClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!NetToolUtil.isNetworkAvailable(activity)){
					showConnectNetToast();
					return ;
				}
				
				hideConnect();
				if(((MyApplication)getActivity().getApplication()).isLoggedIn()){
					pullRefresh.setRefreshing();
				}else{
					notLoginView.setVisibility(View.VISIBLE);
					notifyParentRefresh();
				}
			}
        
        });
        notLoginView = getView().findViewById(R.id.not_login_layout);
        notLoginView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

                UiUtil.startLoginActivity(getActivity(), null, "M社-关注列表");
			}
		});
        
        noDataView = getView().findViewById(R.id.no_data_layout);
        noDataView.findViewById(R.id.btn_attention).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logged-in users go to UserMixtureSearchActivity; guests are sent to login first.
                if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                    startActivity(new Intent(activity, UserMixtureSearchActivity.class).putExtra("userType", 19));
                } else {
                    UiUtil.startLoginActivity(getActivity(), null, "M社-关注列表");
                }
            }
        });
        
        // 5dp in pixels, used both as the gap between rows and as the height of the blank header,
        // so the first card has the same space above it as between cards.
        final int padding = DensityUtil.dip2px(activity, 5);

        pullRefresh = (PullToRefreshListView) getView().findViewById(R.id.ptr_listview);

        listView = pullRefresh.getrefreshableView();
        listView.setDividerHeight(padding);

        View empty = new View(activity);
        empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding));
        // Clicks are attached per row in getView, so the header's offset in ListView positions
        // never needs subtracting.
        listView.addHeaderView(empty);

        adapter = new PostAdapter();
        listView.setAdapter(adapter);

        // Each path ends the refresh indicator, either directly (offline or logged out) or later
        // in loadPosts' callbacks.
        pullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	if(!NetToolUtil.isNetworkAvailable(activity)){
            		pullRefresh.onRefreshComplete();
        			showConnectNetToast();
        			return ;
        		}
            	
            	hideConnect();
            	if(((MyApplication) getActivity().getApplication()).isLoggedIn()){
            		// page 1 makes onSuccess clear posts before adding the new items.
            		page = 1;
            		hasMore = true;
            		loadPosts(true);
            	}else{
            		pullRefresh.onRefreshComplete();
            		notLoginView.setVisibility(View.VISIBLE);
            		notifyParentRefresh();
            	}
            }
        });

        // The offline and logged-out branches release the load-more footer here. The hasMore
        // branch leaves that to loadPosts' callbacks.
        listView.setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
            	if(!NetToolUtil.isNetworkAvailable(activity)){
            		listView.resetLoadMore();
        			showConnectNetToast();
        			return ;
        		}
            	
            	hideConnect();
            	if(((MyApplication) getActivity().getApplication()).isLoggedIn()){
            		if(hasMore){
            			loadPosts(false);
            		}else{
            			listView.resetLoadMore();
            			ToastUtil.showShort(activity, "没有更多关注内容了");
            		}
            	}else{
            		listView.resetLoadMore();
            		notLoginView.setVisibility(View.VISIBLE);
            		notifyParentRefresh();
            	}
            }
        });
    }

    /**
     * Requests page `page` with 20 items and appends the result to posts. refresh only chooses
     * which statistics event is recorded; whether posts is cleared depends on page being 1, so
     * callers set page and hasMore first.
     */
    public void loadPosts(final boolean refresh) {
    	if(refresh){
    		StatisticsUtil.onEvent(activity, "m_attention_pulldown_refresh", (Map) null);
    	}else{
    		StatisticsUtil.onEvent(activity, "m_attention_pullup_loadmore", (Map) null);
    	}
        // Captured so that onSuccess can tell whether page has moved on. For example, if a refresh
        // sets page to 1 while page 3 is loading, the late page-3 reply has pageNo 3, which is not
        // 1, so it is dropped.
        final int pageNo = page;
        int pageSize = 20;
        ApiClient.getInstance().getAttentionPosts(pageNo, pageSize, new ApiCallback2<PostList>() {

            @Override
            public boolean isCancelled() {
                // Ties the request to the fragment being attached; once the fragment is removed,
                // the request reports itself cancelled.
                return !isAdded();
            }

            @Override
            public void onSuccess(PostList result) {
                // Checked again here because the response can arrive after the fragment is
                // detached. A reply for a page other than the one now expected is dropped.
                if(isAdded() && pageNo == page){
	            	// A null result or a null item list counts as an empty page, so hasMore
	            	// becomes false and the list may end up empty.
	            	if(result == null){
	            		result = new PostList();
	            	}
	            	if(result.items == null){
	            		result.items = new ArrayList<Post>();
	            	}
	            	// a full page means there may be more to load
	            	hasMore = result.items.size() == 20;
	            	
	            	// posts is created on the first success. After that, page 1 replaces the list
	            	// and later pages append to it. For example, page 2 with 20 items after a
	            	// 20-item page 1 gives 40 posts, and page becomes 3.
	            	if(posts == null){
	            		posts = new ArrayList<Post>();
	            	}else if(page == 1){
	            		posts.clear();
	            	}
	        		posts.addAll(result.items);
	        		page ++;
	        
	        		adapter.notifyDataSetChanged();
	
	        		// Both indicators are released whichever gesture started the load.
	        		listView.resetLoadMore();
	        		pullRefresh.onRefreshComplete();
	        		// The empty-state view follows the whole list, not the last page: an empty
	        		// page 3 after 40 posts keeps it hidden.
	        		if(posts.size() == 0){
	        			noDataView.setVisibility(View.VISIBLE);
	        		}else{
	        			noDataView.setVisibility(View.GONE);
	        		}
	            	
	            	notifyParentRefresh();
	            }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            	if(isAdded()){
	                // Errors only show a toast. posts, page and hasMore are unchanged, so the next
	                // load asks for the same page again.
	                Toast.makeText(MyApplication.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
	                listView.resetLoadMore();
	                pullRefresh.onRefreshComplete();
                }
            }
        });
    }
    
    /**
     * Clears both new-content indicators. It is called whenever this page shows content or a
     * prompt.
     */
    public void notifyParentRefresh(){
    	if(activity != null && activity instanceof MainActivity){
    		((MainActivity)activity).hideCommunityTip();
    	}
    	
    	if(parentTabs != null){
    		parentTabs.hideRedDot();
    	}
    }

    /**
     * Opens the detail screen that matches the forum type: typeId 1 goes to TopicDetailActivity
     * and any other value to VFansTopicDetailActivity. A post without tieba is counted and marked
     * read but not opened.
     */
    public void openPost(Post post) {
        if (post != null) {
            StatisticsUtil.onEvent(activity, "m_attention_view_post", (Map) null);
            StatisticsUtil.onEvent(activity, "m_all_view_post", (Map) null);
            
            // Once marked, getView binds this row with the read colors.
            ReadPostManager.getInstance().markRead(post);
        	
            if (post.tieba != null) {
            	Intent intent;
            	if (post.tieba.typeId == 1) {
            		intent = new Intent(activity, TopicDetailActivity.class);
            	} else {
            		intent = new Intent(activity, VFansTopicDetailActivity.class);
            	}
            	// postId is passed as a string; forumId is passed in its own type.
            	intent.putExtra("postId", String.valueOf(post.id));
            	intent.putExtra("forumId", post.tieba.id);
            	startActivity(intent);
            }
        }
    }


    /**
     * Reads the fragment's posts list directly. The notifyDataSetChanged call in loadPosts is the
     * only signal it gets that the list has changed.
     */
    private class PostAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (posts == null) {
                return 0;
            }
            return posts.size();
        }

        @Override
        public Post getItem(int position) {
            // An out-of-range position, or one before any load, returns null. getView then leaves
            // the recycled row's content as it was and attaches a click that opens nothing.
            if (posts != null && position >= 0 && position < posts.size()) {
                return posts.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final Post item = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_post_hot, null);

                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);

                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);

                holder.typeView = (TextView) convertView.findViewById(R.id.type);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.lookView = (TextView) convertView.findViewById(R.id.look);

                holder.authImageView = (ImageView) convertView.findViewById(R.id.auth_type_image);

                holder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
                holder.pic1View = (ImageView) convertView.findViewById(R.id.pic1);
                holder.pic2View = (ImageView) convertView.findViewById(R.id.pic2);
                holder.pic3View = (ImageView) convertView.findViewById(R.id.pic3);
                
                holder.titleLayout = convertView.findViewById(R.id.title_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            if(item != null){
            	// Both colors are set in each branch because a recycled row may carry the other
            	// state.
            	if(ReadPostManager.getInstance().isRead(item)){
            		holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color_read));
                	holder.descView.setTextColor(getResources().getColor(R.color.post_brief_color_read));
            	}else{
            		holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color));
                	holder.descView.setTextColor(getResources().getColor(R.color.post_brief_color));
            	}
            	
            	holder.titleLayout.setVisibility(View.VISIBLE);
            	// The hottest flag is passed only when the post is not also marked best.
            	ForumPostListFragment.setTitleText(activity, holder.titleView,
            			item.title, false,
            			item.best == 1, item.recommend == 1, item.image == 1, item.hotest == 1 && item.best != 1, item.referenceResourceFlag == 1);
            	TopicSpans.appendTopics(activity, holder.titleView, item.topics);
            	if(item.user != null){
	            	UserBadgeRenderer.setNicknameStyled(activity, holder.nameView, holder.titleView, item.user, item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr), false, true, true, null);
                    ImageLoader.loadAvatar(activity, item.user.getAvatarUrl(), holder.iconView);
                    // The listener is replaced on every bind so that it opens the current author's
                    // home page.
                    holder.iconView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	StatisticsUtil.onEvent(activity, "m_user_icon_click", (Map) null);
                	    	Intent intent = new Intent(activity, UserHomePageActivity.class);
                	    	intent.putExtra("userId", item.user.getUserId());
                	    	startActivity(intent);
                        }
                    });
	            	if(!StringUtil.isBlank(item.user.authTypeImgUrl)){
	            		holder.authImageView.setVisibility(View.VISIBLE);
	                	ImageLoader.loadImage(activity, item.user.authTypeImgUrl, holder.authImageView);
	            	}else{
	            		holder.authImageView.setVisibility(View.GONE);
	            	}
            	}else{
            		// No author: the name, avatar, click and badge are cleared so a recycled row
            		// does not keep the previous author.
            		holder.nameView.setText("");
            		holder.iconView.setImageDrawable(null);
            		holder.iconView.setOnClickListener(null);
            		holder.authImageView.setVisibility(View.GONE);
            	}
            	
            	holder.timeView.setText(DateUtil.formatFriendlyTime(item.createTime));
            	// Plain text is set first and replaced by the emoticon-rendered text only when
            	// that result is non-empty.
            	holder.descView.setText(item.blankContent);
            	
            	SpannableString spannableString = EmoticonManager.getInstance().buildScaledEmoticonSpannable(activity, item.blankContent, item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr));
            	if(spannableString != null && spannableString.length() > 0) {
            		holder.descView.setText(spannableString);
            	}
            	
            	holder.likeView.setText(GameUtils.formatNumber(item.replyCounts, "%1$s"));
            	holder.lookView.setText(GameUtils.formatNumber(item.pvCounts, "%1$s"));
            	
            	if(item.imageList != null && item.imageList.size() > 0){
            		holder.picLayout.setVisibility(View.VISIBLE);
            		// Thumbnail size is computed once per holder. The row is measured at screen
            		// width, and three squares share the picture row's width minus two 8dp gaps.
            		// For example, 1080px at density 3 gives (1080 - 2*24)/3 = 344px each.
            		if(holder.imageSize <= 0){
	            		convertView.measure(View.MeasureSpec.makeMeasureSpec(DensityUtil.getScreenWidth(getActivity()), View.MeasureSpec.EXACTLY),
	                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
	            		int width = holder.picLayout.getMeasuredWidth();
	            		
	            		final int padding = DensityUtil.dip2px(getActivity(), 8);
	            		holder.imageSize = (width - padding * 2)/3;
	            		holder.pic1View.setLayoutParams(new LinearLayout.LayoutParams(holder.imageSize, holder.imageSize));
	            		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(holder.imageSize, holder.imageSize);
	            		// Only the second and third pictures get a left margin, so the gaps fall
	            		// between pictures; the two share one LayoutParams object.
	            		layoutParams.setMargins(padding, 0, 0, 0);
	            		holder.pic2View.setLayoutParams(layoutParams);
	            		holder.pic3View.setLayoutParams(layoutParams);
            		}
            		
            		// Starts with one picture shown and two hidden. The second and third are
            		// revealed only when those images exist and have a URL, and smallImageUrl is
            		// preferred over imageUrl.
            		holder.pic1View.setVisibility(View.VISIBLE);
	            	holder.pic2View.setVisibility(View.GONE);
	            	holder.pic3View.setVisibility(View.GONE);
            		if(!StringUtil.isBlank(item.imageList.get(0).smallImageUrl)){
		            	ImageLoader.loadPicture(activity, item.imageList.get(0).smallImageUrl, holder.pic1View, true);
		            }else if(!StringUtil.isBlank(item.imageList.get(0).imageUrl)){
		            	ImageLoader.loadPicture(activity, item.imageList.get(0).imageUrl, holder.pic1View, true);
		            }else{
		            	// With no URL the first picture is hidden, though the picture row stays
		            	// visible.
		            	holder.pic1View.setVisibility(View.GONE);
		            }
		            if(item.imageList.size() > 1){
		            	if(!StringUtil.isBlank(item.imageList.get(1).smallImageUrl)){
		                	holder.pic2View.setVisibility(View.VISIBLE);
		                	ImageLoader.loadPicture(activity, item.imageList.get(1).smallImageUrl, holder.pic2View, true);
		                }else if(!StringUtil.isBlank(item.imageList.get(1).imageUrl)){
		                	holder.pic2View.setVisibility(View.VISIBLE);
		                	ImageLoader.loadPicture(activity, item.imageList.get(1).imageUrl, holder.pic2View, true);
		                }
		            }
		            if(item.imageList.size() > 2){
		            	if(!StringUtil.isBlank(item.imageList.get(2).smallImageUrl)){
		                	holder.pic3View.setVisibility(View.VISIBLE);
		                	ImageLoader.loadPicture(activity, item.imageList.get(2).smallImageUrl, holder.pic3View, true);
		                }else if(!StringUtil.isBlank(item.imageList.get(2).imageUrl)){
		                	holder.pic3View.setVisibility(View.VISIBLE);
		                	ImageLoader.loadPicture(activity, item.imageList.get(2).imageUrl, holder.pic3View, true);
		                }
		            }
            	}else{
            		holder.picLayout.setVisibility(View.GONE);
            	}
            	
            	// typeId 1 picks one background and opens ForumActivity with the post type id, or
            	// -1 when there is none. Any other value opens VFansActivity with the group id.
            	if (item.tieba != null) {
                	if (item.tieba.typeId == 1) {
                		holder.typeView.setBackgroundResource(R.drawable.message_main_page_bt);
                	} else {
                		holder.typeView.setBackgroundResource(R.drawable.message_reply_bt);
                	}
                	// The label prefers the post type's name over the forum's name.
                	if (item.tieType != null && !StringUtil.isBlank(item.tieType.name)) {
                		holder.typeView.setText(item.tieType.name);
                	} else {
                		holder.typeView.setText(item.tieba.name);
                	}
                	holder.typeView.setOnClickListener(new View.OnClickListener() {

                		public void onClick(View v) {
                			Intent intent;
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
                	// Without tieba the row gets a fixed label, no background and no click, which
                	// clears whatever a recycled row had.
                	holder.typeView.setText("xx贴吧");
                	holder.typeView.setBackgroundResource(0);
                	holder.typeView.setOnClickListener(null);
                }
            }
            
            // Re-set on every bind so the listener captures this row's item.
            convertView.findViewById(R.id.post_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	if(item != null){
	                	// Switching to the read colors here gives instant feedback; openPost also
	                	// records the read state so later binds keep them.
	                	TextView titleText = (TextView) v.findViewById(R.id.title);
	            		if(titleText != null){
	            			titleText.setTextColor(getResources().getColor(R.color.post_title_color_read));
	            		}
	            		
	            		TextView desText = (TextView) v.findViewById(R.id.desc);
	            		if(titleText != null){
	            			desText.setTextColor(getResources().getColor(R.color.post_brief_color_read));
	            		}
                	}
                	
                	openPost(item);
                }
            });
            return convertView;
        }

        /**
         * Child views of one row, stored as the row's tag. imageSize 0 means the thumbnail size
         * has not been computed yet.
         */
        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView timeView;

            TextView titleView;
            TextView descView;

            TextView typeView;
            TextView likeView;
            TextView lookView;

            ImageView authImageView;
            LinearLayout picLayout;
            ImageView pic1View;
            ImageView pic2View;
            ImageView pic3View;
            
            View titleLayout;
            
            int imageSize = 0;
        }
    }


}
