/*
 * Shows a workshop's home page: a collapsible header with icon, background, name, attribute tags,
 * description and counts, above a three-tab pager of works, members and notices. onCreate resolves
 * the workshop id from the launch intent, binds the views, renders empty defaults and then
 * requests the workshop from ApiClient. A successful response stores the result in the shared
 * workshop field and re-renders through refreshViews. Follow, share and manage actions all read
 * that same object, and results from the settings screen come back through onActivityResult to
 * reload the data and the affected tabs. dispatchTouchEvent inspects vertical drags before the
 * children see them and feeds them to scrollTopBar, which shrinks or restores the header by
 * changing its top padding.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.mine.MineWorksFragment;
import com.duowan.groundhog.mctools.share.ShareAndMenuActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.app.widget.ReadMoreTextView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.workshop.WorkShopMemeberEnums;
import com.selbezo.model.entity.workshop.WorkshopAttribute;
import com.selbezo.model.entity.workshop.WorkshopInfo;
import com.selbezo.model.entity.workshop.WorkshopInfoResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own page-change and click listener, so one onClick switch serves every header
 * button.
 */
public class WorkshopHomePageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

  private View topBarImage;
  private View workshopLayout;
  /**
   * Furthest the header may move up, in pixels; zero until the first drag measures it in
   * scrollTopBar, then kept for the life of the activity.
   */
  int maxTopBarScroll;
  private View topBar;
  private View topBarButtons;
  private View shade;
  private View topBarMore;
  private CustomViewPager viewPager;
  /**
   * Fragments by tab position 0 to 2, filled by HomePagerAdapter; other methods read these entries
   * to call into a tab, so a missing entry means that tab has not been created yet.
   */
  private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
  private MyHorizontalScrollView tabBar;
  /**
   * True while the collapsed-header shade and the top-bar workshop name are showing; keeps the
   * fade animation from restarting on every drag at the limit.
   */
  boolean topBarFaded;
  TextView fansNum;
  private TextView nameText;
  private TextView workshopNameText;
  private ImageView faceImage;
  TextView attrName;
  private ImageView backgroundImage;
  private ReadMoreTextView briefText;
  private LinearLayout attrLayout;
  /**
   * Last workshop returned by the server; null until the first successful load, and every render
   * or action checks it first.
   */
  private WorkshopInfo workshop;
  TextView downloadNum;
  /**
   * -1 means no id was found in the intent.
   */
  private long workshopId;
  View attendLayout;
  TextView followButton;
  View manageDivider;
  TextView manageButton;
  View backButton;
  /**
   * Set when a data URI was present, so leaving through back or the return button starts
   * MainActivity first.
   */
  boolean openedFromLink;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Any throwable while building the page is logged and the activity closed rather than left
    // half built; the finish call is guarded too, so onCreate itself never throws.
    try {

      createContent(savedInstanceState);

    } catch (Throwable e) {

      logError("workshopHome.onCreate", e);

      try {

        finish();

      } catch (Throwable e2) {

      }
    }
  }

  private void createContent(Bundle savedInstanceState) {

    // super.onCreate runs inside the try, so a failure here is also caught by onCreate.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.workshop_homepage_activity);

    try {

      // Id sources are tried in order: long extra, then a string extra parsed as long, then the
      // workshopId query parameter of the data URI; each later step runs only while the id is
      // still -1. E.g. a link carrying workshopId=42 with no extras ends with 42 and
      // openedFromLink true.
      workshopId = getIntent().getLongExtra("workshopId", -1l);

    } catch (Exception e) {

      e.printStackTrace();
    }

    if (workshopId == -1) {
      workshopId = StringUtil.parseLongOrDefault(getIntent().getStringExtra("workshopId"), -1l);
    }

    if (workshopId == -1) {

      Uri uri = getIntent().getData();

      if (uri != null) {
        workshopId = StringUtil.parseLongOrDefault(uri.getQueryParameter("workshopId"), -1l);
        // Set whenever a URI exists, even if its parameter was absent or unparseable and the id
        // stays -1.
        openedFromLink = true;
      }
    }

    topBarImage = findViewById(R.id.top_bar_img);
    workshopLayout = findViewById(R.id.workshop_layout);
    // A 20dp band, in pixels, next to the fully collapsed position; inside it the header counts as
    // collapsed and the shade is shown.
    collapseThreshold = DensityUtil.dipToPx(this, 20);
    topBar = findViewById(R.id.top_bar);
    topBarButtons = findViewById(R.id.top_bar_btn_layout);
    shade = findViewById(R.id.shade);
    topBarMore = findViewById(R.id.top_bar_more);
    viewPager = (CustomViewPager) findViewById(R.id.viewpager);
    viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
    // Keeps one page on each side of the current one alive, so from the middle tab both neighbours
    // stay in memory.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setOnPageChangeListener(this);

    backgroundImage = (ImageView) findViewById(R.id.workshop_bg);
    nameText = (TextView) findViewById(R.id.name);
    workshopNameText = (TextView) findViewById(R.id.workshop_name);
    attrLayout = (LinearLayout) findViewById(R.id.attr_layout);
    briefText = (ReadMoreTextView) findViewById(R.id.brief);
    tabBar = (MyHorizontalScrollView) findViewById(R.id.tap_bar);

    findViewById(R.id.fans_num_layout).setOnClickListener(this);
    findViewById(R.id.top_bar_more).setOnClickListener(this);
    findViewById(R.id.attention_btn).setOnClickListener(this);

    findViewById(R.id.manage_btn).setOnClickListener(this);

    faceImage = (ImageView) findViewById(R.id.face);
    faceImage.setOnClickListener(this);
    attrName = ((TextView) findViewById(R.id.attr_name));
    backButton = findViewById(R.id.returnBack);
    backButton.setOnClickListener(this);
    fansNum = (TextView) findViewById(R.id.fans_num);
    downloadNum = (TextView) findViewById(R.id.download_num);
    attendLayout = findViewById(R.id.attend_layout);
    followButton = (TextView) findViewById(R.id.attention_btn);
    manageDivider = findViewById(R.id.manage_div);
    manageButton = (TextView) findViewById(R.id.manage_btn);
    manageButton.setOnClickListener(this);

    // These plain titles are later replaced by titles with counts in fillViews, which addresses
    // the tabs by the same indexes 0, 1 and 2.
    tabBar.setup(this, 3, new String[] { "作品", "成员", "公告" }, viewPager);

    int pageIndex = getIntent().getIntExtra("pageIndex", 0);
    // Out-of-range requests fall back to the first tab; e.g. pageIndex 5 or -1 opens tab 0.
    pageIndex = pageIndex < 0 || pageIndex > 2 ? 0 : pageIndex;
    viewPager.setCurrentItem(pageIndex);

    briefText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        showDescriptionDialog();
      }
    });

    briefText.setOnReadMoreClickListener(new ReadMoreTextView.OnReadMoreClickListener() {

      @Override
      public void onReadMoreClick(View v) {

        showDescriptionDialog();
      }
    });

    // Renders the empty defaults first, since workshop is still null, so the page looks consistent
    // while the request is in flight.
    refreshViews();

    loadWorkshopData();

    StatisticsUtil.onEvent(this, "workshop_homepage", null);

    // Reports the app start to the Umeng push agent for this entry point.
    PushAgent mPushAgent = PushAgent.getInstance(this);
    mPushAgent.onAppStart();
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

    // When opened from a link, MainActivity is started before closing so the user lands inside the
    // app.
    case R.id.returnBack:

      if (openedFromLink) {

        startActivity(new Intent(this, MainActivity.class));
      }

      finish();
      break;

    case R.id.top_bar_more:

      shareWorkshop();
      break;

    case R.id.attention_btn:

      toggleFollow();
      break;

    case R.id.manage_btn:

      // Only members (member == 1) may open settings, and only when logged in; request code 3
      // makes onActivityResult reload the workshop and refresh the tabs the settings changed.
      if (workshop != null && workshop.member == 1) {
        if (!MyApplication.getInstance().isLoggedIn()) {

          UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "工作室");
          return;
        }
        startActivityForResult(new Intent(this, WorkRoomSettingActivity.class).putExtra("studioId", workshop.id).putExtra("memberType", workshop.memberType),
            3);
      }
      break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back on a link-opened page starts MainActivity and finishes here; the event is still passed
    // on to the superclass afterwards.
    if (openedFromLink && keyCode == KeyEvent.KEYCODE_BACK) {

      startActivity(new Intent(this, MainActivity.class));
      finish();
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void finish() {

    // When this is the only activity in its task, closing it would leave the app, so MainActivity
    // is started first.
    if (isTaskRoot()) {

      startActivity(new Intent(this, MainActivity.class));
    }

    super.finish();
  }

  /**
   * Lowers the cached notice count and the third tab title by one for the matching workshop only;
   * a count of 1 or less is left as is, e.g. 3 becomes "公告 2" while 1 stays 1.
   */
  public void decrementNoticeCount(long studioId) {

    if (workshop == null || studioId != workshop.id || workshop.noticeCounts <= 1) {

      return;
    }

    workshop.noticeCounts--;
    tabBar.setTabTitle(2, "公告 " + workshop.noticeCounts);
  }

  /**
   * Wraps fillViews so a rendering error is logged instead of crashing, which matters because it
   * also runs from network callbacks.
   */
  public void refreshViews() {

    try {

      fillViews();

    } catch (Throwable e) {

      logError("workshopHome.fill", e);
    }
  }

  private void fillViews() {

    if (workshop != null) {

      // Both image fields count as missing when blank or holding the literal text "null", and then
      // fall back to bundled drawables.
      if (!StringUtil.isBlank(workshop.iconUrl) && !workshop.iconUrl.equals("null")) {
        ImageLoader.loadImageWithCallback(this, ImageLoader.getImageUrl(workshop.iconUrl), faceImage, new ImageLoader.ImageLoadCallback() {

          @Override
          public void onSuccess() {

            // The circle background is applied only once the icon has loaded.
            faceImage.setBackgroundResource(R.drawable.circle);
          }

          @Override
          public void onError() {

          }
        });
      } else {
        faceImage.setImageResource(R.drawable.user_profile_default);
      }

      if (!StringUtil.isBlank(workshop.borderImage) && !workshop.borderImage.equals("null")) {
        ImageLoader.loadImage(this, ImageLoader.getImageUrl(workshop.borderImage), backgroundImage, true);
      } else {
        backgroundImage.setImageResource(R.drawable.workshop_homepage_top_bg);
      }

      nameText.setText(workshop.name);
      workshopNameText.setText(workshop.name);

      // Tags are rebuilt from scratch on every render, so repeated loads do not stack duplicates.
      attrLayout.removeAllViews();

      if (workshop.studioAttrs != null && workshop.studioAttrs.size() > 0) {

        attrLayout.setVisibility(View.VISIBLE);

        // Each tag gets 8dp horizontal and 2dp vertical padding; its right margin is half the
        // horizontal padding, i.e. 4dp between tags.
        int hPadding = DensityUtil.dipToPx(this, 8);
        int vPadding = DensityUtil.dipToPx(this, 2);
        int count = 0;

        for (WorkshopAttribute attr : workshop.studioAttrs) {

          TextView tv = new TextView(this);
          tv.setText(attr.attributeName);
          tv.setGravity(Gravity.CENTER);
          tv.setPadding(hPadding, vPadding, hPadding, vPadding);
          tv.setBackgroundResource(R.drawable.workshop_attr_bg);
          tv.setTextColor(Color.parseColor("#ff8c3e"));
          tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

          LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          lp.setMargins(0, 0, hPadding / 2, 0);

          attrLayout.addView(tv, lp);

          // At most six tags are shown; with nine attributes only the first six in list order
          // appear.
          if (++count >= 6) {

            break;
          }
        }

      } else {

        attrLayout.setVisibility(View.GONE);
      }

      briefText.setText(workshop.description);
      fansNum.setText(GameUtils.formatCount(workshop.fansCounts, "%s"));
      downloadNum.setText(GameUtils.formatCount(workshop.dlCounts, "%s"));

      // Tab titles get their counts appended, e.g. a workshop with 12 resources shows "作品 12" on
      // the first tab.
      tabBar.setTabTitle(0, "作品 " + workshop.resourcesCounts);
      tabBar.setTabTitle(1, "成员 " + workshop.memberCounts);
      tabBar.setTabTitle(2, "公告 " + workshop.noticeCounts);

      attendLayout.setVisibility(View.VISIBLE);

      updateFollowButton();

      // The manage button and its divider show only for members, matching the check in onClick.
      if (workshop.member == 1) {
        manageDivider.setVisibility(View.VISIBLE);
        manageButton.setVisibility(View.VISIBLE);
      } else {
        manageDivider.setVisibility(View.GONE);
        manageButton.setVisibility(View.GONE);
      }

      // Chief or second chief may delete notices; the flag reaches the notice tab only if that
      // fragment already exists.
      boolean isManager = workshop.memberType == WorkShopMemeberEnums.chief.getCode() || workshop.memberType == WorkShopMemeberEnums.secondChief.getCode();

      Fragment fragment = fragments.get(2);

      if (fragment != null && fragment instanceof WorkshopBulletinFragment) {

        ((WorkshopBulletinFragment) fragment).setCanDelete(isManager);
      }

    } else {

      // With no workshop, every header field returns to its default and the follow/manage row is
      // hidden.
      faceImage.setImageResource(R.drawable.user_profile_default);
      backgroundImage.setImageResource(R.drawable.workshop_homepage_top_bg);
      nameText.setText("");
      workshopNameText.setText("");
      attrLayout.removeAllViews();
      attrLayout.setVisibility(View.GONE);
      briefText.setText("");
      fansNum.setText("0");
      downloadNum.setText("0");

      tabBar.setTabTitle(0, "作品");
      tabBar.setTabTitle(1, "成员");
      tabBar.setTabTitle(2, "公告");

      attendLayout.setVisibility(View.GONE);
    }
  }

  public void updateFollowButton() {

    // subscribe == 1 means the user follows this workshop; any other value, or no workshop, shows
    // the follow state.
    if (workshop != null && workshop.subscribe == 1) {

      followButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.auth_type_icon, 0, 0, 0);
      followButton.setText("已关注");
      followButton.setTextColor(0xFFFFFFFF);

    } else {

      followButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.homepage_follow, 0, 0, 0);
      followButton.setText("关注");
      followButton.setTextColor(0xFFFFE93D);
    }
  }

  public void showDescriptionDialog() {

    if (workshop == null) {

      return;
    }

    View view = LayoutInflater.from(this).inflate(R.layout.dialog_workshop_description, null);

    // The dialog is shown before its window attributes are read and the content set; width is 85%
    // of the screen, e.g. 918px on a 1080px screen.
    final Dialog dialog = new Dialog(this, R.style.loading_dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
    p.width = (int) (DensityUtil.getScreenWidth(this) * 0.85f);
    dialog.setContentView(view, p);

    TextView title = (TextView) view.findViewById(R.id.title);
    TextView message = (TextView) view.findViewById(R.id.message);
    title.setText(workshop.name);
    message.setText(workshop.description);
    view.findViewById(R.id.btn_confirm).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        dialog.dismiss();
      }
    });
  }

  private void toggleFollow() {

    // Checks run in order: network, login, then loaded workshop; the first failing check stops the
    // action, and the first two tell the user why.
    if (!NetToolUtil.isNetworkAvailable(this)) {

      ToastUtil.show(getApplicationContext(), R.string.connect_net);
      return;
    }

    if (!MyApplication.getInstance().isLoggedIn()) {

      UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "工作室");
      return;
    }

    if (workshop == null) {
      return;
    }

    // The current subscribe flag picks unfollow or follow; local state changes only after the
    // server reports success, so a failed call leaves the button as it was.
    if (workshop.subscribe == 1) {

      StatisticsUtil.onEvent(this, "workshop_homepage_unattend", null);

      ApiClient.getInstance().unfollowWorkshop(workshop.id, new ApiCallback2<ApiResponse>() {

        // Reports the call as cancelled once the activity is finishing, tying the callback to the
        // page's lifetime.
        @Override
        public boolean isCanceled() {

          return isFinishing();
        }

        @Override
        public void onApiSuccess(ApiResponse data) {

          if (data != null) {

            if (data.isSuccess()) {

              ToastUtil.show(getApplicationContext(), "已取消关注");

              // The fan count is never taken below zero; e.g. 0 stays 0 while 5 becomes 5 - 1 = 4.
              if (workshop.fansCounts > 0) {

                workshop.fansCounts--;
                fansNum.setText(GameUtils.formatCount(workshop.fansCounts, "%s"));
              }

              workshop.subscribe = 0;

              updateFollowButton();

            } else {

              // Server-side failures with no message stay silent; otherwise the message is shown
              // as a toast.
              if (StringUtil.isBlank(data.getMsg())) {

                return;
              }

              ToastUtil.show(getApplicationContext(), data.getMsg());
            }
          }
        }

        @Override
        public void onApiFailure(int errorCode, String msg) {

          if (StringUtil.isBlank(msg)) {

            return;
          }

          ToastUtil.show(getApplicationContext(), msg);
        }
      });

    } else {

      StatisticsUtil.onEvent(this, "workshop_homepage_attend", null);

      ApiClient.getInstance().followWorkshop(workshop.id, new ApiCallback2<ApiResponse>() {

        @Override
        public boolean isCanceled() {

          return isFinishing();
        }

        @Override
        public void onApiSuccess(ApiResponse data) {

          if (data != null) {

            if (data.isSuccess()) {

              ToastUtil.show(getApplicationContext(), "关注成功");
              // Increments locally rather than reloading, so the shown count is the last loaded
              // value plus one.
              workshop.fansCounts++;
              fansNum.setText(GameUtils.formatCount(workshop.fansCounts, "%s"));
              workshop.subscribe = 1;

              updateFollowButton();

            } else {

              if (StringUtil.isBlank(data.getMsg())) {

                return;
              }

              ToastUtil.show(getApplicationContext(), data.getMsg());
            }
          }
        }

        @Override
        public void onApiFailure(int errorCode, String msg) {

          if (StringUtil.isBlank(msg)) {

            return;
          }

          ToastUtil.show(getApplicationContext(), msg);
        }
      });
    }
  }

  private void shareWorkshop() {

    if (workshop != null) {
      ShareEntity entity = new ShareEntity();
      // Title comes from a format resource filled with the workshop name; request code 0 routes
      // the result to the first branch of onActivityResult.
      entity.setTitle(String.format(getResources().getString(R.string.label_share_workshop_title), workshop.name));
      entity.setImgUrl(ImageLoader.getImageUrl(workshop.iconUrl));
      entity.setContent(workshop.brief);

      Intent intent = new Intent(this, ShareAndMenuActivity.class);
      intent.putExtra("ShareEntity", entity);
      intent.putExtra("report", false);
      intent.putExtra("delete", false);
      startActivityForResult(intent, 0);
    }

  }

  private void loadWorkshopData() {

    if (NetToolUtil.isNetworkAvailable(this)) {

      requestWorkshopInfo();

    } else {

      // Offline, the load-error text goes into the name field so the header is not blank, and no
      // request is sent.
      nameText.setText(R.string.userhome_resource_load_error);
      ToastUtil.show(getApplicationContext(), R.string.connect_net);
    }
  }

  private void requestWorkshopInfo() {

    ApiClient.getInstance().getWorkshopInfo(workshopId, new ApiCallback2<ApiResponse<WorkshopInfoResult>>() {

      @Override
      public boolean isCanceled() {

        return isFinishing();
      }

      @Override
      public void onApiSuccess(ApiResponse<WorkshopInfoResult> data) {

        // Only a non-null result replaces workshop; a response without one keeps the previous
        // data.
        if (data != null && data.getResult() != null) {

          workshop = data.getResult().studio;

          refreshViews();
        }
      }

      @Override
      public void onApiFailure(int errorCode, String msg) {

        // Failure re-renders whatever workshop already holds: defaults on first load, the old data
        // on a reload.
        refreshViews();
      }
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

    try {

      // Request code 0 comes from the share screen started by shareWorkshop.
      if (requestCode == 0) {

        MyApplication.getInstance().isLoggedIn();

      } else if (requestCode == 3 && NetToolUtil.isNetworkAvailable(this) && data != null) {

        // Settings results reload the header first, then refresh only the tabs whose extras are
        // present: works for recommendWorks, members for memberType or hasChangeMemberJob, notices
        // for newBulletin.
        requestWorkshopInfo();

        if (data.hasExtra("recommendWorks")/* 作品有变化 */) {

          // Each tab is refreshed only if its fragment has been created and has the expected type.
          Fragment fragment = fragments.get(0);

          if (fragment != null && fragment instanceof MineWorksFragment) {

            ((MineWorksFragment) fragment).refreshWorks();
          }
        }

        if (data.hasExtra("memberType") || data.hasExtra("hasChangeMemberJob")) {

          Fragment fragment = fragments.get(1);

          if (fragment instanceof WorkshopMemberFragment) {

            ((WorkshopMemberFragment) fragment).refresh();
          }
        }

        if (data.hasExtra("newBulletin")) {

          Fragment fragment = fragments.get(2);

          if (fragment != null && fragment instanceof WorkshopBulletinFragment) {

            ((WorkshopBulletinFragment) fragment).refreshBulletins();
          }
        }
      }

    } catch (Exception e) {
      
      e.printStackTrace();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int tapIndex) {

    // Keeps the tab bar highlight in step when the page is changed by swiping.
    tabBar.setCurrentItem(tapIndex);

    if (tapIndex == 1) {
      StatisticsUtil.onEvent(this, "m_TopicsPost", null);
    }
  }

  /**
   * Returns the view's bounds in screen coordinates, so they can be compared with raw touch
   * coordinates.
   */
  public static RectF getScreenRect(View v) {

    int location[] = new int[2];
    v.getLocationOnScreen(location);
    return new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
  }

  private float lastTouchX; // 最后的移的X坐标
  private float lastTouchY; // 最后的移的Y坐标
  /**
   * Tracks finger speed for the current gesture; cleared and reused on each down, and released
   * only on cancel.
   */
  private VelocityTracker velocityTracker = null;
  int collapseThreshold;

  // 分发事件时处理事件
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // 右上角更多按钮处不处理事件，交由按钮处理
    if (getScreenRect(topBarMore).contains(event.getRawX(), event.getRawY())) {
      // -1000 marks the last position as unknown; the next move restarts from its own point,
      // giving dx = dy = 0, so touches that begin on the more button never drag the header.
      lastTouchX = -1000;
      lastTouchY = -1000;
      return super.dispatchTouchEvent(event);
    }

    if (MotionEvent.ACTION_DOWN == event.getAction()) { // 首次点击时
      if (velocityTracker == null) {
        // Obtained on the first down only; later gestures clear and reuse the same tracker.
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }
      velocityTracker.addMovement(event);
      lastTouchX = event.getX();
      lastTouchY = event.getY();
    } else if (MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) { // 拖动时或者拖动结束时
      if (lastTouchX == -1000 && lastTouchY == -1000) {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
      }
      // Deltas are the movement since the previous event in pixels; positive dy means the finger
      // moved down.
      int dx = (int) (event.getX() - lastTouchX);
      int dy = (int) (event.getY() - lastTouchY);
      lastTouchX = event.getX();
      lastTouchY = event.getY();
      if (velocityTracker != null) {
        velocityTracker.addMovement(event);
        // Units of 1000 give velocity in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
      }
      // 如果y轴移动距离大于x轴, 则执行顶部条动画
      if (Math.abs(dy) > Math.abs(dx)) {
        // Only mostly vertical moves reach scrollTopBar; e.g. dx = 3, dy = -10 does, dx = 12, dy =
        // 5 does not.
        if (scrollTopBar(dy)) {// 处理返回条拉动或缩小
          // 到边界时用速度判断
          if (velocityTracker != null && velocityTracker.getYVelocity() > 50) {
            // When the drag was consumed and the finger moves down faster than 50 px/s, the event
            // is kept from the children so the list does not scroll at the same time; otherwise it
            // is dispatched normally.
            return true;
          }
        }
      }
    } else if (3 == event.getAction()) { // 异常
      // The action value 3 is MotionEvent.ACTION_CANCEL; only then is the tracker released.
      recycleVelocityTracker();
    }

    return super.dispatchTouchEvent(event);
  }

  // Moves the header by its top padding; returns true when the scroll was consumed.
  private boolean scrollTopBar(int delta) {
    // A zero delta, such as the first move after the sentinel reset, changes nothing.
    if (delta == 0) {
      return false;
    }
    try {
      if (topBarImage.getVisibility() == View.VISIBLE) {
        // Measured lazily because the layout height is known only after layout; the header may
        // rise by the layout height minus 50dp, e.g. 300px - 100px = 200px at a density of 2.
        if (maxTopBarScroll == 0) {
          maxTopBarScroll = workshopLayout.getHeight() - DensityUtil.dipToPx(this, 50);
        }

        // New padding is clamped to the range from -maxTopBarScroll to 0; e.g. with max 200,
        // padding -150 and delta -80 gives -230, clamped to -200.
        int updatedTopPadding = topBarImage.getPaddingTop() + delta;
        if (updatedTopPadding < -maxTopBarScroll) {
          updatedTopPadding = -maxTopBarScroll;
        } else if (updatedTopPadding > 0) {
          updatedTopPadding = 0;
        }

        // Upward drag: move the header while it has room; once it sits at the limit, inside the
        // collapseThreshold band, show the shade and the top-bar name once.
        if (delta < 0) {
          if (updatedTopPadding != topBarImage.getPaddingTop()) {
            topBarImage.setPadding(0, updatedTopPadding, 0, 0);

            return true;
          } else if (updatedTopPadding < -maxTopBarScroll + collapseThreshold) {
            if (!topBarFaded) {
              topBarFaded = true;
              shade.setVisibility(View.VISIBLE);
              shade.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_faded));
              workshopNameText.setVisibility(View.VISIBLE);
            }
          }

        } else {
          // Downward drag: the header is restored only when the current tab's list is scrolled to
          // its very top, so the list scrolls back first.
          ListView listView = null;

          switch (viewPager.getCurrentItem()) {
          case 2:
            // Each cast expects the tab's usual fragment type; a missing fragment throws the
            // NullPointerException caught below, which ends in a return of false.
            listView = ((WorkshopBulletinFragment) fragments.get(2)).getListView();
            break;

          case 1:
            listView = ((WorkshopMemberFragment) fragments.get(1)).getListView();
            break;

          case 0:
            listView = ((MineWorksFragment) fragments.get(0)).getListView();
            break;
          }

          if (listView != null) {
            View child = listView.getChildAt(0);

            if (listView.getFirstVisiblePosition() == 0 && child != null && child.getTop() == 0) {
              // Leaving the collapse band clears the shade and hides the top-bar name.
              if (updatedTopPadding > -maxTopBarScroll + collapseThreshold) {
                topBarFaded = false;
                shade.setVisibility(View.GONE);
                shade.clearAnimation();
                workshopNameText.setVisibility(View.GONE);
              }

              // On the works tab the fragment gets the drag first, and the header moves only if it
              // declines.
              if (viewPager.getCurrentItem() == 0 && ((MineWorksFragment) fragments.get(0)).handleScroll(delta)) {

                return true;
              }

              if (updatedTopPadding != topBarImage.getPaddingTop()) {
                topBarImage.setPadding(0, updatedTopPadding, 0, 0);
                return true;
              }
            }
          } else {
            // With no list to check, the header is restored directly.
            if (updatedTopPadding > -maxTopBarScroll + collapseThreshold) {
              topBarFaded = false;
              shade.setVisibility(View.GONE);
              shade.clearAnimation();
              workshopNameText.setVisibility(View.GONE);
            }

            if (updatedTopPadding != topBarImage.getPaddingTop()) {
              topBarImage.setPadding(0, updatedTopPadding, 0, 0);
              return true;
            }
          }
        }
      }

      // With the header fully collapsed, a downward drag on the works tab is offered to that
      // fragment's handleScroll; this also runs when the header image is not visible.
      if (delta >= 0 && -maxTopBarScroll == topBarImage.getPaddingTop() && viewPager.getCurrentItem() == 0 && ((MineWorksFragment) fragments.get(0)).handleScroll(delta)) {

        return true;
      }

    } catch (NullPointerException e) {

      e.printStackTrace();
    }

    return false;
  }

  /**
   * Returns the tracker to the system pool; the next down obtains a new one.
   */
  private void recycleVelocityTracker() {
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  /**
   * Builds the three tabs on demand and records each in fragments so the activity can reach them.
   */
  class HomePagerAdapter extends FragmentPagerAdapter {

    @Override
    public int getCount() {

      return 3;
    }

    public HomePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {

      // A cached fragment is reused; otherwise the one for the position is built with the workshop
      // id, and a creation error leaves a plain empty Fragment in that slot.
      Fragment fragment = fragments.get(position);
      if (fragment == null) {

        try {

          switch (position) {
          case 0:

            fragment = new MineWorksFragment(workshopId, true);
            break;

          case 1:

            fragment = new WorkshopMemberFragment(workshopId);
            break;

          case 2:

            fragment = new WorkshopBulletinFragment(workshopId);
            break;
          }

        } catch (Throwable e) {

          logError("pageFactory[" + position + "]", e);

          fragment = new Fragment();
        }

        fragments.put(position, fragment);
      }

      return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The fragment manager may hand back an existing fragment without calling getItem, e.g.
      // after the activity is recreated, so the map is updated with whatever it returns.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments.put(position, fragment);
      return fragment;
    }
  }

  /**
   * Errors while logging are swallowed, so logError never throws from inside the catch blocks that
   * call it.
   */
  private void logError(String where, Throwable e) {

    try {

      Log.e("READW", "工作室页[" + where + "]异常: " + e, e);

    } catch (Throwable e2) {

    }
  }
}
