/*
 * Shows a paginated grid of profile videos, either the signed-in account's own or another user's,
 * with a header that changes by state: a sign-in prompt when logged out, profile details
 * otherwise, or an error text. onCreateView and reload both run loadFeed, setUpList, bindButtons
 * and updateProfileHeader in that order, so headers and footers are added before the adapter is
 * attached. The videos list is handed both to VideoAdapter and to each VideoFeedTask. Task
 * callbacks then update the cursor, the loading and exhausted flags, the count text and the
 * footers. Pull-to-refresh clears everything and rebuilds through reload.
 */
package com.norratia.android.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.tasks.DeleteVideoTask;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.tasks.VideoVisibilityTask;
import com.norratia.android.ui.tasks.ProfileFeedTask;
import com.norratia.android.ui.feed.VideoAdapter;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.ProfileInfoHeader;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.media.util.MediaUtils;
import lib.ui.base.fragment.ContentFragment;
import app.media.activity.HostActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for profile, feed, delete and visibility tasks, for auth
 * changes and for pull-to-refresh, so all of their results come back through the callbacks below.
 */
public final class ProfileVideosFragment extends ContentFragment implements AuthListener,
		DeleteVideoTask.VideoActionListener, ProfileFeedTask.ProfileFeedListener, VideoFeedTask.FeedListener,
		VideoVisibilityTask.VisibilityListener, PullToRefreshGridView.PullToRefreshListener {
	/**
	 * Package-visible because the anonymous scroll and click listeners in setUpList read these
	 * fields and the flags below.
	 */
	PullToRefreshGridView videoList;
	/**
	 * The same list object is passed to the adapter and to every VideoFeedTask, so it must be
	 * cleared in place, as reload and onAuthChange do, and never replaced.
	 */
	List<VideoModel> videos;
	VideoAdapter videoAdapter;

	private View signInHeader;
	private ProfileInfoHeader profileHeader;
	private FrameLayout loadingFooter;
	private TextView errorHeader;
	private TextView errorFooter;
	private TextView emptyFooter;

	private ProfileFeedTask profileTask;
	private VideoFeedTask feedTask;
	/**
	 * Set while a page request is running, so onScroll does not start a second one; cleared in
	 * onFeedSuccess and onPause.
	 */
	boolean loading;
	/**
	 * Once true, scrolling to the end requests nothing more; only reload sets it back to false.
	 */
	boolean feedExhausted;
	/**
	 * Page token for the next request. Null starts from the first page, and loadFeed only adds a
	 * loading footer to retained data when this is non-null.
	 */
	String cursor;

	// If null, we are viewing "my videos"
	private UserModel user;
	/**
	 * Total count reported by the server in onFeedSuccess, not the size of the videos list.
	 */
	private int videosCount;
	/**
	 * Saved in onPause and applied at the end of loadFeed; reset to 0 whenever a fresh first page
	 * is requested.
	 */
	private int scrollPosition;

	/**
	 * With no user given, the fragment shows the current account's videos.
	 */
	public ProfileVideosFragment() {
		videos = new ArrayList<VideoModel>();
		loading = false;
		feedExhausted = false;
		cursor = null;
		user = null;
		videosCount = 0;
		scrollPosition = 0;
	}

	public ProfileVideosFragment(UserModel user) {
		videos = new ArrayList<VideoModel>();
		loading = false;
		feedExhausted = false;
		cursor = null;
		this.user = user;
		videosCount = 0;
		scrollPosition = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				MediaUtils.getResourceId("layout", "z_norratia_fragment_video_list"),
				container, false);
		if (user != null) {
			UrlBuilder.setHeaderTitle(view, user.username);
		} else {
			UrlBuilder.hideHeader(view);
		}
		// The list must be found here because loadFeed, which runs next, adds its header and
		// footer views to it.
		videoList = (PullToRefreshGridView) view.findViewById(MediaUtils.getResourceId("id", "list"));

		signInHeader = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_header_signin"),
				null, false);
		profileHeader = (ProfileInfoHeader) inflater.inflate(
				MediaUtils.getResourceId("layout", "z_norratia_header_profile_details"), null, false);

		// loadFeed runs before setUpList, so headers and footers are already on the list when the
		// adapter is attached.
		loadFeed();
		setUpList();
		bindButtons();
		updateProfileHeader();

		return view;
	}

	private void bindButtons() {
		// Captured for the click listeners, which need the host activity to navigate.
		ProfileVideosFragment fragment = this;

		Button createProfile = (Button) signInHeader.findViewById(MediaUtils.getResourceId("id", "createProfile"));
		Button signIn = (Button) signInHeader.findViewById(MediaUtils.getResourceId("id", "signIn"));
		// The typeface is applied only when FontManager returns one; otherwise the layout's font
		// stays.
		Typeface rg = FontManager.getTypeface(FontManager.FontWeight.REGULAR);
		if (rg != null) {
			createProfile.setTypeface(rg);
			signIn.setTypeface(rg);
			TextView countText = (TextView) signInHeader.findViewById(MediaUtils.getResourceId("id", "videosCount"));
			countText.setTypeface(rg);
		}

		TextView countText = (TextView) signInHeader.findViewById(MediaUtils.getResourceId("id", "videosCount"));
		// Sets the count from the current videosCount. This is 0 on first build; onFeedSuccess
		// rewrites these same two views once the real total arrives.
		countText.setText(TextFormatter.formatCount(videosCount));
		TextView plural = (TextView) signInHeader.findViewById(MediaUtils.getResourceId("id", "videosText"));
		// The count serves both as the plural quantity and as the format argument, so for example
		// 1 and 5 pick different plural forms of the same phrase.
		plural.setText(MediaUtils.getQuantityString(
				"norratiaVideosSansCount", videosCount, videosCount));

		// mutate() gives this button its own drawable copy, so the MULTIPLY tint does not reach
		// other views that share the same background drawable.
		createProfile.getBackground().mutate()
				.setColorFilter(MediaUtils.getColorResource("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
		createProfile.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UrlBuilder.showFragment(fragment.getHostActivity(), new CreateProfileFragment());
					}
				});

		signIn.getBackground().mutate()
				.setColorFilter(MediaUtils.getColorResource("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
		signIn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UrlBuilder.showFragment(fragment.getHostActivity(), new SignInFragment());
					}
				});

		ImageView settings = (ImageView) signInHeader.findViewById(MediaUtils.getResourceId("id", "profileSettings"));
		settings.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UrlBuilder.showFragment(fragment.getHostActivity(), new ProfileSettingsFragment());
					}
				});
	}

	private void updateProfileHeader() {
		// For a logged-out own view no user is set here, but in that case loadFeed shows the
		// sign-in header rather than this one.
		profileHeader.initialize();
		if (user == null) {
			if (PlatformFactory.getTarget().isLoggedIn()) {
				profileHeader.setUser(PlatformFactory.getTarget().getCurrentUser());
			}
		} else {
			profileHeader.setUser(user);
		}
		profileHeader.setVideosCount(videosCount);
	}

	/**
	 * Covers three cases. Logged-out own view: sign-in header, ACCOUNT feed, no user id. Logged-in
	 * own view: profile header, a ProfileFeedTask for the current user, ACCOUNT feed. Other user:
	 * profile header, USER feed with that user's id.
	 */
	private void loadFeed() {
		VideoFeedTask.FeedType kind;
		String userId = null;
		if (isAccountView()) {
			videoList.addHeaderView(signInHeader);
			kind = VideoFeedTask.FeedType.ACCOUNT;
		} else {
			videoList.addHeaderView(profileHeader);
			if (user == null) {
				UserModel currentUser = PlatformFactory.getTarget().getCurrentUser();
				if (currentUser != null) {
					userId = currentUser.id;
					// Any earlier profile fetch is cancelled first, so only the newest task's
					// callback updates the header.
					if (profileTask != null) {
						profileTask.cancel(true);
					}
					profileTask = new ProfileFeedTask(this, userId);
					profileTask.execute(new Void[0]);
				}
				kind = VideoFeedTask.FeedType.ACCOUNT;
			} else {
				userId = user.id;
				kind = VideoFeedTask.FeedType.USER;
			}
		}

		// An empty list means a fresh start: add a loading footer, mark loading, request the first
		// page with a null cursor and reset the saved scroll.
		if (videos.size() == 0) {
			loadingFooter = new FrameLayout(getHostActivity());
			loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			loadingFooter.setPadding(
					0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
			UrlBuilder.hideHeader(loadingFooter);
			videoList.addFooterView(loadingFooter);

			loading = true;
			// Cancelling the previous feed task keeps two tasks from appending to the shared
			// videos list at once.
			if (feedTask != null) {
				feedTask.cancel(true);
			}

			cursor = null;
			feedTask = new VideoFeedTask(videos, this, kind, userId, FeedType.RECENT, null, cursor);
			feedTask.execute(new Void[0]);

			scrollPosition = 0;
		} else {
			if (cursor != null) {
				loadingFooter = new FrameLayout(getHostActivity());
				loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
				loadingFooter.setPadding(
						0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
				UrlBuilder.hideHeader(loadingFooter);
				videoList.addFooterView(loadingFooter);
			}
			videoList.setRefreshable(true);
			videoAdapter.notifyDataSetChanged();
		}
		videoList.setScrollY(scrollPosition);
	}

	private boolean isAccountView() {
		// True only for the own-profile view with nobody logged in, the state in which the sign-in
		// header replaces the profile header.
		return user == null && !PlatformFactory.getTarget().isLoggedIn();
	}

	private void setUpList() {
		// Passed to the adapter; true only when showing the logged-in account's own videos.
		boolean viewingOwnProfile = (user == null && PlatformFactory
				.getTarget().isLoggedIn());
		videoAdapter = new VideoAdapter(getHostActivity(), videos, viewingOwnProfile, this, this);

		videoList.setAdapter(videoAdapter);

		videoList.setPullToRefreshListener(this);
		videoList.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));

		final ProfileVideosFragment fragment = this;
		videoList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Triggers once the last visible position reaches the total, which counts headers
				// and footers. Example: first 10, visible 6, total 16 gives 10 + 6 = 16, so the
				// next page is requested with the saved cursor.
				if (!loading &&
						((firstVisibleItem + visibleItemCount) == totalItemCount) &&
						!feedExhausted) {
					loading = true;

					VideoFeedTask.FeedType kind;
					String userId = null;
					// Unlike loadFeed, this picks the kind only from whether a user was given and
					// passes no user id for the ACCOUNT feed.
					if (user == null) {
						kind = VideoFeedTask.FeedType.ACCOUNT;
					} else {
						kind = VideoFeedTask.FeedType.USER;
						userId = user.id;
					}

					if (feedTask != null) {
						feedTask.cancel(true);
					}
					feedTask = new VideoFeedTask(videos, fragment, kind, userId, FeedType.RECENT, null, cursor);
					feedTask.execute(new Void[0]);
				}
			}
		});

		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int offset, long id) {
				// Each header is taken to fill one whole grid row. Example: 2 columns, 1 header
				// and a tap at offset 5 give 5 - 1 * 2 = 3, the fourth video.
				int position = offset - (videoList.getHeaderViewCount() * videoList.getNumColumns());
				VideoModel video = videoAdapter.getVideo(position);
				// A null video, as from a tap outside the video range, opens nothing.
				if (video != null) {
					// The detail screen gets a new one-item list, not the shared feed list.
					List<VideoModel> videos = new ArrayList<VideoModel>();
					videos.add(video);
					VideoDetailFragment detailFragment = new VideoDetailFragment(videos, false);
					UrlBuilder.showFragment(fragment.getHostActivity(), detailFragment);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeAuthListener in onDestroy.
		Norratia.getAuthCenter().addAuthListener(this);
	}

	/* ProfileFeedListener */

	@Override
	public void onProfileError(StatusModel status) {
		// An invalid token logs the platform out before the error header is shown.
		if (StatusModel.ERROR_INVALID_USER_TOKEN.equals(status)) {
			PlatformFactory.getTarget().logout();
		}

		// Every possible header is removed first, so repeated errors or a later reload never stack
		// duplicate headers.
		videoList.removeHeaderView(signInHeader);
		videoList.removeHeaderView(profileHeader);
		videoList.removeHeaderView(errorHeader);

		// Refresh is enabled again so that the user can retry with a pull.
		videoList.setRefreshable(true);

		errorHeader = new TextView(getHostActivity());
		errorHeader.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		errorHeader.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"),
				MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
		errorHeader.setGravity(Gravity.CENTER);
		errorHeader.setText(MediaUtils.getStringResource("norratiaErrorRetrievingUserInfo"));
		errorHeader.setTextColor(Color.BLACK);
		videoList.addHeaderView(errorHeader);
	}

	@Override
	public void onUserFetched(UserModel user) {
		// The fetched user is saved only on the logged-in own view, not when viewing someone else.
		if (this.user == null && PlatformFactory.getTarget().isLoggedIn()) {
			PlatformFactory.getTarget().saveUser(user);
		}
	}

	/* VideoActionListener */

	@Override
	public void onVideoDeleted(VideoModel video) {
		// Redraws only if the video was actually in the list; remove returns false otherwise.
		if (videos.remove(video)) {
			videoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onVideoDeleteFailed(VideoModel video, StatusModel status) {
		HostActivity activity = getHostActivity();
		// Without a host activity, for example after detach, no dialog is shown.
		if (activity != null) {
			MessageDialog messageDialog = new MessageDialog()
					.setTitle(MediaUtils.getStringResource("norratiaCouldntDeleteVideo"))
					.setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection"));
			messageDialog.show(activity.getSupportFragmentManager(), "");
		}
	}

	/* FeedPageListener */

	@Override
	public void onFeedFailure(VideoFeedTask task, StatusModel status) {
		Norratia.NorratiaLogger.log("Something when wrong when fetching profile video feed.");
		if (status != null) {
			Norratia.NorratiaLogger.log("  code: " + status.status_code);
			Norratia.NorratiaLogger.log("  reason: " + status.status_reason);
		}

		// Marking the feed exhausted stops onScroll from retrying right away; a pull-to-refresh
		// resets it.
		feedExhausted = true;

		// All footers are removed before the error footer is added, so only one status footer is
		// ever shown.
		videoList.removeFooterView(loadingFooter);
		videoList.removeFooterView(errorFooter);
		videoList.removeFooterView(emptyFooter);

		videoList.setRefreshable(true);

		errorFooter = new TextView(getHostActivity());
		errorFooter.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		errorFooter.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"),
				MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
		errorFooter.setGravity(Gravity.CENTER);
		errorFooter.setText(MediaUtils.getStringResource("norratiaErrorRetrievingFeed"));
		errorFooter.setTextColor(Color.BLACK);
		videoList.addFooterView(errorFooter);
	}

	@Override
	public void onFeedSuccess(VideoFeedTask task, String token, int count) {
		// Only RECENT results are handled, the one sort order this fragment requests.
		switch (task.sortOrder) {
		case RECENT:
			videoAdapter.notifyDataSetChanged();
			videoList.setRefreshable(true);

			loading = false;

			// Paging stops when the list already holds the reported total or no token came back.
			// Example: count 30 with 20 loaded and a token means the cursor is kept; 30 loaded or
			// a null token ends paging.
			if (videos.size() >= count || token == null) {
				// No further pages: drop the loading footer
				feedExhausted = true;
				videoList.removeFooterView(loadingFooter);
				cursor = null;
			} else {
				cursor = token;
			}

			videosCount = count;
			// The count goes to whichever header loadFeed added: the sign-in header's text views
			// or the profile header.
			if (isAccountView()) {
				TextView countText = (TextView) signInHeader
						.findViewById(MediaUtils.getResourceId("id", "videosCount"));
				countText.setText(TextFormatter.formatCount(videosCount));

				TextView plural = (TextView) signInHeader
						.findViewById(MediaUtils.getResourceId("id", "videosText"));
				plural.setText(MediaUtils.getQuantityString(
						"norratiaVideosSansCount", videosCount, videosCount));
			} else {
				profileHeader.setVideosCount(videosCount);
			}

			if (videosCount == 0) {
				emptyFooter = new TextView(getHostActivity());
				emptyFooter.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
				emptyFooter.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"),
						MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
				emptyFooter.setGravity(Gravity.CENTER);
				// The empty message depends on whether the own account or another user is shown.
				if (user == null) {
					emptyFooter.setText(MediaUtils.getStringResource("norratiaYouHaveNotUploadedVideos"));
				} else {
					emptyFooter.setText(MediaUtils.getStringResource("norratiaUserNotUploadedVideos"));
				}
				emptyFooter.setTextColor(Color.BLACK);
				videoList.addFooterView(emptyFooter);
			}

			break;
		default:
			break;
		}
	}

	/* PrivacyListener */

	@Override
	public void onVisibilityFailure(VideoVisibilityTask task) {
		HostActivity activity = getHostActivity();
		if (activity != null) {
			// The task's target visibility decides which error title is used.
			String alertMessage = (task.visibility == VideoVisibilityTask.VideoVisibility.PRIVATE) ?
					MediaUtils.getStringResource("norratiaMakeVideoPrivateError") :
					MediaUtils.getStringResource("norratiaMakeVideoPublicError");
			MessageDialog messageDialog = new MessageDialog().setTitle(alertMessage)
					.setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection"));
			messageDialog.show(activity.getSupportFragmentManager(), "");
		}
	}

	@Override
	public void onVisibilitySuccess(VideoVisibilityTask task, VideoModel video) {
		// The previous value is kept so the row is redrawn only when the flag really changed.
		boolean original = video.user_private;
		if (task.visibility == VideoVisibilityTask.VideoVisibility.PRIVATE) {
			video.user_private = true;
		} else {
			video.user_private = false;
		}

		// If something changed, re-initialize the view so that the visual cue changes if necessary
		if (original != video.user_private) {
			int first = videoList.getFirstVisiblePosition();
			int last = videoList.getLastVisiblePosition();
			// Only on-screen rows are checked, by identity. Children are indexed from the first
			// visible position: with first = 4, position 6 is child 2, and getView rebinds that
			// existing view in place.
			for (int i = first; i <= last; ++i) {
				if (video == videoList.getItemAtPosition(i)) {
					View v = videoList.getChildAt(i - first);
					videoList.getAdapter().getView(i, v, videoList);
				}
			}
		}
	}

	/* Lifecycle, AuthListener, PullToRefreshListener */


	@Override
	public void onPause() {
		super.onPause();

		// Running tasks are cancelled so that none calls back into a paused fragment; clearing
		// loading lets scrolling start a new request after resume.
		if (profileTask != null) {
			profileTask.cancel(true);
		}

		if (feedTask != null) {
			feedTask.cancel(true);
		}
		loading = false;

		scrollPosition = videoList.getScrollY();
	}

	@Override
	public void onAuthChange(String target, boolean isLoggedOut) {
		// Only the own-account view reacts, and only to the current platform. Clearing the list
		// makes the next loadFeed fetch fresh data.
		if (this.user == null && target.equals(PlatformFactory.getTarget().getName())) {
			videos.clear();
		}
	}

	@Override
	public void onRefresh(PullToRefreshGridView listView) {
		// Refresh stays disabled until a success, failure or profile error callback enables it
		// again.
		videoList.setRefreshable(false);
		reload();
	}

	// Re-load feed and re-bind views
	public void reload() {
		// Clears the shared list and notifies the adapter before rebuilding, so the grid never
		// shows stale rows while the first page loads.
		videos.clear();
		videoAdapter.notifyDataSetChanged();

		feedExhausted = false;

		// Every header and footer is removed before the same build sequence as onCreateView runs
		// again; otherwise loadFeed would add a second copy.
		videoList.removeHeaderView(signInHeader);
		videoList.removeHeaderView(profileHeader);
		videoList.removeHeaderView(errorHeader);

		videoList.removeFooterView(loadingFooter);
		videoList.removeFooterView(errorFooter);
		videoList.removeFooterView(emptyFooter);

		loadFeed();
		setUpList();
		bindButtons();
		updateProfileHeader();
	}

	@Override
	public void onUsernameUpdate(String username) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Norratia.getAuthCenter().removeAuthListener(this);
	}
}
