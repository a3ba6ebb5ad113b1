/*
 * Displays one fan group: a header with the group's name, icon, background, counts and join state,
 * above a four-tab pager of post, work and member fragments. The group id comes from the launching
 * intent; loadVfansInfo fetches the group info into vfansInfo, and bindHeader copies it into the
 * header views. The tab strip and the pager each forward selection to the other so they stay
 * aligned. Vertical drags are caught in dispatchTouchEvent and turned into changes of
 * contentView's top padding, which collapses or expands the header before the visible list
 * scrolls. Join, quit, writing and settings all read vfansInfo.tieba.member, where only the value
 * 1 counts as joined.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.VfansScrollTabpage;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.VfansInfoResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

public class VFansActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

  /**
   * Id of the group shown, read from the "groupId" intent extra, or -1 when the extra is absent.
   * It is sent unchanged with every group request.
   */
  long groupId;
  TextView memberCountText;
  TextView dynamicCountText;

  ImageView groupBackground;

  ImageView forumIcon, memberAvatar;
  TextView forumName;
  /**
   * Last successful group info response. It is null until loadVfansInfo succeeds, so every handler
   * checks it before use. Join and quit change its tieba.member in place.
   */
  VfansInfoResult vfansInfo;
  private String[] tabTitles;
  /**
   * Live fragment for each tab index, filled by the adapter. tryScrollHeader and bindHeader cast
   * each slot to the type getItem creates for that index, so the index-to-type mapping must stay
   * the same in all three places.
   */
  private Fragment[] fragments;
  private VfansScrollTabpage tabPage;
  VfansPagerAdapter pagerAdapter;
  private View settingButton;

  /**
   * Set in onCreate and cleared in onDestroy. Async callbacks check it for null so they skip view
   * updates once the activity is destroyed.
   */
  Context liveContext;

  /**
   * When true, the next onResume reloads the group info once and clears the flag.
   */
  private boolean needsReload;
  /** 上一次触摸点坐标 */
  private float lastX, lastY;
  /**
   * Container whose top padding, kept between -headerHeight and 0, sets how far the header is
   * collapsed. A padding of 0 shows the whole header.
   */
  View contentView;
  /**
   * Set after the first bindHeader pass, so later passes skip reloading the background image.
   */
  private boolean infoBound;
  /**
   * Collapse range in pixels, 200dp converted for the device; at density 3 this is 600 px.
   */
  int headerHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    liveContext = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.vfans_acitivity);
    groupId = getIntent().getLongExtra("groupId", -1);
    initViews();
    headerHeight = DensityUtil.dipToPx(this, 200);
    PushAgent.getInstance(this).onAppStart();
  }

  private void initViews() {
    findViewById(R.id.btn_back).setOnClickListener(this);
    findViewById(R.id.vfans_setting).setOnClickListener(this);
    forumIcon = (ImageView) findViewById(R.id.v_prefile);
    memberAvatar = (ImageView) findViewById(R.id.activity_member_prefile);
    groupBackground = (ImageView) findViewById(R.id.v_group_bg);
    forumName = (TextView) findViewById(R.id.v_name);
    memberCountText = (TextView) findViewById(R.id.v_mem_count);
    dynamicCountText = (TextView) findViewById(R.id.v_dynamic_count);

    findViewById(R.id.activity_member_layout).setOnClickListener(this);
    findViewById(R.id.join).setOnClickListener(this);

    contentView = findViewById(R.id.vfans_view);

    pagerAdapter = new VfansPagerAdapter(getSupportFragmentManager());
    final CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.pager);

    tabPage = (VfansScrollTabpage) findViewById(R.id.vfans_scrollview);
    final Activity activity = this;
    // This tab order fixes the event ids below, the fragment types in getItem and the casts in
    // tryScrollHeader. Index 3 is the member tab, the only one backed by a ScrollView.
    tabTitles = new String[] {"最新", "只看圈主", "作品", "成员"};
    tabPage.setTabs(tabTitles, 4);
    tabPage.setOnSelectedListener(new VfansScrollTabpage.OnTabSelectedListener() {
      @Override
      public void onTabSelected(VfansScrollTabpage tabView, int index) {
        viewPager.setCurrentItem(index);
        String eventId = "";
        Map<String, String> map = new HashMap<String, String>();
        // The analytics parameter "forum" is "name(id)"; for example, name "abc" and id 12 give
        // "abc(12)". It is left out when the info or the name is missing, and the event is then
        // sent with an empty map.
        if (vfansInfo != null && vfansInfo.tieba != null && !StringUtil.isBlank(vfansInfo.tieba.name)) {
          map.put("forum", String.format("%s(%d)", vfansInfo.tieba.name, vfansInfo.tieba.id));
        }
        switch (index) {
          case 0:
            eventId = "vfan_tab_newest_click";
            break;
          case 1:
            eventId = "vfan_tab_master_click";
            break;
          case 2:
            eventId = "vfan_tab_work_click";
            break;
          case 3:
            eventId = "vfan_tab_member_click";
            break;
        }
        StatisticsUtil.onEvent(activity, eventId, map);
      }
    });

    fragments = new Fragment[4];
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(VFansActivity.this);
    // A limit of 4 covers all four pages, so every tab's fragment is created and kept alive. Its
    // fragments slot is therefore filled even before the user visits that tab.
    viewPager.setOffscreenPageLimit(4);
    viewPager.setCanScroll(true);
    settingButton = findViewById(R.id.vfans_setting);
    settingButton.setOnClickListener(VFansActivity.this);
    findViewById(R.id.vfans_search).setOnClickListener(VFansActivity.this);
    findViewById(R.id.v_write).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String eventId = "vfans_write_post";
        StatisticsUtil.onEventLabel(activity, eventId, (String) null);
        Map<String, String> map = new HashMap<String, String>();
        if (vfansInfo != null && vfansInfo.tieba != null && !StringUtil.isBlank(vfansInfo.tieba.name)) {
          map.put("forum", String.format("%s(%d)", vfansInfo.tieba.name, vfansInfo.tieba.id));
        }
        StatisticsUtil.onEvent(activity, "vfan_write_click", map);
        // Login is checked before membership, so a logged-out user gets the login dialog even when
        // no group info has loaded.
        if (MyApplication.getInstance().isLoggedIn()) {
          // member is a boxed value, so the null check must come before == 1, which unboxes it.
          // Only 1 means joined.
          if (vfansInfo != null && vfansInfo.tieba != null && vfansInfo.tieba.member != null && vfansInfo.tieba.member == 1) {
            Intent intent = new Intent(activity, WritePostActivity.class);
            intent.putExtra("forumId", groupId);
            intent.putExtra("fansGroup", true);
            activity.startActivity(intent);
          } else {
            ToastUtil.showToast(activity, "只有该圈成员才可以发表动态！");
          }
        } else {
          UiUtil.showLoginDialog(activity, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
        }
      }
    });
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The last point is stored on every event, so each MOVE delta is measured from the previous
    // event, not from the start of the gesture. For example, y 500 followed by y 470 gives deltaY
    // -30.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      lastX = ev.getX();
      lastY = ev.getY();
    } else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
      int deltaX = (int) (ev.getX() - lastX);
      int deltaY = (int) (ev.getY() - lastY);
      lastX = ev.getX();
      lastY = ev.getY();
      // Only moves that are more vertical than horizontal can drive the header, so horizontal
      // swipes still reach the pager.
      if (Math.abs(deltaY) > Math.abs(deltaX)) {
        if (tryScrollHeader(deltaY)) {
          // Consuming the event keeps it from the child views, so the list does not also scroll by
          // the distance the header moved.
          return true;
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * 根据纵向滑动距离调整头部的上内边距，返回是否已处理该滑动
   */
  private boolean tryScrollHeader(final int deltaY) {
    // A zero delta or a hidden content view leaves the event to the children.
    if (deltaY == 0 || contentView.getVisibility() != View.VISIBLE)
      return false;
    final int index = tabPage.getCurrentItemIndex();
    // A slot stays null until the adapter has created that page.
    if (index < 0 || index >= fragments.length || fragments[index] == null)
      return false;
    PullToRefreshListView listView = null;
    ScrollView scrollView = null;
    switch (index) {
      case 0:
        listView = ((NewestFragment) fragments[index]).getListView();
        break;
      case 1:
        listView = ((PostListFragment) fragments[index]).getListView();
        break;
      case 2:
        listView = ((WorkListFragment) fragments[index]).getListView();
        break;
      case 3:
        scrollView = ((GroupMemberFragment) fragments[index]).getScrollView();
        break;
    }

    int height;
    if (index == 3) {
      if (scrollView == null)
        return false;
      // Clamp example with headerHeight 600: padding -590 and deltaY -30 give -620, which is
      // clamped to -600. A further upward move yields -600 again, equal to the padding, so false
      // is returned and the ScrollView scrolls instead.
      height = contentView.getPaddingTop() + deltaY;
      if (height < -headerHeight)
        height = -headerHeight;
      else if (height > 0)
        height = 0;

      if (deltaY < 0) {
        if (height == contentView.getPaddingTop())
          return false;
      } else {
        // Expanding is allowed only when the member ScrollView is at its top, so a downward drag
        // first scrolls its content back up.
        if (scrollView.getScrollY() != 0)
          return false;
        if (height == contentView.getPaddingTop())
          return false;
      }
    } else {
      if (listView == null)
        return false;
      // A nonzero scroll on the pull-to-refresh wrapper means a pull is under way, so the header
      // is left alone and the pull continues.
      if (listView.getScrollY() != 0)
        return false;

      // Same clamping as the member tab. With padding 0 and deltaY 40 the sum is 40, clamped to 0;
      // that equals the current padding, so the header is already open and the drag falls through
      // to the list.
      height = contentView.getPaddingTop() + deltaY;
      if (height < -headerHeight)
        height = -headerHeight;
      else if (height > 0)
        height = 0;
      if (deltaY < 0) { // 向上滑动，直到contentView高度为-headerHeight
        if (height == contentView.getPaddingTop())
          return false;

      } else {// 向下滑动，直到listview(scrollview)滑动到顶部
        ListView lv = listView.getrefreshableView();
        if (lv == null)
          return false;

        View view = lv.getChildAt(0);
        // A downward move expands the header only when the first visible row is position 0 and
        // sits flush with the top, meaning the list is fully scrolled up.
        if (lv.getFirstVisiblePosition() != 0 || view == null || view.getTop() != 0)
          return false;
        if (height == contentView.getPaddingTop())
          return false;
      }
    }
    // Changing the padding shifts the header and the content together. Returning true tells
    // dispatchTouchEvent to consume the event.
    contentView.setPadding(0, height, 0, 0);
    return true;
  }

  /**
   * Copies vfansInfo into the header views and returns without changes if no info has loaded. It
   * runs again after each successful reload.
   */
  private void bindHeader() {
    if (vfansInfo == null)
      return;
    // The settings entry is shown only when the response marks the group editable; the click
    // handler checks membership again.
    if (vfansInfo.isEditable) {
      findViewById(R.id.vfans_setting).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.vfans_setting).setVisibility(View.GONE);
    }

    final Forum forum = vfansInfo.tieba;
    if (forum != null) {
      findViewById(R.id.vfans_search).setVisibility(View.VISIBLE);
      if (!StringUtil.isBlank(forum.name))
        forumName.setText(forum.name);
      if (!StringUtil.isBlank(forum.iconUrl)) {
        // Relative icon paths get the image host prefix. The field is rewritten in place, so later
        // binds and the Forum object passed to settings or search carry the full URL.
        if (!forum.iconUrl.startsWith("http")) {
          forum.iconUrl = "http://img.cdn.example" + forum.iconUrl;
        }
        ImageLoader.loadImage(VFansActivity.this, forum.iconUrl, forumIcon, true);
      }
      // infoBound limits the background load to the first bind, so later reloads keep the image
      // already shown.
      if (!StringUtil.isBlank(forum.borderImage) && !infoBound) {
        if (!forum.borderImage.startsWith("http")) {
          forum.borderImage = "http://img.cdn.example" + forum.borderImage;
        }
        ImageLoader.loadImage(VFansActivity.this, forum.borderImage, groupBackground, true);
      }

      // The label falls back to a default word when memberName is blank. For example, memberName
      // "Fans" with 35 members gives "Fans 35".
      memberCountText.setText(String.format("%s %d", StringUtil.isBlank(forum.memberName) ? "成员" : forum.memberName, forum.memberCounts));

      dynamicCountText.setText(String.format("%s %d", StringUtil.isBlank(forum.subjectName) ? "动态" : forum.subjectName, forum.tieCounts));

      final TextView joinText = (TextView) findViewById(R.id.join);
      // Only member == 1 shows the joined label; null or any other value shows the join prompt.
      joinText.setText(forum.member != null && forum.member == 1 ? "已加入" : "加入该圈");

      // 绑定圈介绍
      if (!StringUtil.isBlank(forum.brief) && fragments[3] != null) {
        ((GroupMemberFragment) fragments[3]).setInstruction(forum.brief);
      }

    }
    // The avatar for the activity-member entry loads only when the response carries a non-blank
    // URL.
    if (vfansInfo.actUser != null && !StringUtil.isBlank(vfansInfo.actUser.getAvatarUrl())) {
      ImageLoader.loadAvatar(VFansActivity.this, vfansInfo.actUser.getAvatarUrl(), memberAvatar);
    }
    infoBound = true;
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageSelected(int position) {
    // Pager swipes update the tab strip here, while the tab listener moves the pager in the other
    // direction.
    tabPage.setCurrentItemInex(position);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        finish();
        break;
      // Opening settings needs login, an editable group and membership. The result comes back to
      // onActivityResult under request code 0.
      case R.id.vfans_setting: {
        if (MyApplication.getInstance().isLoggedIn()) {
          if (vfansInfo != null && vfansInfo.isEditable && vfansInfo.tieba != null && vfansInfo.tieba.member != null
              && vfansInfo.tieba.member == 1) {
            Intent intent = new Intent(VFansActivity.this, VFansSettingsActivity.class);
            intent.putExtra("forum", vfansInfo.tieba);
            startActivityForResult(intent, 0);
          } else {
            ToastUtil.showToast(VFansActivity.this, "您无权设置该圈信息");
          }
        } else {
          UiUtil.showLoginDialog(VFansActivity.this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
        }
      }

        break;
      case R.id.vfans_search: {
        Intent intent = new Intent(VFansActivity.this, PostSearchActivity.class);
        intent.putExtra("barType", 2);
        // The forum is attached only once info has loaded; otherwise the search screen opens
        // without it.
        if (vfansInfo != null && vfansInfo.tieba != null) {
          intent.putExtra("forum", vfansInfo.tieba);
        }
        startActivity(intent);
        break;
      }
      case R.id.join: {
        toggleMembership();
        break;
      }
      case R.id.activity_member_layout: {
        Map<String, String> map = new HashMap<String, String>();
        if (vfansInfo != null && vfansInfo.tieba != null && !StringUtil.isBlank(vfansInfo.tieba.name)) {
          map.put("forum", String.format("%s(%d)", vfansInfo.tieba.name, vfansInfo.tieba.id));
        }
        StatisticsUtil.onEvent(this, "vfan_activity_member_click", map);
        // The click event is logged even when no info has loaded, but the member list opens only
        // once tieba's id is known.
        if (vfansInfo != null && vfansInfo.tieba != null) {
          Intent intent = new Intent(this, VFansActivitymemberActivity.class);
          intent.putExtra("groupId", vfansInfo.tieba.id);
          startActivity(intent);
        }
        break;
      }
      default:
        break;
    }

  }

  /**
   * Leaves the group after a confirmation dialog when member is 1, and otherwise joins directly.
   * It does nothing before group info has loaded. On success, both paths update member and the
   * join label without refetching.
   */
  private void toggleMembership() {
    if (vfansInfo == null || vfansInfo.tieba == null)
      return;
    if (vfansInfo.tieba.member != null && vfansInfo.tieba.member == 1) {// 已加入该圈圈
      Map<String, String> map = new HashMap<String, String>();
      if (vfansInfo != null && vfansInfo.tieba != null && !StringUtil.isBlank(vfansInfo.tieba.name)) {
        map.put("forum", String.format("%s(%d)", vfansInfo.tieba.name, vfansInfo.tieba.id));
      }
      StatisticsUtil.onEvent(this, "vfan_exist_click", map);
      final Dialog dialog = new Dialog(VFansActivity.this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.show();
      WindowManager manager = (WindowManager) VFansActivity.this.getSystemService(Context.WINDOW_SERVICE);
      int width = manager.getDefaultDisplay().getWidth();

      // The dialog is as wide as the screen less 40 pixels, with its height wrapped to the
      // content.
      dialog.getWindow().setLayout(width - 40, LayoutParams.WRAP_CONTENT);
      View inflate = LayoutInflater.from(VFansActivity.this).inflate(R.layout.clean_cache_dialog, null);
      TextView textView = (TextView) inflate.findViewById(R.id.tip_txt);
      textView.setText("\n您确定要退出该圈吗？\n\n");
      dialog.setContentView(inflate);

      // The layout's confirm button is relabeled as the cancel button and its cancle button as the
      // confirm button. The listeners below follow the new labels, not the ids.
      Button cannelBtn = (Button) inflate.findViewById(R.id.confirm);
      cannelBtn.setText("取消");
      cannelBtn.setBackgroundResource(R.drawable.grey_dark_btn_style);
      Button confirmBtn = (Button) inflate.findViewById(R.id.cancle);
      confirmBtn.setText("确定");
      confirmBtn.setBackgroundResource(R.drawable.green_btn_style);
      final Activity activity = this;
      confirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // Without network the dialog stays open and no request is sent.
          if (!NetToolUtil.isNetworkAvailable(activity)) {
            ToastUtil.showToast(activity, getString(R.string.connect_net));
            return;
          }
          ApiClient.getInstance().quitVfansGroup(groupId, new ApiCallback2<ApiResponse>() {

            @Override
            public void onSuccess(ApiResponse response) {
              // liveContext and isFinishing together skip UI work once the activity is finishing
              // or destroyed.
              if (liveContext == null || isFinishing())
                return;
              if (response.isSuccess()) {
                // Setting member to null reads as not joined everywhere, since every check needs
                // member to be non-null and equal to 1.
                vfansInfo.tieba.member = null;
                ToastUtil.showToast(getApplicationContext(), "已退出该群");
                TextView joinText = (TextView) findViewById(R.id.join);
                joinText.setText("加入该圈");
              } else {
                ToastUtil.showToast(getApplicationContext(), response.getMsg());
              }
            }

            @Override
            public void onError(int status, String msg) {
              if (isFinishing())
                return;
              ToastUtil.showToast(getApplicationContext(), msg);
            }

            @Override
            public boolean isCanceled() {
              return isFinishing();
            }
          });
          // The dialog closes as soon as the request is sent, and the outcome is shown later as a
          // toast.
          dialog.dismiss();

        }
      });
      cannelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

    } else {// 加入圈
      Map<String, String> map = new HashMap<String, String>();
      if (vfansInfo != null && vfansInfo.tieba != null && !StringUtil.isBlank(vfansInfo.tieba.name)) {
        map.put("forum", String.format("%s(%d)", vfansInfo.tieba.name, vfansInfo.tieba.id));
      }
      StatisticsUtil.onEvent(this, "vfan_join_click", map);
      // Network and login are checked after the click event is logged, so the event also counts
      // attempts that never reach the server.
      if (!NetToolUtil.isNetworkAvailable(this)) {
        ToastUtil.showToast(this, getString(R.string.connect_net));
        return;
      }
      if (!MyApplication.getInstance().isLoggedIn()) {
        UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
        return;
      }
      ApiClient.getInstance().joinVfansGroup(groupId, new ApiCallback2<ApiResponse>() {

        @Override
        public void onSuccess(ApiResponse response) {
          if (liveContext == null || response == null || isFinishing())
            return;
          if (response.isSuccess()) {
            // Marks the group as joined locally, which enables writing, settings and the quit path
            // without a reload.
            vfansInfo.tieba.member = 1;
            TextView joinText = (TextView) findViewById(R.id.join);
            joinText.setText("已加入");
            ToastUtil.showToast(getApplicationContext(), "成功加入");
          } else {
            ToastUtil.showToast(getApplicationContext(), response.getMsg());
          }
        }

        @Override
        public void onError(int status, String msg) {
          if (liveContext == null || isFinishing())
            return;
          ToastUtil.showToast(getApplicationContext(), msg);
        }

        @Override
        public boolean isCanceled() {
          return isFinishing();
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Nulling this makes late request callbacks skip their view updates.
    liveContext = null;
  }

  /**
   * Fetches group info for groupId and rebinds the header on success. Without network it shows a
   * toast and sends nothing. Errors and failed responses only show a toast, leaving the previous
   * vfansInfo in place.
   */
  public void loadVfansInfo() {
    if (!NetToolUtil.isNetworkAvailable(this)) {
      ToastUtil.showToast(this, getString(R.string.connect_net));
      return;
    }
    final Activity activity = this;
    ApiClient.getInstance().getVfansInfo(groupId, new ApiCallback2<ApiResponse<VfansInfoResult>>() {

      @Override
      public void onError(int status, String msg) {
        if (liveContext == null || isFinishing())
          return;
        ToastUtil.showToast(activity, msg);
      }

      @Override
      public void onSuccess(ApiResponse<VfansInfoResult> response) {
        if (liveContext == null || response == null || isFinishing())
          return;
        if (response.isSuccess()) {
          vfansInfo = response.getResult();
          bindHeader();
        } else {
          ToastUtil.showToast(activity, response.getMsg());
        }
      }

      @Override
      public boolean isCanceled() {
        return isFinishing();
      }
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads only when the settings screen (request code 0) returns RESULT_OK with network
    // available, so edits appear in the header.
    if (requestCode == 0 && resultCode == Activity.RESULT_OK && NetToolUtil.isNetworkAvailable(this)) {
      loadVfansInfo();
    }
  }

  /**
   * Fixed four-page adapter that records each page's fragment in the fragments array.
   */
  class VfansPagerAdapter extends FragmentPagerAdapter {

    public VfansPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return 4;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
      // The super call returns the fragment the manager already holds for this position, or a new
      // one from getItem. Recording it here also covers fragments restored after recreation, when
      // getItem is not called.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments[position] = fragment;
      return fragment;
    }

    @Override
    public Fragment getItem(final int position) {
      // Positions outside 0..3 return null; getCount keeps the pager from asking for them.
      Fragment fragment = null;
      if (position == 0) {
        fragment = new NewestFragment();
        fragments[position] = fragment;
      } else if (position == 1) {
        fragment = new PostListFragment();
        fragments[position] = fragment;
      } else if (position == 2) {
        fragment = new WorkListFragment();
        fragments[position] = fragment;
      } else if (position == 3) {
        fragment = new GroupMemberFragment();
        fragments[position] = fragment;
      }
      return fragment;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (needsReload) {
      // The flag is cleared before loading, so each request causes exactly one reload even if the
      // load fails.
      needsReload = false;
      loadVfansInfo();
    }
  }
}
