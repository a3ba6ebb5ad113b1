/*
 * Hosts the app's main screen: a five-page pager switched by a bottom tab bar, with a custom
 * action bar whose buttons and title change per page. onCreate builds the views and registers with
 * MyApplication; it then asks for the privacy notice (first run) and storage permission. The pager
 * itself is only attached once the application reports its task ready through onTaskStateChanged.
 * initViewPager then usually runs the rest of startup in Readw_tail, which registers the broadcast
 * receivers that onDestroy later unregisters. The static currentTabIndex is shared by
 * onPageSelected, onResume and refreshTabState. Fragment fields are filled lazily by the adapter,
 * so every method that touches them checks for null first.
 */
package com.duowan.groundhog.mctools.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwBootFix;
import com.duowan.groundhog.mctools.activity.base.permission.BasePermissionActivity;
import com.duowan.groundhog.mctools.activity.base.permission.PermissionListener;
import com.duowan.groundhog.mctools.activity.base.permission.PermissionRequest;
import com.duowan.groundhog.mctools.activity.community.CommunityTabsFragment;
import com.duowan.groundhog.mctools.activity.community.PostSearchActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.fragment.McResourceSearchActivity;
import com.duowan.groundhog.mctools.activity.fragment.ToolResourceFragment;
import com.duowan.groundhog.mctools.activity.fragment.ToolboxFragment;
import com.duowan.groundhog.mctools.activity.headlines.HeadlinesFragment2;
import com.duowan.groundhog.mctools.activity.message.MessageBroadCastReceiver;
import com.duowan.groundhog.mctools.activity.message.MessageCenterPrefs;
import com.duowan.groundhog.mctools.activity.message.MessageCommentAllReplyActivity;
import com.duowan.groundhog.mctools.activity.message.PrivateChatMainActivity;
import com.duowan.groundhog.mctools.activity.message.SystemMessageActivity;
import com.duowan.groundhog.mctools.activity.message.SystemOfficialActivity;
import com.duowan.groundhog.mctools.activity.mine.MineFragment;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.setting.SystemSettings;
import com.duowan.groundhog.mctools.activity.signin.SigninActivity;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.activity.vip.VipStateActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoManagerActivity;
import com.duowan.screenrecorder.ScreenRecorderUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.TipDialog;
import com.selbezo.base.BaseApp;
import com.selbezo.base.Engine;
import com.selbezo.compat.ReadwUi;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.core.world.LevelManager;
import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.FirstEnterAppResult;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.netapi.VipApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.LevelDataLoadListener;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.util.OptionsUtil;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DateUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BasePermissionActivity implements
		View.OnClickListener, BaseApp.TaskStateListener, BaseApp.TaskListener,
		LevelDataLoadListener {

	/**
	 * Static, so it outlives this instance. -1 means no tab chosen yet, and refreshTabState turns
	 * it into 0 before selecting a page. onCreate seeds it from the "SelectPoint" extra, and every
	 * page change overwrites it.
	 */
	public static int currentTabIndex = -1;
	private ImageView startMcButton;
	private ActionBar actionBar;
	private CustomViewPager viewPager;
	/**
	 * Maps pager positions 0 to 4 to their fragments. MainPagerAdapter.getItem fills it, so each
	 * position is built at most once per activity.
	 */
	private Map<Integer, Fragment> fragmentCache;
	private FeedbackAgent feedbackAgent;
	/**
	 * Wall-clock time of the last unread-count request, used by checkUnreadMessages for its 30
	 * second throttle. 0 means no request has been made yet.
	 */
	private long lastMessageCheckTime;
	/**
	 * Inventory that applyInventoryResult edits by index. Results for request code 5346 are
	 * dropped while this is null.
	 */
	private List<InventorySlot> slots;

	private ToolResourceFragment resourceFragment;
	private ToolboxFragment toolFragment;
	private CommunityTabsFragment communityFragment;
	private MineFragment mineFragment;
	/**
	 * Assigned in Readw_tail. It stays null until the pager has been initialised.
	 */
	public static PushAgent pushAgent;
	/**
	 * While false, every configuration change forces the screen back to portrait.
	 */
	private boolean orientationLocked;
	private BroadcastReceiver customMessageReceiver;
	public static long defaultDelayMillis = 5 * 1000;

	/**
	 * Created on the first community-tab click. It decides whether that click also refreshes the
	 * community hot list.
	 */
	ClickThrottle communityGate;
	PackageChangeReceiver packageReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the false set at the start of onCreate, so the splash is enabled again once this
		// screen is gone.
		StarActivity.splashEnabled = true;
		SettingsStore.initialized = false;
		resourceFragment = null;
		toolFragment = null;
		// Both receivers exist only if Readw_tail ran. An IllegalArgumentException from an
		// unregistered receiver is printed, and the field is then left as it was.
		if (customMessageReceiver != null) {
			try {
				unregisterReceiver(customMessageReceiver);
				customMessageReceiver = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (packageReceiver != null) {
			try {
				unregisterReceiver(packageReceiver);
				packageReceiver = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// The casts choose between the two removeListener overloads, since this class implements
		// both listener types. They must match the two addListener calls in onCreate.
		MyApplication.getInstance().removeListener((BaseApp.TaskStateListener) this);
		MyApplication.getInstance().removeListener((BaseApp.TaskListener) this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the splash is already off while the activity is being
		// created.
		StarActivity.splashEnabled = false;
		super.onCreate(savedInstanceState);
		// A failure here is only printed; creation continues without it.
		try {
			ReadwUi.install(getApplication());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		setContentView(R.layout.main_layout);

		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_btn_style));

		// The header is inflated without a parent and installed as the action bar's custom view.
		// bindTabListeners later looks up R.id.setting inside it, so this must run first.
		headerView = LayoutInflater.from(this).inflate(R.layout.main_top_view,
				null);
		actionBar.setCustomView(headerView, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		fragmentCache = new HashMap<Integer, Fragment>();

		findViewById(R.id.sys_setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								SystemSettings.class));
					}
				});
		findViewById(R.id.local_res_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startActivity(new Intent(MainActivity.this,
									MyResourceActivity.class));
							StatisticsUtil.onEvent((Context) MainActivity.this,
									"resources_tool_myresources", (String) null);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
		findViewById(R.id.signin_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							StatisticsUtil.onEvent((Context) MainActivity.this, "click_signin",
									(String) null);
							if (MyApplication.getInstance().isLogin()) {
								startActivity(new Intent(MainActivity.this,
										SigninActivity.class));
							} else {
								UiUtil.startLoginActivity(MainActivity.this,
										"", "");
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
		bmModifyLayout = findViewById(R.id.bm_modify_layout);
		bmMapLayout = findViewById(R.id.bm_map_layout);
		bmNewsLayout = findViewById(R.id.bm_news_layout);
		communityLayout = findViewById(R.id.community_layout);
		mineLayout = findViewById(R.id.mine_layout);

		changeCheck = (CheckBox) findViewById(R.id.change_check);
		resourceCheck = (CheckBox) findViewById(R.id.resource_check);
		newsCheck = (CheckBox) findViewById(R.id.news_check);
		communityCheck = (CheckBox) findViewById(R.id.community_check);
		mineCheck = (CheckBox) findViewById(R.id.mine_check);

		changeTxt = (TextView) findViewById(R.id.change_txt);
		resourceTxt = (TextView) findViewById(R.id.resource_txt);
		newsTxt = (TextView) findViewById(R.id.news_txt);
		communityTxt = (TextView) findViewById(R.id.community_txt);
		mineTxt = (TextView) findViewById(R.id.mine_txt);

		mineTip = (ImageView) findViewById(R.id.mine_tip);
		resourceTip = (ImageView) findViewById(R.id.resource_tip);
		communityTip = (ImageView) findViewById(R.id.community_tip);
		barName = (TextView) findViewById(R.id.bar_name);

		// No adapter exists yet; it is attached later by initViewPager. A limit of 5 with five
		// pages keeps every page alive once created.
		viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
		viewPager.setOffscreenPageLimit(5);
		viewPager.setCurrentItem(0, false);
		viewPager.setOnPageChangeListener(pageChangeListener);

		// A caller can preselect a tab with "SelectPoint". With no extra the index stays -1 until
		// refreshTabState defaults it to 0.
		currentTabIndex = getIntent().getIntExtra("SelectPoint", -1);
		startMcButton = (ImageView) findViewById(R.id.startmc);

		// Needs the tab views and startMcButton found above; calling it earlier would dereference
		// null fields.
		bindTabListeners();
		// After this, onTaskStateChanged can fire and build the pager, and onTaskComplete can
		// update the resource tip.
		MyApplication.getInstance().addListener((BaseApp.TaskStateListener) this);
		MyApplication.getInstance().addListener((BaseApp.TaskListener) this);

		final SharedPreferences prefs = LauncherUtil
				.getPrefs(Context.MODE_PRIVATE);
		// The flag is 1 only after the user confirmed the notice dialog. Until then every launch
		// shows it: cancel or Back ends the whole process, and confirm stores 1 and goes on to the
		// permission check.
		if (prefs.getInt("PrivateAnnotationNotify", 0) != 1) {
			final TipDialog tipDialog = new TipDialog(this,
					R.layout.permisstion_notation, R.style.loading_dialog);
			tipDialog
					.setCallback(new TipDialog.ContentCallback() {
						@Override
						public void onInit(View contentView) {
							contentView.findViewById(R.id.cancel)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											tipDialog.dismiss();
											exitApp();
										}
									});
							contentView
									.findViewById(R.id.confirm)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											tipDialog.dismiss();
											prefs.edit()
													.putInt("PrivateAnnotationNotify",
															1).apply();
											checkStoragePermission();
										}
									});
						}
					});
			tipDialog.setCanceledOnTouchOutside(false);
			tipDialog.show();
			// Returning true for every key consumes all key events on the dialog. Only Back acts,
			// and it exits the app like the cancel button.
			tipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						exitApp();
					}
					return true;
				}
			});
		} else {
			checkStoragePermission();
		}
	}

	/**
	 * Returns at once if read access to storage is already granted, even when the phone-state
	 * permission is not. Otherwise it asks for all three permissions under request code 201; any
	 * denial ends the process.
	 */
	public void checkStoragePermission() {
		if (PermissionRequest.hasPermissions(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}
		startPermissionRequest(
				201,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE, },
				"盒子需要有读写存储、电话状态权限才可以正常工作哦",
				new PermissionListener() {
					@Override
					public void onPermissionsGranted(int requestCode,
							String... permissions) {
						Log.d("MainActivity", "all permission granted");
					}

					@Override
					public void onPermissionsDenied(int requestCode,
							String... permissions) {
						exitApp();
					}
				});
	}

	/**
	 * Attaching the adapter first matters because Readw_tail, through handleLaunchIntent and
	 * refreshTabState, selects pages. When Readw_takeDefer returns true, the rest of startup is
	 * not run from here.
	 */
	private void initViewPager() throws Throwable {
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		if (ReadwBootFix.Readw_takeDefer()) {
			return;
		}
		Readw_tail();
	}

	/**
	 * Finishes startup after the pager exists. The order of these steps is not free: the two
	 * receivers registered here are the ones onDestroy unregisters, and pushAgent is assigned
	 * here.
	 */
	private void Readw_tail() throws Throwable {
		feedbackAgent = new FeedbackAgent(MainActivity.this);
		handleLaunchIntent();
		MyApplication app = MyApplication.getInstance();

		checkLoginStatus();
		recordFirstEnter();

		UiUtil.reportInstalledGame(this, "");
		// The right button has work only on page 2, where it opens resource search with baseTypeId
		// 10086, and on page 3, where it opens post search. onPageSelected hides the button on the
		// other pages.
		findViewById(R.id.right_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (viewPager.getCurrentItem() == 2) {
							Intent intent = new Intent(MainActivity.this,
									McResourceSearchActivity.class);
							intent.putExtra("baseTypeId", 10086);
							startActivity(intent);
						} else if (viewPager.getCurrentItem() == 3) {
							startActivity(new Intent(MainActivity.this,
									PostSearchActivity.class));
						}
					}
				});

		showResourceTip();

		// With push enabled, the push channel is started and bound to the user id if someone is
		// logged in; otherwise it is stopped.
		if (app.isMessagePushEnabled()) {
			app.startMessagePush((Context) MainActivity.this);
			if (app.isLogin())
				app.bindMessagePushUser(app.getLoginUserId());
		} else {
			app.stopMessagePush(MainActivity.this);
		}

		// The push agent is enabled only when push is on, but onAppStart runs in either case.
		pushAgent = PushAgent.getInstance(this);
		if (app.isMessagePushEnabled()) {
			pushAgent.enable(new IUmengCallback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(String code, String message) {
				}
			});
		}
		pushAgent.onAppStart();

		// Any broadcast with this custom action lights the Mine tab's tip.
		customMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"duowan_action_umeng_custom_message")) {
					showMineTip();
				}
			}
		};
		IntentFilter userIntentFilter = new IntentFilter();
		userIntentFilter.addAction("duowan_action_umeng_custom_message");
		registerReceiver(customMessageReceiver, userIntentFilter);

		CrashHandler.getInstance().init(this);

		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					OptionsUtil.setAutoLoadLevel(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		clearMapCache();

		// After a 200 ms delay, a background thread decides whether to ask for notifications. The
		// dialog is considered when the "unchecked" flag is not set, or when the installed version
		// code is higher than the stored one. For example, stored 0 and installed 120 means the
		// check runs even with the flag set. It is shown only if notifications are off, posted
		// back to the UI thread, and skipped if the activity is finishing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Engine.getInstance().getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {

							SharedPreferences prefs = LauncherUtil
									.getPrefs(1);
							final int versionCode = McInstallInfoUtil
									.getVersionCode(MainActivity.this,
											getPackageName());
							int lastVersion = prefs.getInt("versionCode", 0);

							boolean runShow = prefs
									.getBoolean(
											"notification_state_uncheck", false);
							if (!runShow || versionCode > lastVersion) {
								if (!UiUtil
										.isNotificationEnabled(MainActivity.this)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (isFinishing())
												return;
											UiUtil.showNoticeDialog(
													MainActivity.this,
													versionCode);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 200L);

		// Remove an empty or broken resource_packs.txt left in the game folder
		try {
			File resourcePacksTxt = new File(
					Environment.getExternalStorageDirectory(),
					"games/com.mojang/minecraftpe/resource_packs.txt");
			// A directory or a 0-byte file is deleted outright. A file of 1 to 9 bytes is read and
			// deleted unless it contains the marker word checked below. A file of 10 bytes or more
			// is never touched.
			if (resourcePacksTxt.exists()) {
				long size = resourcePacksTxt.length();
				if (resourcePacksTxt.isDirectory() || size == 0) {
					resourcePacksTxt.delete();
				} else if (size < 10) {
					String content = FileUtil.readFileText(resourcePacksTxt
							.getAbsolutePath());
					if (content.indexOf("Minecraft") < 0) {
						resourcePacksTxt.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ScreenRecorderUtils.updateBlackWhiteList(this);
		Beta.checkUpgrade(false, false);
		TexturePackManager.cleanIncompatiblePacks(this);
		// Emoticon packs load on the executor, and any Throwable is swallowed, so a failure leaves
		// them unloaded without an error.
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					EmoticonManager.loadPacks();
				} catch (Throwable e) {
				}
			}
		});
		// The sign-in shortcut is added at most once. The created flag is stored before adding, so
		// a failure in addShortcut is not retried.
		if (SettingsStore.isShowNewsOption(this)) {
			if (!SettingsStore.isShortcutCreated(this)) {
				SettingsStore.setShortcutCreated(this);
				UiUtil.addShortcut(MainActivity.this,
						R.drawable.sign_shortcut, "",
						"com.duowan.groundhog.mctools.activity.signin.SigninActivity");
			}
		}
		refreshTabState();

		StatisticsUtil.onEvent((Context) this, "start_mc_version_proportion/"
				+ GameWorldManager.getGameTypeCode(this), (String) null);
		// Package broadcasts carry a "package:" URI, so the filter needs this data scheme or none
		// of the four actions would be delivered.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		packageReceiver = new PackageChangeReceiver();
		registerReceiver(packageReceiver, filter);
	}

	/**
	 * Builds the pager the first time task 0 of this type is ready. The adapter check keeps later
	 * state changes from building it again.
	 */
	@Override
	public void onTaskStateChanged(int type, int oldState, int newState) {
		try {
			if (MyApplication.getInstance().isTaskReady(0, type)) {
				if (viewPager == null || viewPager.getAdapter() == null)
					initViewPager();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the first launch of each day for a logged-in user with a network connection. The
	 * date is stored only after a non-null success, so a failed request is retried on the next
	 * call the same day. When status is 1 the server's non-blank tip is shown as a toast.
	 */
	private void recordFirstEnter() {
		if (MyApplication.getInstance().isLogin() && NetToolUtil.isNetworkAvailable(this)) {
			try {
				final String today = new SimpleDateFormat("yyyy-M-d")
						.format(new Date());
				final SharedPreferences sharedPreferences = this
						.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				String savedDate = sharedPreferences.getString(
						"first_enter_date", null);
				Log.i("sss", "currentDate:" + today + ", savedDate:"
						+ savedDate);
				if (StringUtil.isBlank(savedDate) || !today.equals(savedDate)) {
					ApiClient.getInstance().fetchFirstEnterApp(
							new ApiCallback2<FirstEnterAppResult>() {

								@Override
								public void onSuccess(FirstEnterAppResult result) {
									try {
										if (result != null) {
											if (isFinishing())
												return;

											if (result.status == 1) {
												if (!StringUtil.isBlank(result.tip)) {
													UiUtil.showToast(
															MainActivity.this,
															result.tip);
												}
											}
											SharedPreferences.Editor editor = sharedPreferences
													.edit();
											editor.putString("first_enter_date",
													today);
											editor.apply();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onError(int code, String msg) {
								}

								@Override
								public boolean isCanceled() {
									return isFinishing();
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the stored login against the server. Codes 401 and 404 log the user out. Code 200
	 * copies the fresh profile into MyApplication and then checks for account cancellation.
	 */
	private void checkLoginStatus() {
		final MyApplication app = MyApplication.getInstance();
		if (app.isLogin() && NetToolUtil.isNetworkAvailable(this)) {
			ApiClient.getInstance().fetchLoginStatus(
					new ApiCallback2<LoginRespone>() {

						@Override
						public void onSuccess(LoginRespone result) {
							if (isFinishing())
								return;
							try {
								if (result != null
										&& (result.getCode() == 401 || result
												.getCode() == 404)) {
									onLogout();
									app.logout((Context) MainActivity.this);
									return;
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
								return;
							}
							if (result != null && result.getCode() == 200) {
								boolean isSameUser = false;
								// The user counts as unchanged only if avatar URL, nickname and
								// authenticated flag all match the values held in MyApplication.
								if (result.getResult().getUserSimple()
										.getAvatarUrl()
										.equals(app.getAvatarUrl())
										&& result
												.getResult()
												.getUserSimple()
												.getNickName()
												.equals(app.getNickName())
										&& result.getResult().getUserSimple()
												.isAuthed() == app.isAuthed()) {
									isSameUser = true;
								}
								// Captured before setUserSimple replaces it, so the old and new
								// auth image URLs can be compared.
								String curAuthTypeImgUrl = app.authTypeImgUrl;
								app.setUserSimple(result.getResult().getUserSimple());
								AppUtil.refreshUserSimple(app.getLoginUserId());
								// The Mine tab is refreshed unless the user is unchanged, both
								// sides are authenticated and both auth image URLs are non-blank
								// and equal.
								if (!isSameUser
										|| !result.getResult().getUserSimple()
												.isAuthed() || !app.isAuthed()
										|| StringUtil
												.isBlank(result.getResult()
														.getUserSimple().authTypeImgUrl)
										|| StringUtil.isBlank(curAuthTypeImgUrl)
										|| !result.getResult()
												.getUserSimple().authTypeImgUrl
												.equals(curAuthTypeImgUrl)) {
									refreshMineOnLogin();
								}
								checkAccountCancellation();
							}
						}

						@Override
						public void onError(int code, String desc) {
						}

						@Override
						public boolean isCanceled() {
							return isFinishing();
						}
					}, new Object[0]);
		}
	}

	/**
	 * A result with iStatus 1 logs the user out with a toast. A non-200 code or a missing result
	 * only shows the login-error toast. isCanceled always returns false, so the callback runs even
	 * after the activity has finished.
	 */
	public void checkAccountCancellation() {
		final MyApplication app = MyApplication.getInstance();
		System.out.println("===main activity checkCancelation uid==="
				+ app.getLoginUserId());
		ApiClient.getInstance().fetchAccountCancellation(
				app.getLoginUserId(),
				new ApiCallback2<ApiResponse<AccountCancellationResponse>>() {

					@Override
					public void onSuccess(
							ApiResponse<AccountCancellationResponse> respone) {
						System.out.println("===main activity checkCancelation==="
								+ (respone == null ? null : respone.getCode()));
						if (respone != null && respone.getResult() != null
								&& respone.getCode() == 200) {
							AccountCancellationResponse response = respone
									.getResult();
							if (response != null && response.iStatus == 1) {
								onLogout();
								app.logout((Context) MainActivity.this);
								ToastUtil
										.showToast(
												MainActivity.this
														.getApplicationContext(),
												R.string.account_cancellationed);
							}
						} else {
							ToastUtil.showToast(
									MainActivity.this.getApplicationContext(),
									R.string.login_error);
						}
					}

					@Override
					public void onError(int code, String desc) {
					}

					@Override
					public boolean isCanceled() {
						return false;
					}
				});
	}

	/**
	 * Opens the target named by the "baseType" extra once. The extra is reset to -1 before
	 * opening, so later resumes do not open it again. classType 0 opens My Resources filtered by
	 * baseType; any other value opens a resource detail. A null or non-numeric detailId there
	 * makes Long.valueOf throw, and that is caught.
	 */
	public void handleIntentExtras() {
		int baseType = getIntent().getIntExtra("baseType", -1);
		int classType = getIntent().getIntExtra("classType", -1);
		String detailId = getIntent().getStringExtra("detailId");
		if (baseType != -1) {
			getIntent().putExtra("baseType", -1);
			if (classType == 0) {
				Intent intent = new Intent(MainActivity.this,
						MyResourceActivity.class);
				intent.putExtra("type", baseType);
				startActivity(intent);
			} else {
				try {
					ResourceDetailActivity.startDetailActivity(
							MainActivity.this, baseType,
							Long.valueOf(detailId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the mctools/map folder under external storage on the background executor.
	 */
	public void clearMapCache() {
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					FileUtil.deleteDirectory(new File(Environment
							.getExternalStorageDirectory(), "/mctools/map"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A one-time migration of the "js_opened" preference, run when the filter flag is not yet set.
	 * The comma-separated paths lose the scripts-folder prefix, so
	 * "<storage>/mctools/scripts/a.js,b.js" becomes ["a.js", "b.js"]. The flag is set even when
	 * the preference is missing or blank, so later calls return at once.
	 */
	public void importOpenedScripts() {
		try {
			if (SettingsStore.isJsEnableFilter(this)) {
				return;
			}
			ArrayList<String> jsList = new ArrayList<String>();
			final SharedPreferences prefs = LauncherUtil
					.getPrefs(Context.MODE_PRIVATE);
			String scriptPath = Environment.getExternalStorageDirectory()
					+ "/mctools/scripts" + File.separator;
			if (prefs != null) {
				String scriptStr = prefs.getString("js_opened", null);
				if (!StringUtil.isBlank(scriptStr)) {
					String[] scripts = scriptStr.split(",");
					for (String script : scripts) {
						if (script.startsWith(scriptPath)) {
							script = script.replace(scriptPath, "");
						}
						jsList.add(script);
					}
					AppUtil.saveJsOpenedList(jsList);
				}
			}
			SettingsStore.setJsEnableFilter(this, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CheckBox changeCheck;
	private CheckBox resourceCheck;
	private CheckBox newsCheck;
	private CheckBox communityCheck;
	private CheckBox mineCheck;
	private TextView changeTxt;
	private TextView resourceTxt;
	private TextView newsTxt;
	private TextView mineTxt;
	private TextView communityTxt;
	/**
	 * Keeps the bottom bar and action bar in step with the selected page. The page's tab is
	 * checked and turned green, every other tab is unchecked with the normal colour, and the title
	 * and header buttons are chosen per page. Following setStartMcVisible's rule, pages 0 and 1
	 * pass false and pages 2 to 4 pass true.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = (new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			currentTabIndex = page;
			switch (page) {
			case 0:
				setStartMcVisible(false);
				changeCheck.setChecked(false);
				changeTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				resourceCheck.setChecked(true);
				resourceTxt.setTextColor(getResources()
						.getColor(R.color.green));
				newsCheck.setChecked(false);
				newsTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				communityCheck.setChecked(false);
				communityTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				mineCheck.setChecked(false);
				mineTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				setRightBtnVisible(false);
				setBarTitle(getResources()
						.getString(R.string.resource_platform));
				setSysSettingVisible(false);
				setLocalResVisible(true);
				setSigninVisible(false);
				break;
			case 1:
				changeCheck.setChecked(true);
				changeTxt.setTextColor(getResources().getColor(R.color.green));
				resourceCheck.setChecked(false);
				resourceTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				newsCheck.setChecked(false);
				newsTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				setRightBtnVisible(false);
				setLocalResVisible(false);
				setSigninVisible(false);
				communityCheck.setChecked(false);
				communityTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				mineCheck.setChecked(false);
				mineTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				setSysSettingVisible(false);
				setBarTitle(getResources().getString(R.string.app_name));
				setStartMcVisible(false);
				// The tool fragment is null until the adapter has created page 1.
				if (toolFragment != null) {
					toolFragment.syncSafeModeSwitch();
				}
				break;
			case 2:
				setStartMcVisible(true);
				setRightBtnVisible(true);
				setSysSettingVisible(false);
				setLocalResVisible(false);
				setSigninVisible(false);
				setBarTitle(getResources().getString(R.string.box_headlines));
				changeCheck.setChecked(false);
				changeTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				communityCheck.setChecked(false);
				communityTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				mineCheck.setChecked(false);
				mineTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				resourceCheck.setChecked(false);
				resourceTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				newsCheck.setChecked(true);
				newsTxt.setTextColor(getResources().getColor(R.color.green));
				break;
			case 3:
				setStartMcVisible(true);
				setBarTitle(getResources().getString(R.string.community_title));
				communityCheck.setChecked(true);
				communityTxt.setTextColor(getResources().getColor(
						R.color.green));
				mineCheck.setChecked(false);
				mineTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				setSysSettingVisible(false);
				setRightBtnVisible(true);
				setLocalResVisible(false);
				setSigninVisible(false);
				changeCheck.setChecked(false);
				changeTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				resourceCheck.setChecked(false);
				resourceTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				newsCheck.setChecked(false);
				newsTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				break;
			case 4:
				setStartMcVisible(true);
				setBarTitle(getResources().getString(R.string.bar_mine));
				communityCheck.setChecked(false);
				communityTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				mineCheck.setChecked(true);
				mineTxt.setTextColor(getResources().getColor(R.color.green));
				setSysSettingVisible(true);
				setRightBtnVisible(false);
				setLocalResVisible(false);
				setSigninVisible(true);
				changeCheck.setChecked(false);
				changeTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				resourceCheck.setChecked(false);
				resourceTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				newsCheck.setChecked(false);
				newsTxt.setTextColor(getResources().getColor(
						R.color.main_bottom_tab_text_color_normal));
				break;
			}
		}
	});

	private TextView barName;
	private View headerView = null;
	private View bmModifyLayout;
	private View bmMapLayout;
	private View bmNewsLayout;
	private View communityLayout;
	private View mineLayout;

	public void setBarTitle(String name) {
		barName.setText(name);
	}

	private ImageView resourceTip;
	private ImageView communityTip;
	private ImageView mineTip;

	/**
	 * Lights the resource tab's tip only when GameUtils reports pending updates. It never hides
	 * the tip; hideResourceTip does that.
	 */
	public void showResourceTip() {
		if (GameUtils.hasPendingUpdates(this)) {
			resourceTip.setVisibility(View.VISIBLE);
			if (resourceFragment != null) {
				resourceFragment.refreshAdapter();
			}
		}
	}

	public void hideResourceTip() {
		resourceTip.setVisibility(View.GONE);
	}

	/**
	 * Fetches the community counts at most once per 30 seconds, and only for a logged-in user with
	 * a network connection. A check made 10 seconds after the last one is skipped. If the stored
	 * time is later than now, as after a clock change, the check runs. The community tip is lit
	 * when the latest publish time is newer than the stored one or none is stored. Any positive
	 * time is then saved.
	 */
	public void checkUnreadMessages() {
		if (!NetToolUtil.isNetworkAvailable(this)) {
			return;
		}
		if (!MyApplication.getInstance().isLogin()) {
			return;
		}
		long interval = 30 * 1000;
		long currentTime = System.currentTimeMillis();
		if (lastMessageCheckTime > 0 && lastMessageCheckTime < currentTime
				&& currentTime - lastMessageCheckTime < interval) {
			return;
		}

		lastMessageCheckTime = currentTime;
		ApiClient.getMessageApi().fetchGlobalCounts(
				new ApiCallback2<ApiResponse<MessageGlobalCounts>>() {
					@Override
					public void onSuccess(
							ApiResponse<MessageGlobalCounts> result) {
						if (result == null || result.getResult() == null) {
							return;
						}
						if (isFinishing())
							return;
						MessageGlobalCounts counts = result.getResult();
						if (counts.latestPublishTime > 0) {
							long lastTime = SettingsStore.getPrefLong(
									MyApplication.getInstance(),
									"m_attention_last_time");
							if (lastTime < 1 || lastTime < counts.latestPublishTime) {

								showCommunityTip();
							}
							SettingsStore.putPrefLong(MyApplication.getInstance(),
									"m_attention_last_time",
									counts.latestPublishTime);
						}
					}

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onError(int code, String desc) {

					}
				});
	}

	/**
	 * The tab-bar dot and the fragment's own dot are kept in step. The fragment half is skipped
	 * while page 3 has not been created.
	 */
	public void showCommunityTip() {
		communityTip.setVisibility(View.VISIBLE);
		if (communityFragment != null) {
			communityFragment.showRedDot();
		}
	}

	public void hideCommunityTip() {
		communityTip.setVisibility(View.GONE);
		if (communityFragment != null) {
			communityFragment.hideRedDot();
		}
	}

	public void showMineTip() {
		mineTip.setVisibility(View.VISIBLE);
		if (mineFragment != null) {
			mineFragment.showMessageTip();
		}
	}

	public boolean isCommunityTipVisible() {
		return communityTip.getVisibility() == View.VISIBLE;
	}

	public void hideMineTip() {
		mineTip.setVisibility(View.GONE);
		if (mineFragment != null) {
			mineFragment.hideMessageTip();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		showInstallDialogIfNeeded();
	}

	private boolean signinPromptShown = false;

	/**
	 * Runs on every onStart. It shows the dialog only while the game is running and only once:
	 * signinPromptShown stays true until the start button resets it for the international install
	 * type.
	 */
	public void showInstallDialogIfNeeded() {
		if (!LevelManager.isGameRunning((Context) this)) {
			return;
		}
		if (signinPromptShown) {
			return;
		}

		signinPromptShown = true;
		showInstallDialog();
	}

	private long exitIntervalMs = 2000;
	private long lastBackPressTime = 0;

	@Override
	public void onBackPressed() {
		exitOnBack();
	}

	/**
	 * The first Back press shows a toast and records its time. A second press within 2000 ms
	 * clears LevelManager and finishes. Presses at 0 and 1500 ms finish; at 0 and 2500 ms the
	 * second press only shows the toast again.
	 */
	public void exitOnBack() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastBackPressTime >= exitIntervalMs) {
			Toast.makeText(this, R.string.click_one_more_to_exit,
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = currentTime;
		} else {
			LevelManager.clear();
			super.finish();
		}
	}

	/**
	 * Ends the whole process right after finish, so no later lifecycle callbacks of this screen
	 * are relied on.
	 */
	public void exitApp() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void bindTabListeners() {
		bmModifyLayout.setOnClickListener(this);
		bmMapLayout.setOnClickListener(this);
		bmNewsLayout.setOnClickListener(this);
		communityLayout.setOnClickListener(this);
		mineLayout.setOnClickListener(this);
		headerView.findViewById(R.id.setting).setOnClickListener(this);

		// Passing true hides the start button until a page selection or refreshTabState decides
		// otherwise.
		setStartMcVisible(true);

		startMcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// With any game installed, the launch goes through GameUtils with the
					// parameters "home" and 1. With none installed, an information dialog with a
					// do-nothing confirm button is shown.
					if (GameWorldManager.getInstallType() != InstallGameTypeEnums.unInstalled
							.getCode()) {
						if (GameWorldManager.getInstallType() == InstallGameTypeEnums.internationalGame
								.getCode()) {
							signinPromptShown = false;
						}
						Object[] objs = new Object[2];
						objs[0] = "home";
						objs[1] = 1;
						GameUtils.handleStartParams(MainActivity.this, objs);
					} else {
						new AlertDialog.Builder(MainActivity.this)
								.setTitle(
										getResources().getString(
												R.string.not_install_mc_game))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setNegativeButton(
										getResources().getString(
												R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		try {
			// The bottom bar maps map to page 0, modify to page 1, news to page 2, community to
			// page 3 and mine to page 4. All switches skip the scroll animation.
			switch (view.getId()) {
			case R.id.bm_modify_layout:
				viewPager.setCurrentItem(1, false);
				StatisticsUtil.onEvent((Context) this, "click_tool", (String) null);
				break;
			case R.id.bm_map_layout:
				viewPager.setCurrentItem(0, false);
				StatisticsUtil.onEvent((Context) this, "click_resource", (String) null);
				break;
			case R.id.bm_news_layout:
				viewPager.setCurrentItem(2, false);
				StatisticsUtil.onEvent((Context) this, "click_news", (String) null);

				break;
			case R.id.community_layout:
				// The throttle only limits how often the community hot list is refreshed; the page
				// switch itself happens on every click.
				if (communityGate == null) {
					communityGate = new ClickThrottle();
				}
				if (communityGate.allowClick()) {
					if (communityFragment != null) {
						communityFragment.refreshHot();
					}
				}
				viewPager.setCurrentItem(3, false);
				StatisticsUtil.onEvent(this, "click_community", "");
				break;
			case R.id.mine_layout:
				viewPager.setCurrentItem(4, false);
				StatisticsUtil.onEvent((Context) this, "click_mine", (String) null);
				break;
			case R.id.setting:
				StatisticsUtil.onEvent((Context) this, "mine_systemsetting", (String) null);
				startActivity(new Intent(MainActivity.this,
						SystemSettings.class));
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction on the main thread, so the Runnables posted to it run on the UI
	 * thread.
	 */
	public Handler handler = new Handler();

	/**
	 * The log write goes to the executor, while the material data loads on the calling thread.
	 */
	@Override
	public void onLevelDataLoad() {
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				FileUtil.writeLog(2,
						"come into choiceMap  to onLevelDataLoad");
			}
		});
		GameUtils.loadMaterialData(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 666 is forwarded to the tool fragment and then also checked against the codes
		// below. 5346 applies an inventory edit. 100 handles a login result. 67769 and 2233 offer
		// a game switch unless compat mode is on. 16061 repeats the permission check.
		if (toolFragment != null && requestCode == 666) {
			toolFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == 5346) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			if (LevelManager.level == null || slots == null) {
				return;
			}
			applyInventoryResult(data);
		} else if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				onLoginSuccess(data);
			}
		} else if (requestCode == 67769
				|| requestCode == 2233) {
			if (GameWorldManager
					.isCompatMode(MainActivity.this.getApplicationContext())) {
				return;
			}
			DialogHelper.showSwitchGameDialog(MainActivity.this, "", "", null,
					true, new Callback() {
						@Override
						public void invoke(Object... args) {
							GameUtils.restartToStarActivity();
						}
					});
		} else if (requestCode == 16061) {
			checkStoragePermission();
		}
	}

	protected void onLoginSuccess(Intent data) {
		try {
			recordFirstEnter();
			if (mineFragment != null) {
				mineFragment.refreshProfile();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	protected void refreshMineOnLogin() {
		if (mineFragment != null) {
			mineFragment.refreshProfile();
		}
	}

	protected void onLogout() {
		if (mineFragment != null) {
			mineFragment.showLoggedOutProfile();
		}
	}

	/**
	 * Copies count, damage and type id from the result into the slot's item, then saves the level
	 * asynchronously. A missing or negative "Index" is rejected; an index past the list end throws
	 * and is caught. Missing values default to 0.
	 */
	protected void applyInventoryResult(Intent data) {
		try {
			int index = data.getIntExtra("Index", -1);
			if (index < 0) {
				System.err.println("wrong slot index");
				return;
			}
			InventorySlot slot = slots.get(index);
			ItemStack item = slot.getContents();
			item.setAmount(data.getIntExtra("Count", 0));
			item.setDurability(data.getShortExtra("Damage", (short) 0));
			item.setTypeId(data.getShortExtra("TypeId", (short) 0));
			LevelManager.saveLevelAsync(this);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * On the executor, deletes the plain files directly in the external storage root whose names
	 * start with a prefix decoded by XorCipher from the cached value. Directories are skipped, and
	 * a null listing, such as unreadable storage, ends the task.
	 */
	public void deleteTempFiles() {
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				File tempDir = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath());
				File[] tempFileArr = tempDir.listFiles();
				if (tempFileArr == null)
					return;
				String deleteFilePrefixPath = XorCipher.decrypt("",
						CachedValueHolder.getCachedValue());
				for (File tempFile : tempFileArr) {
					if (!tempFile.isDirectory()) {
						if (tempFile.getName().startsWith(
								deleteFilePrefixPath)) {
							tempFile.delete();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Before the application is ready only the start button is hidden. The full tab
			// refresh waits for a later resume, or for Readw_tail once the task is ready.
			if (MyApplication.getInstance().isReady()) {
				refreshTabState();
			} else {
				setStartMcVisible(true);
			}

			if (currentTabIndex == 4) {
				setSigninVisible(true);
			}
			// The VIP state is loaded once per application run. vipStateChecked is set only on
			// success, so failures retry on the next resume.
			if (!MyApplication.getInstance().isLogin() || MyApplication.getInstance().vipStateChecked) {
				return;
			}
			VipStateActivity.loadUserVipInfo(true,
					new VipStateActivity.RefreshCallback() {
						@Override
						public void onSuccess2() {
							MyApplication.getInstance().vipStateChecked = true;
						}

						@Override
						public void onError2() {

						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the page to show and runs the routine work of each resume. Tabs 2, 3 and 4 pass true,
	 * which hides the start button; other tabs pass false, which shows it when a game is
	 * installed. Selecting the page calls onPageSelected when the page changes, which sets the
	 * header for that page. The remaining steps refresh the tips, consume any intent extras, run
	 * the script migration and, for logged-in users, the daily VIP reminder. Any Throwable goes to
	 * the caller.
	 */
	private void refreshTabState() throws Throwable {
		if (GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled
				.getCode()) {
			if (currentTabIndex == -1) {
				currentTabIndex = 0;
			}
			setStartMcVisible(false);
		} else {
			if (currentTabIndex == -1) {
				currentTabIndex = 0;
			}
			if (currentTabIndex == 3 || currentTabIndex == 2
					|| currentTabIndex == 4) {
				setStartMcVisible(true);
			} else {
				setStartMcVisible(false);
			}
		}
		viewPager.setCurrentItem(currentTabIndex, false);

		try {
			deleteTempFiles();
		} catch (Exception e) {

			e.printStackTrace();
		}
		MobclickAgent.onResume(this);
		checkUnreadMessages();
		if (MessageCenterPrefs.hasUnread(this)) {
			showMineTip();
		} else {
			hideMineTip();
		}
		MessageBroadCastReceiver.useUmengMessage = false;
		handleIntentExtras();

		importOpenedScripts();
		if (MyApplication.getInstance().isLogin()) {
			checkDailyVipReminder();
		}
	}

	/**
	 * The expiry dialog appears only when the server sends a non-blank remaining-time message.
	 */
	private void checkVipRemind() {
		VipApi.getVipExpiredRemindMsg(MyApplication.getInstance().getCookies(),
				new VipApi.VipApiListener<VipApi.GetVipExpiredRemindMsgResult>() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onSuccess(
							VipApi.GetVipExpiredRemindMsgResult result,
							Object... extras) {
						if (result == null
								|| StringUtil.isBlank(result.permRemainDateMsg)) {
							return;
						}
						DialogHelper.showVipExpiredDialog(MainActivity.this,
								result.permRemainDateMsg);
					}

					@Override
					public void onError(int errCode, String errMsg,
							Object... extras) {
					}
				});
	}

	// Passing true hides the start button; it is only shown when false is
	// passed and the game is installed.
	public void setStartMcVisible(boolean isShow) {
		if (isShow
				|| GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled
						.getCode()) {
			startMcButton.setVisibility(View.GONE);
		} else {
			startMcButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Confirming kills the running game and broadcasts "com.duowan.relfashmap" with position 1;
	 * cancelling only closes the dialog.
	 */
	public void showInstallDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_check_title);
			builder.setMessage(R.string.dialog_check_content);
			builder.setPositiveButton(R.string.dialog_check_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							McInstallInfoUtil.killMc(MainActivity.this);
							Intent i = new Intent();
							i.putExtra("position", 1);
							i.setAction("com.duowan.relfashmap");
							sendBroadcast(i);

						}
					});
			builder.setNegativeButton(R.string.dialog_check_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the button up on every call instead of keeping a field.
	 */
	public void setRightBtnVisible(boolean isShow) {
		if (isShow) {
			findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.right_btn).setVisibility(View.GONE);
		}
	}

	public void setSysSettingVisible(boolean isShow) {
		if (isShow) {
			findViewById(R.id.sys_setting).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sys_setting).setVisibility(View.GONE);
		}
	}

	public void setLocalResVisible(boolean isShow) {
		if (isShow) {
			findViewById(R.id.local_res_view).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.local_res_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the other visibility setters, this one tolerates a layout without the sign-in icon.
	 */
	public void setSigninVisible(boolean isShow) {
		View signinView = findViewById(R.id.signin_icon);
		if (signinView != null) {
			signinView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	// Shows the VIP reminder at most once per day; the stored day is read and
	// written through reflection.
	private void checkDailyVipReminder() {
		try {
			Class<?> reflectedClass = Class.forName("");
			Method readMethod = reflectedClass.getMethod("",
					Context.class, int.class);
			int day = (Integer) readMethod.invoke(null, MainActivity.this,
					-1);
			int today = DateUtil.getDayOfMonth(System.currentTimeMillis());
			// The stored day is written only for VIP users, right after the reminder request is
			// started. Non-VIP users therefore reach this check on every refresh without writing
			// anything.
			if (MyApplication.getInstance().isVip() && day != today) {
				checkVipRemind();
				Method writeMethod = reflectedClass.getMethod("",
						Context.class, int.class);
				writeMethod.invoke(null, MainActivity.this, today);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskComplete(int arg) {
		showResourceTip();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("MyMainActivity", "onNewIntent-action:" + intent.getAction());
		// The new intent replaces the stored one, so handleLaunchIntent and later
		// handleIntentExtras read it instead of the launch intent.
		setIntent(intent);
		handleLaunchIntent();
	}

	/**
	 * Routes by intent action. A login-success action refreshes the login state. The home action
	 * only acts for index 0, where it stores the passed world in ToolboxFragment.currentWorld and
	 * switches to page 0. The remaining actions open the video, official, system, reply or private
	 * chat screen; private chat gets sendUserId (default -1) and nickName.
	 */
	private void handleLaunchIntent() {
		final Intent intent = this.getIntent();
		if ("com.duowan.groundhog.mctools.loginsuc".equals(intent.getAction())) {
			onLoginSuccess(intent);
		} else if ("com.duowan.groundhog.mctools.home".equals(intent.getAction())) {
			int index = intent.getIntExtra("index", -1);
			if (index == 0) {
				ToolboxFragment.currentWorld = (WorldItem) intent
						.getSerializableExtra("worldItem");
				viewPager.setCurrentItem(index, false);
			}
		} else if ("com.duowan.groundhog.mctools.videodownload".equals(intent.getAction())) {
			Intent videoIntent;
			videoIntent = new Intent(this, VideoManagerActivity.class);
			startActivity(videoIntent);
		} else if ("action_status_bar_click_notify".equals(intent
				.getAction())) {
			Intent notifyIntent = new Intent(this, SystemOfficialActivity.class);
			startActivity(notifyIntent);
		} else if ("action_status_bar_click_system".equals(intent
				.getAction())) {
			Intent notifyIntent = new Intent(this, SystemMessageActivity.class);
			startActivity(notifyIntent);
		} else if ("action_status_bar_click_reply".equals(intent
				.getAction())) {
			Intent notifyIntent = new Intent(this,
					MessageCommentAllReplyActivity.class);
			startActivity(notifyIntent);
		} else if ("action_status_bar_click_private".equals(intent
				.getAction())) {
			Intent privateChatIntent = new Intent(this,
					PrivateChatMainActivity.class);
			privateChatIntent.putExtra("sendUserId",
					intent.getLongExtra("sendUserId", -1));
			privateChatIntent.putExtra("nickName",
					intent.getStringExtra("nickName"));
			startActivity(privateChatIntent);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With the lock off, any configuration change, such as rotation, pins the screen to
		// portrait.
		if (orientationLocked) {
			return;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * FragmentPagerAdapter asks getItem only for a position whose fragment is not already held by
	 * the manager. The cache additionally guarantees one instance per position. getItem also
	 * assigns the typed fields the tip and login methods use.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must stay in step with the five cases in getItem and onPageSelected.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = fragmentCache.get(position);
			if (fragment == null) {
				switch (position) {
				case 0:
					fragment = new ToolResourceFragment();
					resourceFragment = (ToolResourceFragment) fragment;
					break;
				case 1:
					fragment = new ToolboxFragment();
					toolFragment = (ToolboxFragment) fragment;
					break;
				case 2:
					fragment = new HeadlinesFragment2();
					break;
				case 3:
					communityFragment = new CommunityTabsFragment();
					fragment = communityFragment;
					break;
				case 4:
					fragment = new MineFragment();
					mineFragment = (MineFragment) fragment;
					break;
				}
				fragmentCache.put(position, fragment);
			}
			return fragment;
		}
	}

	class PackageChangeReceiver extends BroadcastReceiver {

		/**
		 * Reacts to add, remove, replace and self-replace broadcasts alike. The package name is
		 * the scheme-specific part of the "package:" URI. The exact game package triggers
		 * prepareStartMc, names with the checked prefix trigger checkAndStartMc, and any other
		 * package is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null
					|| intent.getData() == null)
				return;

			String pkg = intent.getData().getSchemeSpecificPart();
			if (TextUtils.isEmpty(pkg)) {
				return;
			}

			if (pkg.equals("com.mojang.minecraftpe")) {
				GameUtils.prepareStartMc((Context) MainActivity.this);
			} else if (pkg.startsWith("com.netease")) {
				GameUtils.checkAndStartMc(MainActivity.this);
			}
		}
	}

	/** The tool tab tells whether the game is missing; the start button hides then. */
	public void setGameUninstalled(boolean uninstalled) {
		setStartMcVisible(uninstalled);
	}
}
