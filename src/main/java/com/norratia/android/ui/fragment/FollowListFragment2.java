/*
 * Shows a paged list of users taken from a notification detail and follows the server's next-page
 * cursor as the user scrolls. onCreateView seeds the rows from the model's first page through
 * loadUsers, then setUpList attaches the adapter, the end-of-list scroll loader and
 * pull-to-refresh. Each page request is a FollowListLoader whose onDetailLoaded or onDetailFailure
 * callback appends rows or ends paging. The loading, endReached and nextPage fields are shared by
 * these paths and decide when another request may start. The model survives re-creation as JSON in
 * the saved state.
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
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.feed.FollowAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.FollowListLoader;
import com.norratia.android.ui.tasks.FollowTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import lib.ui.base.fragment.ContentFragment;
import app.media.activity.HostActivity;
import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for page loads, for follow results from the adapter's rows and
 * for pull-to-refresh, so every callback below changes the same list state.
 */
public final class FollowListFragment2 extends ContentFragment
  implements FollowListLoader.FollowListLoadedListener, FollowTask.FollowListener, PullToRefreshGridView.PullToRefreshListener
{
  private PullToRefreshGridView listView;
  private FollowAdapter adapter;
  private NotificationDetailModel model;
  /**
   * The adapter is built over this same list, so appending here and calling notifyDataSetChanged
   * is how new pages appear. It is not saved in the instance state, so after re-creation it starts
   * empty and is reseeded from the model's first page.
   */
  private List<UserModel> users = new ArrayList<>();
  /**
   * True while a page request runs; the scroll listener checks it so that repeated onScroll calls
   * at the list end start only one loader.
   */
  private boolean loading = false;
  /**
   * Set when the server reports no next page or a load fails, which stops scroll loads until a
   * refresh clears it.
   */
  private boolean endReached = false;
  /**
   * Cursor for the next page to request; null means no further page.
   */
  private String nextPage = null;
  private FrameLayout footerView;
  private TextView errorView;
  /**
   * Latest loader, kept so that a refresh, a new first load or onDestroyView can cancel it.
   */
  private FollowListLoader loadTask;

  /**
   * No-argument form for system re-creation; the model then comes from onCreate.
   */
  public FollowListFragment2()
  {
  }

  /**
   * The model must be set before onCreateView, which reads its header text, user list and next
   * page. When the system re-creates the fragment, onCreate brings it back from the saved state.
   */
  public FollowListFragment2(NotificationDetailModel model)
  {
    this.model = model;
  }

  /**
   * An empty list means first display or a refresh: the model's first page is copied in, and the
   * next page is requested at once when the model names one. A non-empty list means the view was
   * rebuilt over rows this instance already holds, so only the loading footer is restored and the
   * rows are redrawn.
   */
  private void loadUsers()
  {
    if (this.users.size() == 0)
    {
      this.users.addAll(this.model.user_list.user_list);
      if (this.model.next_page != null)
      {
        HostActivity activity = getHostActivity();
        this.footerView = new FrameLayout(activity);
        this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.footerView.setPadding(0, MediaUtils.getDimenResource("norratiaFollowListPadding"), 0, MediaUtils.getDimenResource("norratiaFollowListPadding"));
        UrlBuilder.showLoading(this.footerView);
        this.listView.addFooterView(this.footerView);
        // Refresh stays off until this load answers, so a pull cannot clear the list under a
        // running request.
        this.listView.setRefreshable(false);
        this.loading = true;
        // The earlier loader is cancelled before its reference is replaced, since only the latest
        // one can be cancelled later.
        if (this.loadTask != null)
          this.loadTask.cancel(true);
        this.nextPage = this.model.next_page;
        String id = this.model.id;
        FollowListLoader loader = new FollowListLoader(this, id, this.nextPage);
        this.loadTask = loader;
        this.loadTask.execute(new Void[0]);
      }
      else
      {
        // With a single page there is nothing to fetch, so paging ends and no loading footer is
        // added.
        this.endReached = true;
        this.listView.setRefreshable(true);
      }
    }
    else
    {
      // nextPage still holds the cursor reached before the view was destroyed; the footer returns
      // only when more pages may follow.
      if (this.nextPage != null)
      {
        HostActivity activity = getHostActivity();
        this.footerView = new FrameLayout(activity);
        this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.footerView.setPadding(0, MediaUtils.getDimenResource("norratiaFollowListPadding"), 0, MediaUtils.getDimenResource("norratiaFollowListPadding"));
        UrlBuilder.showLoading(this.footerView);
        this.listView.addFooterView(this.footerView);
      }
      this.listView.setRefreshable(true);
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * A new adapter over the shared users list is wired to row follow callbacks, end-of-list paging
   * and pull-to-refresh; both onCreateView and onRefresh call this after loadUsers.
   */
  private void setUpList()
  {
    FollowAdapter followAdapter = new FollowAdapter(getHostActivity(), this.users);
    this.adapter = followAdapter;
    this.adapter.setFollowListener(this);
    this.listView.setAdapter(this.adapter);
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
      @Override
      public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        // Load the next page once the end of the list becomes visible
        if ((!FollowListFragment2.this.loading) && (firstVisibleItem + visibleItemCount == totalItemCount) && (!FollowListFragment2.this.endReached))
        {
          // Example: with 20 items in total, the load starts once firstVisibleItem 12 and
          // visibleItemCount 8 add up to 20; setting loading first keeps later onScroll calls from
          // starting another.
          FollowListFragment2.this.loading = true;
          String id = FollowListFragment2.this.model.id;
          FollowListLoader loader = new FollowListLoader(FollowListFragment2.this, id, FollowListFragment2.this.nextPage);
          FollowListFragment2.this.loadTask = loader;
          loader.execute(new Void[0]);
        }
      }

      @Override
      public final void onScrollStateChanged(AbsListView view, int scrollState)
      {
      }
    };
    this.listView.setOnScrollListener(scrollListener);
    this.listView.setPullToRefreshListener(this);
    this.listView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // onCreateView reads the model, so it must be restored here from the JSON that
    // onSaveInstanceState wrote under the key model.
    if (savedInstanceState != null)
      this.model = new com.google.gson.Gson().fromJson(savedInstanceState.getString("model"), NotificationDetailModel.class);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only the model is saved, not the pages loaded since, so a restored fragment shows the first
    // page again and pages on from the model's next_page.
    outState.putString("model", new com.google.gson.Gson().toJson(this.model));
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
    String title = this.model.header_text;
    UrlBuilder.setHeaderTitle(view, title);
    PullToRefreshGridView gridView = (PullToRefreshGridView)view.findViewById(MediaUtils.getResourceId("id", "list"));
    this.listView = gridView;
    // The rows are placed in the list before the adapter and scroll listener are attached.
    loadUsers();
    setUpList();
    return view;
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Cancelling the loader and clearing loading lets a rebuilt view start paging again from
    // nextPage.
    if (this.loadTask != null)
      this.loadTask.cancel(true);
    this.loading = false;
  }

  @Override
  public final void onDetailFailure(StatusModel status)
  {
    Norratia.NorratiaLogger.log("There was a problem loading the follow list page.");
    if (status != null)
      Norratia.NorratiaLogger.log("  Status " + status.status_code + ": " + status.status_reason);
    this.endReached = true;
    // Both footers are removed before the error footer is added, so repeated failures leave one
    // error message.
    this.listView.removeFooterView(this.footerView);
    this.listView.removeFooterView(this.errorView);
    this.listView.setRefreshable(true);
    HostActivity activity = getHostActivity();
    TextView textView = new TextView(activity);
    this.errorView = textView;
    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    this.errorView.setLayoutParams(layoutParams);
    this.errorView.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
    this.errorView.setGravity(Gravity.CENTER);
    String text = MediaUtils.getStringResource("norratiaErrorRetrievingUserList");
    this.errorView.setText(text);
    this.errorView.setTextColor(Color.BLACK);
    this.listView.addFooterView(this.errorView);
  }

  @Override
  public final void onDetailLoaded(FollowListLoader loader, NotificationDetailModel detail)
  {
    this.users.addAll(detail.user_list.user_list);
    this.adapter.notifyDataSetChanged();
    this.loading = false;
    // No next page means the list is complete, so the loading footer is removed.
    if (detail.next_page == null)
    {
      this.endReached = true;
      this.listView.removeFooterView(this.footerView);
    }
    this.nextPage = detail.next_page;
    this.listView.setRefreshable(true);
  }

  @Override
  public final void onFollowUnfollowFailure(FollowTask task, StatusModel status)
  {
    String title;
    // The title depends on whether the failed task was a follow or an unfollow; the message is the
    // same for both.
    if (task.getAction() == FollowTask.FollowAction.FOLLOW)
      title = MediaUtils.getStringResource("norratiaErrorFollow");
    else
      title = MediaUtils.getStringResource("norratiaErrorUnfollow");
    MessageDialog dialog = new MessageDialog();
    MessageDialog titledDialog = dialog.setTitle(title);
    String message = MediaUtils.getStringResource("norratiaCheckInternetConnection");
    MessageDialog messageDialog = titledDialog.setMessage(message);
    messageDialog.show(getHostActivity().getSupportFragmentManager(), null);
  }

  @Override
  public final void onFollowUnfollowSuccess(FollowTask task)
  {
    UserModel user = task.getUser();
    if (user != null)
    {
      switch (task.getAction())
      {
      case FOLLOW:
        // The count changes only when the flag differs, so a repeated success for the same action
        // leaves followers_count alone. Example: 41 followers while not following becomes 42 while
        // following.
        if (!user.is_user_following)
        {
          user.followers_count = (1 + user.followers_count);
          user.is_user_following = true;
        }
        break;
      case UNFOLLOW:
        if (user.is_user_following)
        {
          user.followers_count = (-1 + user.followers_count);
          user.is_user_following = false;
        }
        break;
      default:
        break;
      }
      // Rebind the visible rows that show this user
      int first = this.listView.getFirstVisiblePosition();
      int last = this.listView.getLastVisiblePosition();
      for (int k = first; k <= last; k++)
      {
        Object item = this.listView.getItemAtPosition(k);
        // Identity comparison finds each visible row bound to this user object. Example: with
        // first at 5 and a match at 7, child index 2 is that row's view, and it is passed back to
        // getView as the convert view so that only this row is redrawn.
        if (user == item)
        {
          View child = this.listView.getChildAt(k - first);
          this.listView.getAdapter().getView(k, child, this.listView);
        }
      }
    }
  }

  @Override
  public final void onRefresh(PullToRefreshGridView view)
  {
    // Refresh stays off until the reload settles; loadUsers or the loader callbacks turn it back
    // on.
    this.listView.setRefreshable(false);
    if (this.loadTask != null)
      this.loadTask.cancel(true);
    this.loading = false;
    // With users cleared, loadUsers takes its first-display path and copies the model's first page
    // again.
    this.users.clear();
    this.adapter.notifyDataSetChanged();
    this.endReached = false;
    this.listView.removeFooterView(this.footerView);
    this.listView.removeFooterView(this.errorView);
    // The rows are seeded before the new scroll listener is set, so it starts no load over an
    // empty list.
    loadUsers();
    setUpList();
  }
}
