/*
 * Shows a paged list of the posts a given user has favorited and, when that user is the logged-in
 * one, lets them pick rows and remove them from favorites. onActivityCreated wires the views and
 * starts the first loadPosts call. Each successful response increments page and appends to posts,
 * which PostAdapter reads directly, and onLoadMore asks for the next page while hasMore holds.
 * onClick switches deleteMode on and off, row delete icons add or remove indices in
 * selectedPositions, and deleteSelected sends one removal request per selected index. The fragment
 * and its adapter share posts, selectedPositions and deleteMode, so any change to them is followed
 * by notifyDataSetChanged.
 */
package com.duowan.groundhog.mctools.activity.myfavorite;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.community.ForumActivity;
import com.duowan.groundhog.mctools.activity.community.TopicDetailActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment that lists favorited posts with paging through LoadMoreListview and a multi-select
 * delete mode driven by its own button clicks.
 */
public class MyFavoritePostFragment extends BaseLoadingFragment implements View.OnClickListener, LoadMoreListview.OnLoadMoreListener {
    private LoadMoreListview listView;
    private PostAdapter adapter;
    private boolean hasMore;
    private MyFavoriteActivity activity;
    private View actionLayout;
    /**
     * Backing list for PostAdapter; it is cleared when page 1 arrives and appended to on later
     * pages.
     */
    private List<Post> posts = new ArrayList<Post>();
    private TextView descText;
    private Button actionGoButton;
    private Button actionButton;
    private Button delButton;
    private boolean deleteMode;
    /**
     * Indices into posts for rows whose delete icon is currently selected, not post ids.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private LinearLayout connectLayout;
    /**
     * Becomes true once onActivityCreated has started the first load and false only after a
     * successful response, so onResume refreshes only after a load has completed; a failure leaves
     * it unchanged.
     */
    private boolean isLoading;
    /**
     * Next page number to request, starting at 1; each successful response increments it.
     */
    private int page = 1;
    private long userId;
    private boolean isMe;

    public MyFavoritePostFragment() {

    }

    /**
     * isMe is fixed here by comparing the given id with the logged-in user's id, and it controls
     * whether the delete controls are shown.
     */
    public MyFavoritePostFragment(long userId) {
        this.userId = userId;
        isMe = this.userId == MyApplication.getInstance().getLoginUserId();
    }

    /**
     * The no-argument constructor leaves userId and isMe at their defaults, so both are saved here
     * and read back in onActivityCreated after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putLong("userId", userId);
            outState.putBoolean("me", isMe);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fav_post, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the values stored by onSaveInstanceState, overriding whatever the constructor
        // set.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            isMe = savedInstanceState.getBoolean("me");
        }
        // Starts from an empty first page each time the activity is created, so a re-created view
        // does not show stale rows.
        page = 1;
        posts.clear();
        activity = (MyFavoriteActivity) getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new PostAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions that fall outside posts, so only real post rows open the
                // detail screen.
                if (position >= 0 && position < posts.size()) {
                    Post post = posts.get(position);
                    if (post != null) {
                        StatisticsUtil.onEvent(getActivity(), "m_all_view_post", (Map) null);
                        Intent intent = new Intent(activity, TopicDetailActivity.class);
                        // The post id is passed as a String, and forumId is added only when the
                        // post carries forum data.
                        intent.putExtra("postId", String.valueOf(post.id));
                        if (post.tieba != null) {
                            intent.putExtra("forumId", post.tieba.id);
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        descText = (TextView) getView().findViewById(R.id.connnet_desc);
        actionLayout = getView().findViewById(R.id.action_layout);
        delButton = (Button) getView().findViewById(R.id.del_bt);
        // The delete button and action bar are hidden by default and shown only for the owner's
        // own favorites.
        delButton.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        if (isMe) {
            delButton.setVisibility(View.VISIBLE);
            delButton.setOnClickListener(this);
            actionLayout.setVisibility(View.VISIBLE);
        }
        actionButton = (Button) getView().findViewById(R.id.action);
        actionGoButton = (Button) getView().findViewById(R.id.action_go);

        // All three buttons get this fragment as listener whatever isMe is, and their clicks are
        // dispatched in onClick.
        delButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        actionGoButton.setOnClickListener(this);
        // The retry button checks connectivity again and only shows the spinner and reloads when a
        // network is available.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                } else {
                    showLoading();
                    loadPosts();
                }
            }
        });
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadPosts();
        } else {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (null != descText) {
                descText.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        }
        // Set right after the first load is started so the onResume that follows does not fire a
        // second request.
        isLoading = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes from page 1 when coming back to the fragment, but only after a previous load
        // has finished and a network exists.
        if (!isLoading && NetToolUtil.isNetworkAvailable(activity)) {
            page = 1;
            loadPosts();
        }
    }

    public void loadPosts() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            // isCanceled returns true once the fragment is detached, and onApiSuccess checks
            // isAdded again before touching any views.
            ApiClient.getInstance().getFavoritePosts(userId, page, new ApiCallback2<PostList>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(PostList postList) {
                    if (isAdded()) {
                        isLoading = false;
                        hideLoading();
                        listView.finishLoading();
                        // A page with 20 or more items is taken to mean more may follow: 20 items
                        // sets hasMore true, while 7 items or a null list sets it false and stops
                        // onLoadMore.
                        if (postList.items != null && postList.items.size() >= 20) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        // page is incremented before this check, so page == 2 means the response
                        // was for page 1; clearing here makes a refresh replace the list instead
                        // of appending to it.
                        page++;
                        if (page == 2) {
                            posts.clear();
                            // An empty first page shows the owner- or visitor-specific empty
                            // message, hides the retry button and returns before the list is
                            // shown.
                            if (postList.items == null || postList.items.size() <= 0) {
                                actionLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                                if (isMe) {
                                    descText.setText(getResources().getString(R.string.my_fav_no_post));
                                } else {
                                    descText.setText(getResources().getString(R.string.other_fav_no_post));
                                }
                                return;
                            }
                        }
                        // Later pages, or a non-empty first page, are appended and the list and
                        // (for the owner) the action bar become visible.
                        if (postList.items != null) {
                            posts.addAll(postList.items);
                        }
                        listView.setVisibility(View.VISIBLE);
                        connectLayout.setVisibility(View.GONE);
                        if (isMe) {
                            actionLayout.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onApiFailure(int errCode, String msg) {
                    // Wrapped in try because the fragment's views may no longer be usable when the
                    // failure arrives; the posts shown and page are left unchanged.
                    try {
                        hideLoading();
                        listView.finishLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Offline: stops the list's load-more state and tells the user to connect.
            listView.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadMore() {
        // Requests the next page only when online and the last page was full; otherwise it ends
        // the load-more state and shows a toast.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                loadPosts();
            } else {
                listView.finishLoading();
                ToastUtil.showToast(activity, getResources().getString(R.string.contribute_no_more_data));
            }
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onClick(View v) {
        // del_bt enters delete mode, action leaves it and drops the selection, and action_go
        // leaves it and deletes what was selected.
        switch (v.getId()) {
            case R.id.del_bt:
                delButton.setVisibility(View.GONE);
                deleteMode = true;
                break;
            case R.id.action:
                deleteMode = false;
                selectedPositions.clear();
                delButton.setVisibility(View.VISIBLE);
                break;
            case R.id.action_go:
                deleteMode = false;
                delButton.setVisibility(View.VISIBLE);
                deleteSelected();
                break;
        }
        // Rebinding every row shows or hides the per-row delete icons to match the new deleteMode.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends one removal request for each selected index, reading the post at that index in posts
     * when the loop runs.
     */
    private void deleteSelected() {
        for (Integer index : selectedPositions) {
            final Post post = posts.get(index);
            if (post != null) {
                ApiClient.getInstance().removeFavoritePost(post.id, new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        // On success the post is found again by id rather than by index, because
                        // earlier removals may already have shifted the list.
                        if (isAdded()) {
                            Post p = null;
                            for (Post listedPost : posts) {
                                if (listedPost.id == post.id) {
                                    p = listedPost;
                                    break;
                                }
                            }
                            if (p != null) {
                                posts.remove(p);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(int errCode, String msg) {
                        if (isAdded()) {
                            ToastUtil.showToast(activity, msg);
                        }
                    }
                });
            }
        }
        // The selection is cleared as soon as the requests are sent, before any response has
        // arrived.
        selectedPositions.clear();
    }

    /**
     * Renders posts from the enclosing fragment and reads its deleteMode and selectedPositions for
     * each row.
     */
    class PostAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever posts shrinks or is reloaded.
            return position;
        }

        @Override
        public int getCount() {
            if (posts == null)
                return 0;
            return posts.size();
        }

        @Override
        public Post getItem(int position) {
            if (posts == null)
                return null;
            return posts.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row and caches its child views in a ViewHolder on first use; recycled
            // rows reuse the cached holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_my_favorite_post, null);
                holder = new ViewHolder();
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.contentText = (TextView) convertView.findViewById(R.id.desc);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.replyText = (TextView) convertView.findViewById(R.id.like);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind because recycled rows may still carry the visibility from their
            // previous post.
            if (deleteMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // Any exception while binding is only logged, which can leave a row partly filled with
            // the previous post's values.
            try {
                final Post item = getItem(position);
                if (item != null) {
                    holder.timeText.setText(DateUtil.formatFriendlyTime(item.createTime));
                    holder.titleText.setText(item.title);
                    holder.contentText.setText(item.blankContent);

                    // Builds emoticon spans from the content, passing true when the author has a
                    // non-empty permItemCodeStr; the plain text set above stays if the result is
                    // null or empty.
                    SpannableString spannableString = EmoticonManager.getInstance().buildScaledEmoticonSpannable(activity, item.blankContent, item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr));
                    if (spannableString != null && spannableString.length() > 0)
                        holder.contentText.setText(spannableString);
                    if (item.tieba != null) {
                        // Shows the post type name when it is non-blank, otherwise the forum name.
                        holder.typeText.setText(item.tieType != null && !StringUtil.isBlank(item.tieType.name) ? item.tieType.name : item.tieba.name);
                        holder.typeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ForumActivity.class);
                                intent.putExtra("forum", item.tieba);
                                // Sends -1 as postType when the post has no type.
                                intent.putExtra("postType", item.tieType == null ? -1 : item.tieType.id);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Without forum data a fixed label is shown and the listener is cleared so
                        // a recycled row does not open the previous post's forum.
                        holder.typeText.setText("xx\u8d34\u5427");
                        holder.typeText.setOnClickListener(null);
                    }
                    holder.replyText.setText(String.valueOf(item.replyCounts));
                    // The icon shows whether this position is in the current selection.
                    if (selectedPositions.contains(position)) {
                        holder.deleteButton.setImageResource(R.drawable.close_select);
                    } else {
                        holder.deleteButton.setImageResource(R.drawable.close_normal);
                    }
                    // Toggles this position in selectedPositions and swaps the icon in place,
                    // without a full adapter refresh.
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // boxed so that remove() removes the value, not the element at that index
                            Integer index = position;
                            ImageView imageView = (ImageView) v;
                            if (selectedPositions.contains(index)) {
                                selectedPositions.remove(index);
                                imageView.setImageResource(R.drawable.close_normal);
                            } else {
                                selectedPositions.add(index);
                                imageView.setImageResource(R.drawable.close_select);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }


        class ViewHolder {
            TextView timeText;
            TextView contentText;
            TextView titleText;
            TextView typeText;
            TextView replyText;
            ImageView deleteButton;
        }
    }
}
