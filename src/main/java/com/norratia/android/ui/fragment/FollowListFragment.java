/*
 * Fills a PullToRefreshGridView with users fetched one page at a time. refreshListState starts the
 * first page when the list is empty, and the scroll listener from setupList fetches later pages
 * once the last row is on screen. Each UserListTask reports to onLoadSuccess or onLoadFailure,
 * which update the loading and end flags and manage the footer views. Follow and unfollow results
 * change the shared user objects and redraw their rows, and pulling down clears everything and
 * starts over. The loading flag stops the scroll listener from starting a page while one is
 * pending.
 */
package com.norratia.android.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.feed.FollowAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.UserListTask;
import com.norratia.android.ui.tasks.FollowTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of a user's followers or followed users. The adapter and each UserListTask are handed
 * the same users list. nextCursor names the next page, and reachedEnd stops further loads.
 */
public final class FollowListFragment extends ContentFragment implements UserListTask.UserListListener, FollowTask.FollowListener, PullToRefreshGridView.PullToRefreshListener {
   private UserListTask.UserListType listType;
   private UserModel user;
   private FollowAdapter adapter;
   /**
    * Latest page request. A new first-page load cancels it, and so does onDestroyView.
    */
   private UserListTask followTask;
   private List<UserModel> users = new ArrayList<>();
   private PullToRefreshGridView listView;
   /**
    * loading is true while a page request is pending. reachedEnd turns true when the last page
    * arrives or a load fails, and only onRefresh sets it back to false.
    */
   private boolean loading = false;
   private boolean reachedEnd = false;
   private FrameLayout footerView;
   private TextView errorView;
   /**
    * null asks for the first page; otherwise it holds the cursor returned by the last successful
    * load.
    */
   private String nextCursor = null;
   
   /**
    * The system re-creates fragments through this constructor. user and listType are then brought
    * back by onCreate from what onSaveInstanceState kept.
    */
   public FollowListFragment() {}
   
   /**
    * Used when the screen is opened in code; a null user leads to a null user id in each request.
    */
   public FollowListFragment(UserModel user, UserListTask.UserListType type) {
      this.user = user;
      listType = type;
   }
   
   /**
    * A new adapter is built on each call over the same users list that the tasks fill, so
    * notifyDataSetChanged is enough to show loaded rows.
    */
   private void setupList() {
      adapter = new FollowAdapter(getHostActivity(), users);
      adapter.setFollowListener(this);
      listView.setAdapter(adapter);
      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // load the next page once the end of the list is visible
            if (!loading && firstVisibleItem + visibleItemCount == totalItemCount && !reachedEnd) {
               loading = true;
               String userId = user != null ? user.id : null;
               followTask = new UserListTask(users, FollowListFragment.this, listType, userId);
               followTask.execute(new String[]{nextCursor});
            }
         }
         
         @Override
         public final void onScrollStateChanged(AbsListView view, int scrollState) {
         }
      });
      listView.setPullToRefreshListener(this);
      // Pull-to-refresh is left as refreshListState set it: off until the first page has answered.
      listView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));
   }
   
   /**
    * With an empty list this shows a spinner footer, blocks pull-to-refresh, cancels any earlier
    * request and asks for the first page with a null cursor. Otherwise it keeps a spinner footer
    * only while a next page exists and allows pull-to-refresh.
    */
   private void refreshListState() {
      if (users.size() == 0) {
         footerView = new FrameLayout(getHostActivity());
         footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
         footerView.setPadding(0, MediaUtils.getDimenResource("norratiaFollowListPadding"), 0, MediaUtils.getDimenResource("norratiaFollowListPadding"));
         UrlBuilder.showLoading(footerView);
         listView.addFooterView(footerView);
         listView.setRefreshable(false);
         
         loading = true;
         if (followTask != null) {
            followTask.cancel(true);
         }
         
         nextCursor = null;
         String userId = user != null ? user.id : null;
         followTask = new UserListTask(users, this, listType, userId);
         followTask.execute(new String[]{nextCursor});
      } else {
         if (nextCursor != null) {
            footerView = new FrameLayout(getHostActivity());
            footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            footerView.setPadding(0, MediaUtils.getDimenResource("norratiaFollowListPadding"), 0, MediaUtils.getDimenResource("norratiaFollowListPadding"));
            UrlBuilder.showLoading(footerView);
            listView.addFooterView(footerView);
         }
         listView.setRefreshable(true);
         adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * On re-creation the type and user come back from the keys written in onSaveInstanceState; the
    * user travels as Gson JSON because it is stored as a string.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         listType = (UserListTask.UserListType) savedInstanceState.getSerializable("listType");
         user = new com.google.gson.Gson().fromJson(savedInstanceState.getString("user"), UserModel.class);
      }
   }
   
   @Override
   public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putSerializable("listType", listType);
      outState.putString("user", new com.google.gson.Gson().toJson(user));
   }
   
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
      String headerTitle = "";
      switch (listType) {
         case FOLLOWERS:
            // The quantity string is fetched for 1000, which selects the plural form of the
            // followers title.
            headerTitle = MediaUtils.getQuantityString("norratiaFollowersSansCount", 1000, 1000L);
            break;
         case FOLLOWING:
            headerTitle = MediaUtils.getStringResource("norratiaFollowing");
            break;
      }
      if (user != null) {
         if (user.username != null && !user.username.isEmpty()) {
            headerTitle = headerTitle + " - " + user.username;
         }
      }
      if (headerTitle != null && !headerTitle.isEmpty()) {
         UrlBuilder.setHeaderTitle(v, headerTitle);
      }
      listView = (PullToRefreshGridView) v.findViewById(MediaUtils.getResourceId("id", "list"));
      // refreshListState runs before setupList. On a first view the list is empty, so its
      // empty-list branch does not touch the adapter that setupList creates.
      refreshListState();
      setupList();
      return v;
   }
   
   /**
    * A failed page ends paging: reachedEnd blocks further scroll loads, and the spinner and any
    * earlier error footer are removed so only the new error text remains. Pull-to-refresh is
    * turned on so the user can try again.
    */
   @Override
   public final void onLoadFailure(StatusModel status) {
      Norratia.KCNorratiaLogger.log("There was a problem loading the follow list page.");
      if (status != null) {
         Norratia.KCNorratiaLogger.log("  Status " + status.status_code + ": " + status.status_reason);
      }
      reachedEnd = true;
      listView.removeFooterView(footerView);
      listView.removeFooterView(errorView);
      listView.setRefreshable(true);
      errorView = new TextView(getHostActivity());
      errorView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      int padding = MediaUtils.getDimenResource("norratiaWatchPadding");
      errorView.setPadding(padding, padding, padding, padding);
      errorView.setGravity(Gravity.CENTER);
      errorView.setText(MediaUtils.getStringResource("norratiaErrorRetrievingUserList"));
      errorView.setTextColor(Color.BLACK);
      listView.addFooterView(errorView);
   }
   
   /**
    * The task has already added rows to the shared list. Paging ends when the list holds at least
    * count users or no cursor came back; for example, 40 users with count 40 ends it even if a
    * cursor came back.
    */
   @Override
   public final void onLoadSuccess(String cursor, int count) {
      adapter.notifyDataSetChanged();
      loading = false;
      nextCursor = cursor;
      if (users.size() >= count || cursor == null) {
         reachedEnd = true;
         listView.removeFooterView(footerView);
         nextCursor = null;
      }
      listView.setRefreshable(true);
   }
   
   /**
    * loading is reset so the scroll listener of the next view can request pages again.
    */
   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      if (followTask != null) {
         followTask.cancel(true);
      }
      loading = false;
   }
   
   /**
    * The title depends on whether the failed task was following or unfollowing.
    */
   @Override
   public final void onFollowUnfollowFailure(FollowTask task, StatusModel status) {
      String msg = task.getAction() == FollowTask.FollowAction.FOLLOW ? MediaUtils.getStringResource("norratiaErrorFollow")
         : MediaUtils.getStringResource("norratiaErrorUnfollow");
      MessageDialog dialog = new MessageDialog()
         .setTitle(msg)
         .setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection"));
      dialog.show(getHostActivity().getSupportFragmentManager(), null);
   }
   
   @Override
   public final void onFollowUnfollowSuccess(FollowTask task) {
      // The checks on is_user_following keep a repeated result from changing followers_count
      // twice.
      UserModel user = task.getUser();
      if (user != null) {
         switch (task.getAction()) {
            case FOLLOW:
               if (!user.is_user_following) {
                  user.followers_count++;
                  user.is_user_following = true;
               }
               break;
            case UNFOLLOW:
               if (user.is_user_following) {
                  user.followers_count--;
                  user.is_user_following = false;
               }
               break;
         }
         // Only visible rows are redrawn. The row holding this same object, compared by identity,
         // is rebound in place by passing its current child, found at position minus the first
         // visible one, to getView.
         int firstVisible = listView.getFirstVisiblePosition();
         int lastVisible = listView.getLastVisiblePosition();
         for (int position = firstVisible; position <= lastVisible; position++) {
            if (user == listView.getItemAtPosition(position)) {
               View view = listView.getChildAt(position - firstVisible);
               listView.getAdapter()
                  .getView(position, view, listView);
            }
         }
      }
   }
   
   /**
    * Pull-to-refresh is blocked while reloading. Clearing the shared list and resetting reachedEnd
    * and the footers makes refreshListState take its empty-list branch and fetch the first page
    * with a fresh adapter.
    */
   @Override
   public final void onRefresh(PullToRefreshGridView view) {
      listView.setRefreshable(false);
      users.clear();
      adapter.notifyDataSetChanged();
      reachedEnd = false;
      listView.removeFooterView(footerView);
      listView.removeFooterView(errorView);
      
      setupList();
      refreshListState();
   }
}
