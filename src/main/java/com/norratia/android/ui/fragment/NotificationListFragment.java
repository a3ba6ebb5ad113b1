/*
 * Shows the user's notifications as a paged list and opens the target of a tapped notification.
 * onCreateView calls loadData, which starts the first NotificationListTask and a ClearBadgesTask,
 * and then setUpList, which attaches the adapter, the end-of-list scroll loader, the row click
 * handler and pull-to-refresh. The list task shares the notifications list with the adapter and
 * reports back with the next-page cursor or a failure. The loading, endReached and nextPage fields
 * decide when another page may be requested. A tap marks the notification read through
 * MarkReadTask and fetches its detail through FollowListLoader, and onDetailLoaded then routes on
 * the action type to a fragment, an external activity or a web view.
 */
package com.norratia.android.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.feed.NotificationAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.ClearBadgesTask;
import com.norratia.android.ui.tasks.FollowListLoader;
import com.norratia.android.ui.tasks.MarkReadTask;
import com.norratia.android.ui.tasks.NotificationListTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import lib.ui.base.fragment.ContentFragment;
import app.media.activity.HostActivity;
import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for every task it starts, so badge clearing, read marking, detail loading,
 * list paging and refresh all report back into this one object.
 */
public final class NotificationListFragment extends ContentFragment
  implements ClearBadgesTask.ClearBadgesListener, FollowListLoader.FollowListLoadedListener, MarkReadTask.MarkReadListener, NotificationListTask.NotificationListListener, PullToRefreshGridView.PullToRefreshListener
{
  private PullToRefreshGridView listView;
  private NotificationAdapter adapter;
  /**
   * Shared with the adapter and handed to each NotificationListTask; onNotificationsLoaded adds no
   * rows itself and only tells the adapter to redraw.
   */
  private List<NotificationModel> notifications = new ArrayList<>();
  /**
   * True while a page request runs; it stops the scroll listener from starting a second one.
   */
  private boolean loading = false;
  /**
   * Set when no next page remains or a list load fails; loadData also checks it to decide whether
   * to add the loading footer.
   */
  private boolean endReached = false;
  /**
   * Cursor passed to the next NotificationListTask; null asks for the first page.
   */
  private String nextPage = null;
  private FrameLayout footerView;
  private TextView errorView;
  /**
   * Latest list task, kept so that loadData and onDestroyView can cancel it.
   */
  private NotificationListTask loadTask;

  /**
   * The loading footer is added unless paging has ended. The method then either starts the
   * first-page load or, when rows are already held from an earlier view, re-enables refresh and
   * redraws them.
   */
  private void loadData()
  {
    if (!this.endReached)
    {
      this.footerView = new FrameLayout(getHostActivity());
      this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      // 16 dp of top and bottom padding, converted to pixels for this device.
      this.footerView.setPadding(0, MediaUtils.dpToPx(16, getHostActivity()), 0, MediaUtils.dpToPx(16, getHostActivity()));
      UrlBuilder.showLoading(this.footerView);
      this.listView.addFooterView(this.footerView);
    }
    if (this.notifications.size() == 0)
    {
      // Refresh stays off until the first page answers in onNotificationsLoaded or onListFailure.
      this.listView.setRefreshable(false);
      this.loading = true;
      if (this.loadTask != null)
        this.loadTask.cancel(true);
      // A first load starts from the beginning, whatever cursor an earlier load left behind.
      this.nextPage = null;
      NotificationListTask listTask = new NotificationListTask(this.notifications, this, this.nextPage);
      this.loadTask = listTask;
      this.loadTask.execute(new Void[0]);
      // Badges are cleared each time the first page is requested, which includes every
      // pull-to-refresh.
      new ClearBadgesTask(this).execute(new Void[0]);
    }
    else
    {
      this.listView.setRefreshable(true);
      this.adapter.notifyDataSetChanged();
    }
  }

  private void setUpList()
  {
    // A new adapter over the same notifications list, so rows already loaded show again without a
    // reload.
    NotificationAdapter notificationAdapter = new NotificationAdapter(getHostActivity(), this.notifications);
    this.adapter = notificationAdapter;
    this.listView.setAdapter(this.adapter);
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        NotificationModel notification = (NotificationModel)parent.getAdapter().getItem(position);
        // Read marking needs only an id; the result comes back in onMarkedRead or
        // onMarkReadFailure.
        if ((notification != null) && (notification.id != null))
          new MarkReadTask(NotificationListFragment.this, notification).execute(new Void[0]);
        // Only a notification with an action type fetches a detail. The loading overlay on the
        // root view stays until onDetailLoaded or onDetailFailure hides it.
        if ((notification != null) && (notification.id != null) && (notification.action != null) && (notification.action.action_type != null))
        {
          ViewGroup root = (ViewGroup)NotificationListFragment.this.getView();
          UrlBuilder.showLoading(root);
          FollowListLoader loader = new FollowListLoader(NotificationListFragment.this, notification);
          loader.execute(new Void[0]);
        }
      }
    };
    this.listView.setOnItemClickListener(itemClickListener);
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
      @Override
      public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        // Load the next page once the end of the list becomes visible
        if ((!NotificationListFragment.this.loading) && (firstVisibleItem + visibleItemCount == totalItemCount) && (!NotificationListFragment.this.endReached))
        {
          // Setting loading first stops the repeated onScroll calls at the list end from starting
          // more tasks. Example: ten items that all fit on screen give 0 + 10 == 10, so a short
          // first page pages on at once.
          NotificationListFragment.this.loading = true;
          // The next task reads from nextPage and fills the same shared list.
          NotificationListTask listTask = new NotificationListTask(NotificationListFragment.this.notifications, NotificationListFragment.this, NotificationListFragment.this.nextPage);
          NotificationListFragment.this.loadTask = listTask;
          listTask.execute(new Void[0]);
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
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
    String title = MediaUtils.getStringResource("norratiaNotifications");
    UrlBuilder.setHeaderTitle(view, title);
    PullToRefreshGridView gridView = (PullToRefreshGridView)view.findViewById(MediaUtils.getResourceId("id", "list"));
    this.listView = gridView;
    // loadData runs before setUpList. On a first display it only starts tasks, and the adapter
    // that shows their rows is attached right after.
    loadData();
    setUpList();
    return view;
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Cancelling the task and clearing loading lets a rebuilt view resume paging from nextPage.
    if (this.loadTask != null)
      this.loadTask.cancel(true);
    this.loading = false;
  }

  @Override
  public final void onRefresh(PullToRefreshGridView view)
  {
    // The running task is not cancelled here. With the list cleared, loadData cancels it and
    // starts the first page again from a null cursor.
    this.listView.setRefreshable(false);
    this.notifications.clear();
    this.adapter.notifyDataSetChanged();
    this.endReached = false;
    this.listView.removeFooterView(this.footerView);
    this.listView.removeFooterView(this.errorView);
    // Here the new adapter and listeners are attached before loadData adds the footer and starts
    // the first-page load.
    setUpList();
    loadData();
  }

  @Override
  public final void onClearBadgesFailure(StatusModel status)
  {
    // A null status is appended as the text null; otherwise the status is logged as JSON. Nothing
    // on screen changes.
    Norratia.NorratiaLogger.log(new StringBuilder("onClearBadgesFailure(")
      .append(status != null ? (Object)new Gson().toJson(status) : (Object)status).append(")").toString());
  }

  @Override
  public final void onMarkReadFailure(StatusModel status)
  {
    Norratia.NorratiaLogger.warn("Error marking notification as read.");
    if (status != null)
      Norratia.NorratiaLogger.warn("  status: " + status.status_code + ", reason: " + status.status_reason);
  }

  @Override
  public final void onMarkedRead(MarkReadTask task)
  {
    // The model object is updated in place, so the adapter, which reads the same list, sees it as
    // read.
    task.getNotification().read = true;
    // The adapter exists only after setUpList has run, so this check comes before the row is
    // marked seen by id and redrawn.
    if (this.adapter != null)
    {
      String id = task.getNotification().id;
      this.adapter.markSeen(id);
      this.adapter.notifyDataSetChanged();
    }
  }

  @Override
  public final void onDetailFailure(StatusModel status)
  {
    Norratia.NorratiaLogger.log("Something went wrong when trying to fetch the notification detail.");
    if (status != null)
    {
      Norratia.NorratiaLogger.log("  code: " + status.status_code);
      Norratia.NorratiaLogger.log("  reason: " + status.status_reason);
    }
    ViewGroup root = (ViewGroup)getView();
    // Only the loading overlay from the tap is removed; nothing opens.
    UrlBuilder.hideLoading(root);
  }

  @Override
  public final void onDetailLoaded(FollowListLoader loader, NotificationDetailModel detail)
  {
    ViewGroup root = (ViewGroup)getView();
    UrlBuilder.hideLoading(root);
    HostActivity activity = getHostActivity();
    // The route follows the notification the loader was created for, not the detail's contents
    // alone.
    NotificationModel notification = loader.getNotification();
    if ((notification != null) && (notification.action != null) && (notification.action.action_type != null))
    {
      if ((notification.action.action_type == NotificationModel.Action.Type.VIDEO) && (detail.video_list != null) && (detail.video_list.video_list != null))
      {
        // The second argument is true only when the video list holds more than one video.
        boolean multiple = detail.video_list.video_list.size() > 1;
        UrlBuilder.showFragment(activity, new VideoDetailFragment(detail.video_list.video_list, multiple));
      }
      else if ((notification.action.action_type == NotificationModel.Action.Type.USER) && (detail.user_list != null) && (detail.user_list.user_list != null))
      {
        // Exactly one user opens that user's profile, and two or more open a FollowListFragment2
        // over the whole detail. An empty user list opens nothing.
        if (detail.user_list.user_list.size() == 1)
        {
          ContentFragment profileFragment = new ProfileVideosFragment(detail.user_list.user_list.get(0));
          UrlBuilder.showFragment(activity, profileFragment);
        }
        else if (detail.user_list.user_list.size() > 1)
        {
          // FollowListFragment2 takes the detail itself and reads its header text, first page of
          // users and next-page cursor.
          ContentFragment followListFragment = new FollowListFragment2(detail);
          UrlBuilder.showFragment(activity, followListFragment);
        }
      }
      else if (notification.action.action_type == NotificationModel.Action.Type.SDK_CREATE_PROFILE)
      {
        ContentFragment createProfileFragment = new CreateProfileFragment();
        UrlBuilder.showFragment(activity, createProfileFragment);
      }
      else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_BROWSER)
      {
        try
        {
          // An external viewer opens the action URL; if no activity can handle it, the failure is
          // logged and the tap ends there.
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(notification.action.url));
          activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          Norratia.NorratiaLogger.warn("Unable to find an activity to view " + notification.action.url + "!");
        }
      }
      else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_WEBVIEW)
      {
        ContentFragment webFragment = new InflatingFragment();
        Bundle arguments = new Bundle();
        String url = notification.action.url;
        arguments.putString("url", url);
        // The in-app web view gets the URL through its arguments under the key url.
        webFragment.setArguments(arguments);
        UrlBuilder.showFragment(activity, webFragment);
      }
      else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_PLAYSTORE)
      {
        String marketUrl = "market://details?id=" + notification.action.url;
        try
        {
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
          activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          Norratia.NorratiaLogger.warn("Unable to find an activity to view " + marketUrl + "!");
        }
      }
    }
  }

  @Override
  public final void onListFailure(StatusModel status)
  {
    Norratia.NorratiaLogger.log("There was a problem loading the notification list page.");
    if (status != null)
      Norratia.NorratiaLogger.log("  Status " + status.status_code + ": " + status.status_reason);
    // Marking the end stops scroll loads until a pull-to-refresh resets it, and refresh is
    // re-enabled so the user can retry.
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
    String text = MediaUtils.getStringResource("norratiaErrorRetrievingNotificationList");
    this.errorView.setText(text);
    this.errorView.setTextColor(Color.BLACK);
    this.listView.addFooterView(this.errorView);
  }

  @Override
  public final void onNotificationsLoaded(String next)
  {
    // This callback carries only the next cursor; the rows it shows are those now in the shared
    // notifications list.
    this.adapter.notifyDataSetChanged();
    this.loading = false;
    if (next == null)
    {
      this.endReached = true;
      this.listView.removeFooterView(this.footerView);
      // An empty list after the last page means there are no notifications at all. The error
      // footer then shows that message and replaces any earlier one.
      if (this.notifications.size() == 0)
      {
        this.listView.removeFooterView(this.errorView);
        HostActivity activity = getHostActivity();
        TextView textView = new TextView(activity);
        this.errorView = textView;
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        this.errorView.setLayoutParams(layoutParams);
        this.errorView.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
        this.errorView.setGravity(Gravity.CENTER);
        String text = MediaUtils.getStringResource("norratiaNoNotifications");
        this.errorView.setText(text);
        this.errorView.setTextColor(Color.BLACK);
        this.listView.addFooterView(this.errorView);
      }
    }
    // The scroll listener passes this cursor to the next task; a null value goes with endReached
    // being set above.
    this.nextPage = next;
    this.listView.setRefreshable(true);
  }
}
