/*
 * Shows one expansion pack resource in a two-page pager, with a detail page and a comment page
 * under a tab bar, and a top banner that collapses and expands as the user drags vertically. The
 * resource id comes from the launching intent, as a long or as a string, or from saved state, and
 * is passed to both pages and to every favorite service call. dispatchTouchEvent sees each touch
 * before the child views: it closes the overflow menu on outside taps, tracks drag deltas and
 * feeds vertical ones to scrollTopBar, which moves the top bar by changing its top padding.
 * Favorite status is rechecked in onResume while logged in, and the menu's collect item adds or
 * removes the favorite depending on the collected flag.
 */
package com.duowan.groundhog.mctools.activity.expandPack;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 扩展包详情
 */
public class ExpandPackDetailActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private DetailPagerAdapter pagerAdapter;
	private long resourceId;
	/**
	 * Comment page built by the adapter for position 1; it stays null until that page is built, so
	 * uiHandler and setMapScrollOffset check it before use.
	 */
	private CommentFragment mapFragment;
	private ScrollTabpage tabBar;

	/**
	 * Pages keyed by pager position (0 detail, 1 comments), filled by both getItem and
	 * instantiateItem; scrollTopBar reads them to find the visible page's scrolling view.
	 */
	private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

	/**
	 * Uses the test share host when the network channel equals the debug channel, otherwise the
	 * normal host, then appends one of two path templates depending on whether id is at least
	 * 10000000000.
	 */
	public static String getShareUrl(long id) {
		String shareUrl = Constant.SharePrexUrl;
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			shareUrl = Constant.TestSharePrexUrl;
		}
		if (id >= 10000000000l) {
			shareUrl += "/perw/share/{id}.html".replace("", id + "");
		} else {
			shareUrl += "/resources/share/{id}.html".replace("", id + "");
		}
		return shareUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity_expand_pack);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing long extra yields -1, which triggers the string fallback; a non-numeric
			// string makes parseLong throw NumberFormatException.
			resourceId = intent.getLongExtra("resourceId", -1);
			if (resourceId < 0) {
				String id = intent.getStringExtra("resourceId");
				if (id != null) {
					resourceId = Long.parseLong(id);
				}
			}
		}
		// Saved state is read only when the intent gave no positive id, so an id from the intent
		// takes precedence.
		if (resourceId < 1 && savedInstanceState != null) {
			resourceId = savedInstanceState.getLong("resourceId");
		}
		final ExpandPackDetailActivity activity = this;
		findViewById(R.id.returnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // Every message delivered here marks the comment page as downloaded, whatever its
        // contents, because dispatchMessage is overridden and never looks at msg.
        uiHandler = new Handler() {
            @Override
        public void dispatchMessage(Message msg) {
                if (mapFragment != null) {
                    mapFragment.downloaded = true;
                }
            }
        };
		viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
		pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
		// With only two pages, a limit of 2 keeps both fragments alive, so the entries in
		// fragments stay attached while the user switches tabs.
		viewPager.setOffscreenPageLimit(2);

		tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
		tabBar.setVisibility(View.GONE);
		tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
			@Override
			public void onTabSelected(ScrollTabpage view, int index) {
				activity.viewPager.setCurrentItem(index);
			}
		});
		tabBar.populateTabs(new String[] {}, 2);
		tabBar.setVisibility(View.VISIBLE);

		StatisticsUtil.onEvent(this, "map_detail", null);

		topBar = findViewById(R.id.top_bar_img);
		bannerLayout = findViewById(R.id.banner_layout);
		// 20dp in pixels; scrollTopBar fades the shade in once the bar is within this distance of
		// full collapse.
		shadeThreshold = DensityUtil.dip2px(this, 20);
		shade = findViewById(R.id.shade);
		menu = findViewById(R.id.menu);
		moreButton = findViewById(R.id.top_bar_more);
		collectText = (TextView) findViewById(R.id.menu_item_collect);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
		findViewById(R.id.menu_item_local).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
				Intent intent = new Intent(activity, MyResourceActivity.class);
				intent.putExtra("type", 3);
				activity.startActivity(intent);
			}
		});
		findViewById(R.id.menu_item_collect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MyApplication.getInstance().isLoggedIn()) {
					UiUtil.startLoginActivity(activity, "", "");
					return;
				}
				if (collected) {
					removeFromFavorites();
				} else {
					addToFavorites();
				}
				toggleMenu();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApplication.getInstance().isLoggedIn()) {
			checkCollected();
		}
	}

	private View topBar;
	private View bannerLayout;
	/**
	 * Largest upward shift of the top bar in pixels, set on the first nonzero scroll while the bar
	 * is visible (banner height minus 50dp) and then kept.
	 */
	int maxScroll;
	int shadeThreshold;
	private View shade;
	boolean shadeShown;
	
	/**
	 * Returns true only when the top bar's padding actually changed, which dispatchTouchEvent uses
	 * to decide whether to consume the event. A negative delta collapses the bar; a positive one
	 * expands it only when the visible page is scrolled to its top.
	 */
	private boolean scrollTopBar(int delta) {
		try {
			if (delta == 0)
				return false;
			if (topBar.getVisibility() == View.VISIBLE) {
				if (maxScroll == 0) {
					maxScroll = bannerLayout.getHeight() - DensityUtil.dip2px(this, 50);
				}
				// The new padding is clamped to [-maxScroll, 0]. Example: a 300px banner with 50dp
				// equal to 150px gives maxScroll 150, and padding -100 plus delta -80 clamps to
				// -150.
				int padding = topBar.getPaddingTop() + delta;
				if (padding < -maxScroll) {
					padding = -maxScroll;
				} else if (padding > 0) {
					padding = 0;
				}

				if (delta < 0) {
					if (padding != topBar.getPaddingTop()) {
						topBar.setPadding(0, padding, 0, 0);
						return true;
					} else if (padding < -maxScroll + shadeThreshold && !shadeShown) {
						shadeShown = true;
						shade.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(this, R.anim.topbar_faded);
						shade.startAnimation(anim);
					}
				} else {
					// On a downward drag the page content scrolls back first, and the banner only
					// comes back after the content reaches its top.
					int index = viewPager.getCurrentItem();
					if (index == 0) {
						ExpandPackDetailFragment detailFragment = (ExpandPackDetailFragment) fragments.get(0);
						ScrollView scrollView = detailFragment.getScrollView();
						int offset = padding + delta;
						if (offset < -maxScroll) {
							offset = -maxScroll;
						} else if (offset > 0) {
							offset = 0;
						}
						if (delta < 0) {
							if (offset > -maxScroll && offset < 0) {
								topBar.setPadding(0, offset, 0, 0);
								return true;
							}
						} else {
							// The bar expands only when the scroll view is at its top. The shade
							// is hidden and its animation cleared so it can fade in again on a
							// later collapse.
							if (scrollView.getScrollY() == 0 && offset != topBar.getPaddingTop()) {
								topBar.setPadding(0, offset, 0, 0);
								shadeShown = false;
								shade.setVisibility(View.GONE);
								shade.clearAnimation();
								return true;
							}
						}
					} else if (index == 1) {
						ListView listView = ((CommentFragment) fragments.get(1)).getListView();
						if (listView != null) {
							View firstView = listView.getChildAt(0);
							// The list counts as being at its top when the first item is the first
							// visible one and its top edge is at 0.
							if (listView.getFirstVisiblePosition() == 0 && firstView != null && firstView.getTop() == 0) {
								// Here the shade hides as soon as the bar is expanded past the
								// threshold, even if the padding ends up unchanged.
								if (padding > -maxScroll + shadeThreshold) {
									shadeShown = false;
									shade.setVisibility(View.GONE);
									shade.clearAnimation();
								}
								if (padding != topBar.getPaddingTop()) {
									topBar.setPadding(0, padding, 0, 0);
									return true;
								}
							}
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	private VelocityTracker velocityTracker = null;
	/**
	 * -1000 in both coordinates marks the last position as unknown, so the next move starts from
	 * its own coordinates and gives a zero delta instead of a jump.
	 */
	private float lastX;
	private float lastY;
	private View menu;
	private View moreButton;

	boolean menuVisible;

	private boolean collected;
	private TextView collectText;

	/**
	 * Bounds of v in screen coordinates, matching the raw event coordinates used for hit tests in
	 * dispatchTouchEvent.
	 */
	public static RectF getScreenRect(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return new RectF(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();
		RectF moreRect = getScreenRect(moreButton);
		// Touches on the more button pass through with tracking reset, so its click toggles the
		// menu without also being treated as a drag.
		if (moreRect.contains(x, y)) {
			lastX = -1000;
			lastY = -1000;
			return super.dispatchTouchEvent(event);
		}
		RectF menuRect = getScreenRect(menu);
		// A touch outside an open menu closes it and is still dispatched, so the tap also reaches
		// the view beneath.
		if (menuVisible && !menuRect.contains(x, y)) {
			lastX = -1000;
			lastY = -1000;
			menu.setVisibility(View.GONE);
			menuVisible = false;
			return super.dispatchTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else {
				velocityTracker.clear();
			}
			velocityTracker.addMovement(event);
			lastX = event.getX();
			lastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			if (lastX == -1000 && lastY == -1000) {
				lastX = event.getX();
				lastY = event.getY();
			}
			// Example: lastY 400 and a new Y of 370 give dy -30, an upward drag that collapses the
			// bar.
			int dx = (int) (event.getX() - lastX);
			int dy = (int) (event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
			}
			// Only moves that are more vertical than horizontal reach scrollTopBar; horizontal
			// swipes are left to the pager.
			if (Math.abs(dy) > Math.abs(dx)) {
				if (scrollTopBar(dy)) {
					// The event is consumed only when the bar moved and the Y velocity, in pixels
					// per second after computeCurrentVelocity(1000), exceeds 50 (moving downward);
					// otherwise the child views also receive it.
					if (velocityTracker != null && velocityTracker.getYVelocity() > 50) {
						return true;
					}
				}
			}
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// The tracker is recycled only on cancel; after ACTION_UP it is kept, and the next
			// ACTION_DOWN clears it for reuse.
			releaseTracker();
		}
		return super.dispatchTouchEvent(event);
	}

	public Handler uiHandler;

	/**
	 * 判断是否已被收藏
	 */
	private void checkCollected() {
		// Success marks the resource as not collected, while failure status 201 marks it
		// collected; any other failure leaves the flag as it was.
		ApiClient.getFavoriteService().checkFavorite(((MyApplication) getApplicationContext()).getAuthParams(),
				((MyApplication) getApplicationContext()).getAuthToken(),
				((MyApplication) getApplicationContext()).getLoginUserId(),
				String.valueOf(resourceId),
				McResourceBaseObjectTypeEnums.resource.getCode() + "",
				new ApiCallback2<JSONObject>() {
					@Override
					public boolean isCanceled() {
						// Reports the request as canceled while the activity is finishing, and
						// each handler also checks isFinishing before touching views.
						return isFinishing();
					}

					@Override
					public void onSuccess(JSONObject obj) {
						if (!isFinishing()) {
							collectText.setText("");
							collected = false;
						}
					}

					@Override
					public void onFailure(int status, String msg) {
						if (isFinishing()) {
							return;
						}
						if (status == 201) {
							collected = true;
							collectText.setText("");
						}
					}
				});
	}

	/**
	 * 添加至收藏夹
	 */
	private void addToFavorites() {
		// Sends the resource with object type resource and base type ExpandPackage. Success shows
		// a toast and sets collected; failure shows the server message and leaves the flag
		// unchanged.
		ApiClient.getFavoriteService().addFavorite(((MyApplication) getApplicationContext()).getAuthParams(),
				((MyApplication) getApplicationContext()).getAuthToken(),
				((MyApplication) getApplicationContext()).getLoginUserId(),
				String.valueOf(resourceId),
				McResourceBaseObjectTypeEnums.resource.getCode() + "",
				String.valueOf(McResourceBaseTypeEnums.ExpandPackage.getCode()),
				new ApiCallback2<JSONObject>() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onSuccess(JSONObject obj) {
						if (!isFinishing()) {
							ToastUtil.show(getApplicationContext(), getResources().getString(R.string.favorite_success_toast));
							collectText.setText("");
							collected = true;
						}
					}

					@Override
					public void onFailure(int status, String msg) {
						if (isFinishing()) {
							return;
						}
						ToastUtil.show(getApplicationContext(), msg);
					}
				});
	}

	/**
	 * 取消收藏夹
	 */
	private void removeFromFavorites() {
		// Success shows a toast and clears collected; failure shows the server message and leaves
		// the flag unchanged.
		ApiClient.getFavoriteService().removeFavorite(((MyApplication) getApplicationContext()).getAuthParams(),
				((MyApplication) getApplicationContext()).getAuthToken(),
				((MyApplication) getApplicationContext()).getLoginUserId(),
				String.valueOf(resourceId),
				McResourceBaseObjectTypeEnums.resource.getCode() + "",
				new ApiCallback2<JSONObject>() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onSuccess(JSONObject obj) {
						if (!isFinishing()) {
							ToastUtil.show(getApplicationContext(), getResources().getString(R.string.favorite_cancel_success_toast));
							collectText.setText("");
							collected = false;
						}
					}

					@Override
					public void onFailure(int status, String msg) {
						if (isFinishing()) {
							return;
						}
						ToastUtil.show(getApplicationContext(), msg);
					}
				});
	}

	/**
	 * toggle the menu;
	 */
	private void toggleMenu() {
		// The flag and the visibility change together, because dispatchTouchEvent relies on
		// menuVisible to close the menu on outside taps.
		if (menuVisible) {
			menuVisible = false;
			menu.setVisibility(View.GONE);
		} else {
			menu.setVisibility(View.VISIBLE);
			menuVisible = true;
		}
	}

	private void releaseTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Forwards evt to the comment page's lock state, and does nothing until that page exists.
	 */
	public void setMapScrollOffset(int evt) {
		if (mapFragment != null) {
			mapFragment.setLockState(evt);
		}
	}

	/**
	 * 分享扩展包
	 * 
	 * @param resourceVo
	 */
	public void shareResource(ResourceDetailEntity resourceVo) {
		if (null == resourceVo)
			return;
		ShareEntity shareEntity = new ShareEntity();
		// The title fills the resource title into the share format string, and the link is built
		// by getShareUrl from the entity id.
		shareEntity.setTitle(String.format(getResources().getString(R.string.label_share_expand_package_title), resourceVo.getTitle()));
		shareEntity.setTagUrl(getShareUrl(resourceVo.getId()));
		shareEntity.setImgUrl(resourceVo.getCoverImage());
		shareEntity.setContent(resourceVo.getBriefDesc());
	}

	public void setTagLayoutVisible(boolean isVisible) {
		if (isVisible) {
			this.findViewById(R.id.tag_layout).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.tag_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Fixed two-page adapter: page 0 is the detail fragment, which gets resourceId in its
	 * arguments; page 1 is a comment fragment built with resourceId as a string.
	 */
	class DetailPagerAdapter extends FragmentPagerAdapter {
		final ExpandPackDetailActivity activity;

		public DetailPagerAdapter(FragmentManager fm) {
			super(fm);
			activity = ExpandPackDetailActivity.this;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			if (position == 0) {
				ExpandPackDetailFragment detailFragment = new ExpandPackDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("resourceId", activity.resourceId);
				detailFragment.setArguments(bundle);
				fragment = detailFragment;
				fragments.put(0, fragment);
			} else if (position == 1) {
				// The new comment page also becomes mapFragment, the target of uiHandler and
				// setMapScrollOffset.
				mapFragment = new CommentFragment(String.valueOf(resourceId), 2, false);
				mapFragment.needPurchase = true;
				fragment = mapFragment;
				fragments.put(1, fragment);
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass can return a fragment the manager already holds without calling
			// getItem, so the map is refreshed here as well.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		// Keeps the tab highlight in step with swipes; tab taps go the other way through
		// setCurrentItem.
		this.tabBar.setCurrentItemIndex(index);

	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Saves the id so that onCreate can recover it when the intent carries none.
		outState.putLong("resourceId", resourceId);
		super.onSaveInstanceState(outState, outPersistentState);
	}
}
