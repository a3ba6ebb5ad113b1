/*
 * Lists users of one user type, fetched page by page from ApiClient.searchUsers, with a header and
 * a footer that both open StarUserActivity and a search button that opens UserSearchActivity.
 * loadUsers sends the request for the current page, and onSearchResult merges the reply into items
 * and updates page and hasMore for the adapter to render. onResume reloads from page 1 and, when
 * userId is positive, refreshes that one user's follow relation in place through loadRelations.
 * With no network the list is swapped for a retry panel whose button calls loadUsers again.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserMixtureSearchActivity extends BaseActionBarActivity {
	ListView listView;
	long userId;
	private int myType = 0;
	int userType = 0;
	int page = 1;
	List<UserItem> items = new ArrayList<UserItem>();
	View headerView;
	private View loadingView;
	private ImageView loadingImage;
	boolean hasMore = false;
	private LinearLayout connectLayout;
	private TextView connectDesc;
	/**
	 * Built in the field initializer, so it exists before onCreate and is the same object that
	 * initViews, the result handler and the relation callback all notify.
	 */
	private BaseAdapter adapter = new UserMixtureSearchAdapter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_search_activity_layout);
		myType = getIntent().getIntExtra("my_type", 0);
		setTitleText("查找用户");
		userType = getIntent().getIntExtra("userType", 0);
		// getIntExtra returns the default when the extra was stored as a long, so a zero result is
		// read again as a long and narrowed to int.
		if (userType == 0) {
			userType = (int) getIntent().getLongExtra("userType", 0);
		}
		initViews();
	}

	private void initViews() {
		findViewById(R.id.goto_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMixtureSearchActivity.this, UserSearchActivity.class));
			}
		});
		listView = (ListView) findViewById(R.id.list);
		connectLayout = (LinearLayout) findViewById(R.id.connect);
		connectDesc = (TextView) findViewById(R.id.connnet_desc);
		findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUsers();
			}
		});
		headerView = LayoutInflater.from(this).inflate(R.layout.list_star_item, null);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(UserMixtureSearchActivity.this, StarUserActivity.class));
			}
		});
		// Header and footer are added before setAdapter; older ListView versions throw when a
		// header is added after the adapter is set.
		listView.addHeaderView(headerView);
		View footerView = LayoutInflater.from(this).inflate(R.layout.user_mixture_search_list_footer, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(UserMixtureSearchActivity.this, StarUserActivity.class));
			}
		});
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		loadUsers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (userId > 0) {
			loadRelations();
		}
		// With page reset to 1, the reply clears items before adding, so coming back to the screen
		// replaces the list instead of appending to it.
		page = 1;
		loadUsers();
	}

	/**
	 * Page 1 clears items first. page only advances when more pages exist; for example, pageCount
	 * 3 and pageIndex 1 move page to 2. A null result or null page info leaves paging state
	 * unchanged, and an empty item list on a later page skips the refresh.
	 */
	private void onSearchResult(UserResult userResult) {
		if (userResult != null) {
			if (page == 1) {
				items.clear();
				adapter.notifyDataSetChanged();
			}
			Page pageInfo = userResult.page;
			if (pageInfo != null) {
				if (pageInfo.getPageCount() > pageInfo.getPageIndex()) {
					hasMore = true;
					page++;
				} else {
					hasMore = false;
				}
			}
			List<UserItem> userItems = userResult.items;
			// On page 1 an empty or null list still leaves items cleared by the step above.
			if (userItems != null && userItems.size() > 0) {
				items.addAll(userItems);
				adapter.notifyDataSetChanged();
			}
		}
	}

	class ItemViewHolder {
		/**
		 * Set only when showLoading found a loadingImage; hideLoading resets it either way.
		 */
		boolean loading;
		ImageView profileImage;
		ImageView authImage;
		TextView nameText;
		TextView signatureText;
		View relationStatusView;
		View actionView;
		TextView attendText;
		ImageView attendIcon;
		ImageView loadingImage;
		TextView myselfText;

		public ItemViewHolder(ImageView profileImage, ImageView authImage, TextView nameText, TextView signatureText, View actionView,
				View relationStatusView, ImageView attendIcon, TextView attendText, ImageView loadingImage, TextView myselfText) {
			super();
			this.profileImage = profileImage;
			this.authImage = authImage;
			this.nameText = nameText;
			this.signatureText = signatureText;
			this.actionView = actionView;
			this.relationStatusView = relationStatusView;
			this.attendIcon = attendIcon;
			this.attendText = attendText;
			this.loadingImage = loadingImage;
			this.myselfText = myselfText;
		}

		/**
		 * Hides the row's action view and starts a spinning loading image in its place, each step
		 * skipped when its view is null.
		 */
		public void showLoading() {
			if (actionView != null) {
				actionView.setVisibility(View.GONE);
			}
			if (loadingImage != null) {
				loadingImage.setVisibility(View.VISIBLE);
				Animation loadingAnimation = AnimationUtils.loadAnimation(UserMixtureSearchActivity.this, R.anim.round_loading);
				loadingAnimation.setInterpolator(new LinearInterpolator());
				loadingImage.startAnimation(loadingAnimation);
				loading = true;
			}

		}

		public void hideLoading() {
			if (actionView != null) {
				actionView.setVisibility(View.VISIBLE);
			}
			if (loadingImage != null) {
				loadingImage.setVisibility(View.GONE);
				loadingImage.clearAnimation();
			}
			loading = false;
		}

	}

	// 刷新最近打开过的用户的关注关系
	private void loadRelations() {
		// Offline, the relation refresh is skipped silently, without the retry panel that
		// loadUsers shows.
		if (!NetToolUtil.isNetworkAvailable(this)) {
			return;
		}
		UserMixtureSearchActivity activity = this;
		if (userId > 0) {
			ApiClient.getInstance().getUserRelation(userId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {

				@Override
				public boolean isCanceled() {
					// The request counts as cancelled once the activity is finishing; onApiSuccess
					// checks again because a reply can still arrive after that.
					return activity.isFinishing();
				}

				@Override
				public void onApiSuccess(ApiResponse<UserRelativeResult> result) {
					if (activity.isFinishing()) {
						return;
					}
					if (result.isSuccess()) {
						UserRelativeResult usersResult = result.getResult();
						if (usersResult != null && usersResult.userRelaWrap != null && usersResult.userRelaWrap.userRela != null) {
							UserRelative userRela = usersResult.userRelaWrap.userRela;

							// Only the first item whose user matches userId is updated, then the
							// callback returns; if none match, nothing changes. Each scanned item
							// needs a non-null user.
							for (UserItem item : items) {
								if (item.user.getUserId() == userId) {
									item.userRela = userRela;
									adapter.notifyDataSetChanged();
									return;
								}
							}

						}
					}
				}

				// A failed relation request leaves the old relation on screen and shows no
				// message.
				@Override
				public void onApiFailure(int resultCode, String msg) {
				}

			});
		}

	}

	@Override
	public void showLoading() {
		// The loading views are looked up once and then reused; if the layout has no loading view,
		// the list simply stays visible.
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);
			loadingImage = (ImageView) findViewById(R.id.img);
		}
		if (loadingView != null) {
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			Animation loadingAnimation = AnimationUtils.loadAnimation(UserMixtureSearchActivity.this, R.anim.round_loading);
			loadingAnimation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(loadingAnimation);
		}
	}

	@Override
	public void hideLoading() {
		// The list is shown again even when showLoading never found a loading view.
		listView.setVisibility(View.VISIBLE);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}

	// 拉取用户
	private void loadUsers() {
		UserMixtureSearchActivity activity = this;
		// page can change before the reply arrives, so the page sent is kept here. For example,
		// with two page-1 requests in flight, the first reply clears items and moves page to 2;
		// the second puts page back to 1, so it clears again rather than appending a duplicate
		// page.
		final int requestPage = page;
		if (NetToolUtil.isNetworkAvailable(this)) {
			connectLayout.setVisibility(View.GONE);
			showLoading();
			ApiClient.getInstance().searchUsers(userType, "", page, new ApiCallback2<ApiResponse<UserResult>>() {

				@Override
				public boolean isCanceled() {
					return activity.isFinishing();
				}

				@Override
				public void onApiSuccess(ApiResponse<UserResult> result) {
					if (activity.isFinishing()) {
						return;
					}
					hideLoading();
					if (result.isSuccess()) {
						if (result.getResult() != null) {
							page = requestPage; // the page this reply answers: two page-1 loads overlap at start
							onSearchResult(result.getResult());
						}
					} else {
						Toast toast;
						// The server's message is shown when it has text, otherwise a fixed
						// failure message.
						if (!StringUtil.isBlank(result.getMsg())) {
							toast = Toast.makeText(getApplicationContext(), result.getMsg(), Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(getApplicationContext(), "数据请求失败", Toast.LENGTH_SHORT);
						}
						toast.show();
					}

				}

				@Override
				public void onApiFailure(int resultCode, String msg) {
					if (activity.isFinishing()) {
						return;
					}
					hideLoading();
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}

			});

		} else {
			// The list is hidden and the retry panel shown; page is left unchanged, so the retry
			// asks for the same page.
			listView.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			if (connectDesc != null) {
				connectDesc.setText(getResources().getString(R.string.no_wifi_map));
			}
		}

	}
}
