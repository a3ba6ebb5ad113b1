/*
 * Base screen for resource detail pages. The static launchers map a base type code to a concrete
 * detail activity. onCreate then resolves resourceId and personalWorkId from int extras, string
 * extras or a deep-link URI. Later flows send resourceId to the server when it is positive and
 * personalWorkId otherwise. Subclasses feed data in through setRewardData, buildShareEntity and
 * setDeletable, and implement onRewardFinished. The share menu's result (request 101) starts the
 * report flow (checkReportable, image upload, submitReport) or the delete flow (showDeleteDialog,
 * deleteWork); favorites are toggled through the favorite API and re-checked on every resume while
 * logged in.
 */
package com.duowan.groundhog.mctools.activity.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.addon.AddonDetailActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.ReportResourceDialog;
import com.duowan.groundhog.mctools.activity.expandPack.ExpandPackDetailActivity;
import com.duowan.groundhog.mctools.activity.map.MapDetailActivity;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.plug.PluginDetailActivity;
import com.duowan.groundhog.mctools.activity.reward.RewardDialog;
import com.duowan.groundhog.mctools.activity.reward.RewardRankActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinDetailActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureDetailActivity;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.share.ShareAndMenuActivity;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.StatisticsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Abstract base for every detail activity that the launchers below can start. It handles clicks on
 * the favorite and menu bar buttons and receives RewardDialog's comment callback.
 */
public abstract class ResourceDetailActivity extends BaseActionBarActivity implements OnClickListener,
		RewardDialog.CommentListener {
	/**
	 * True when the local resource table has a row for either id. reportResource needs this or a
	 * cloud-disk URL before it lets the user report.
	 */
	public boolean downloaded = false;
	/**
	 * Base type code of the shown resource. It is compared against McResourceBaseTypeEnums codes
	 * for routing, share titles and the MyResourceActivity tab.
	 */
	protected int baseType;
	/**
	 * Catalogue resource id; 0 when unknown. Where both ids are set, the favorite and report calls
	 * prefer this one over personalWorkId.
	 */
	protected long resourceId;
	/**
	 * Personal work id. Ids at or above 10000000000 are stored here instead of resourceId, for
	 * example 10000000001 from a deep link.
	 */
	protected long personalWorkId;
	protected Context context;
	private ImageView favoriteView;
	/**
	 * Mirrors the favorite icon. onClick reads it to choose add or remove, and it is only changed
	 * by the favorite API callbacks.
	 */
	private boolean favorited;
	private InputMethodManager inputMethodManager;
	/**
	 * Passed to the share menu as the "delete" extra, so the menu offers deletion only when a
	 * subclass has set it.
	 */
	private boolean deletable;
	
	/**
	 * Overlay root of the reward layout. It is clickable only while the spread panel is open, and
	 * a tap on it collapses the panel again.
	 */
	private View rootView;
	private View spreadView;
	private View packedView;
	
	private UserInfo userInfo;
	private ResourceDetailEntity resourceDetail;
	/**
	 * Last reward eligibility result. initRewardView reads its order users and tip user.
	 */
	private CanBeRewardResult rewardResult;
	private GifImageView rewardGifView;

	private ReportResourceDialog reportDialog;
	private Dialog deleteDialog;
	/**
	 * First image returned by the report upload. submitReport sends its big image URL along with
	 * the report.
	 */
	private ContributeImageItem uploadedImage;
	/**
	 * Built by buildShareEntity. openShareMenu does nothing while this is still null.
	 */
	private ShareEntity shareEntity;

	public static void startDetailActivity(Context context, int baseTypeCode, long id) {
		// Same as launchDetailActivity with no ticket id; a ticketEntityId of 0 is never put into
		// the intent.
		launchDetailActivity(context, baseTypeCode, id, 0);
	}

	public static void launchDetailActivity(Context context, int baseTypeCode, long id, long ticketEntityId) {
		Intent intent = null;
		// Any code without a mapping leaves intent null, and then nothing is started.
		if (baseTypeCode == McResourceBaseTypeEnums.Map.getCode()) {
			intent = new Intent(context, MapDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Script.getCode()) {
			intent = new Intent(context, PluginDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Texture.getCode()) {
			intent = new Intent(context, TextureDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Skin.getCode()) {
			intent = new Intent(context, SkinDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Addon.getCode()) {
			intent = new Intent(context, AddonDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
			intent = new Intent(context, ExpandPackDetailActivity.class);
		}
		if (intent != null && ticketEntityId > 0) {
			intent.putExtra("ticketEntityId", ticketEntityId);
		}
		if (intent != null) {
			intent.putExtra("baseType", baseTypeCode);
			// Expand packages always carry the id as resourceId. For other types the size of the
			// id decides the extra: 10000000000 or more goes to personalWorkId, anything smaller
			// (for example 42) goes to resourceId.
			if (baseTypeCode != McResourceBaseTypeEnums.ExpandPackage.getCode() && id >= 10000000000L) {
				intent.putExtra("personalWorkId", id);
			} else {
				intent.putExtra("resourceId", id);
			}
			context.startActivity(intent);
		}

	}

	public static void startDetailForResult(Activity context, int baseTypeCode, long personalWorkId, long resourceId) {
		Intent intent = null;
		// No branch here maps ExpandPackage, so that type is never started this way. Both ids are
		// passed as given, and request code 100 lets the caller see RESULT_OK after a deletion.
		if (baseTypeCode == McResourceBaseTypeEnums.Map.getCode()) {
			intent = new Intent(context, MapDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Script.getCode()) {
			intent = new Intent(context, PluginDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Texture.getCode()) {
			intent = new Intent(context, TextureDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Skin.getCode()) {
			intent = new Intent(context, SkinDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Addon.getCode()) {
			intent = new Intent(context, AddonDetailActivity.class);
		}

		if (intent != null) {
			intent.putExtra("baseType", baseTypeCode);
			intent.putExtra("personalWorkId", personalWorkId);
			intent.putExtra("resourceId", resourceId);
			context.startActivityForResult(intent, 100);
		}

	}

	/**
	 * Fragment variant of startDetailForResult, with the same type mapping and request code 100.
	 * The result is delivered to the fragment, not to its activity.
	 */
	public static void startDetailFromFragment(Fragment fragment, int baseTypeCode, long personalWorkId, long resourceId) {
		Intent intent = null;
		if (baseTypeCode == McResourceBaseTypeEnums.Map.getCode()) {
			intent = new Intent(fragment.getActivity(), MapDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Script.getCode()) {
			intent = new Intent(fragment.getActivity(), PluginDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Texture.getCode()) {
			intent = new Intent(fragment.getActivity(), TextureDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Skin.getCode()) {
			intent = new Intent(fragment.getActivity(), SkinDetailActivity.class);
		} else if (baseTypeCode == McResourceBaseTypeEnums.Addon.getCode()) {
			intent = new Intent(fragment.getActivity(), AddonDetailActivity.class);
		}
		if (intent != null) {
			intent.putExtra("baseType", baseTypeCode);
			intent.putExtra("personalWorkId", personalWorkId);
			intent.putExtra("resourceId", resourceId);
			fragment.startActivityForResult(intent, 100);
		}
	}

	public static String getShareUrl(long resourceId) {
		// The debug channel uses the test prefix. The path template depends on the id range: 42
		// gives prefix + "/resources/share/42.html", and 10000000005 gives prefix +
		// "/perw/share/10000000005.html".
		String sharePrexUrl = Constant.SharePrexUrl;
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			sharePrexUrl = Constant.TestSharePrexUrl;
		}
		if (resourceId >= 10000000000L) {
			String shareUrl = "/perw/share/{id}.html";
			shareUrl = sharePrexUrl + shareUrl.replace("{id}", resourceId + "");
			return shareUrl;
		} else {
			String shareUrl = "/resources/share/{id}.html";
			shareUrl = sharePrexUrl + shareUrl.replace("{id}", resourceId + "");
			return shareUrl;
		}

	}

	// 点击空白区域 自动隐藏软键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for ACTION_DOWN events that reach the activity itself. The input method
		// manager is looked up on first use and cached in the field.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				if (null == inputMethodManager) {
					inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				}
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// The event is always passed on to the superclass, so hiding the keyboard never consumes
		// the touch.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is kept as a field so the anonymous callbacks and the report listener can show
		// toasts with it.
		context = this;
		Intent intent = getIntent();
		// The int extra defaults to the Map code. That default is why a string "baseType" extra is
		// only read when the value still equals the Map code.
		baseType = intent.getIntExtra("baseType", McResourceBaseTypeEnums.Map.getCode());
		personalWorkId = intent.getLongExtra("personalWorkId", 0);
		resourceId = intent.getLongExtra("resourceId", 0);
		// Launchers that put ids as strings, rather than longs, are handled here. The parsed value
		// replaces the 0 only when parsing yields a non-null Long.
		if (resourceId == 0) {
			String resourceIdstr = getIntent().getStringExtra("resourceId");
			if (!StringUtil.isBlank(resourceIdstr)) {
				Long tempResourceId = StringUtil.parseLongOrDefault(resourceIdstr, 0L);
				if (tempResourceId != null) {
					resourceId = tempResourceId;
				}
			}
		}
		if (personalWorkId == 0) {
			String pworkIdString = getIntent().getStringExtra("personalWorkId");
			if (!StringUtil.isBlank(pworkIdString)) {
				Long tempResourceId = StringUtil.parseLongOrDefault(pworkIdString, 0L);
				if (tempResourceId != null) {
					personalWorkId = tempResourceId;
				}
			}
		}
		// An int extra that really is Map is also re-read here. A string extra present alongside
		// it would override it.
		if (baseType == McResourceBaseTypeEnums.Map.getCode()) {
			String baseTypeIdstr = getIntent().getStringExtra("baseType");
			if (!StringUtil.isBlank(baseTypeIdstr)) {
				Integer tempBaseTypeId = StringUtil.parseIntOrDefault(baseTypeIdstr,
						McResourceBaseTypeEnums.Map.getCode());
				if (tempBaseTypeId != null) {
					baseType = tempBaseTypeId;
				}
			}
		}
		// Deep-link path, used when no positive resourceId came from the extras. The URI's
		// baseTypeId wins over the extras. Its resourceId query value is split by size: "123" sets
		// resourceId to 123, while "10000000001" sets personalWorkId and leaves resourceId at 0.
		if (this.resourceId < 1) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				String baseTypeId = uri.getQueryParameter("baseTypeId");
				if (!StringUtil.isBlank(baseTypeId)) {
					Integer tempBaseTypeId = StringUtil.parseIntOrDefault(baseTypeId, 0);
					if (tempBaseTypeId != null) {
						baseType = tempBaseTypeId;
					}
				}
				String resourceIdStr = uri.getQueryParameter("resourceId");
				if (!StringUtil.isBlank(resourceIdStr)) {
					Long rid = StringUtil.parseLongOrDefault(resourceIdStr, 0L);
					if (rid != null) {
						long idInfo = rid.longValue();
						if (idInfo >= 10000000000L) {
							personalWorkId = idInfo;
						} else {
							resourceId = idInfo;
						}
					}
				}
			}
		}

		// Both ids are looked up separately. A local row found for either id marks the resource as
		// downloaded.
		McResourcesDao dao = new McResourcesDao(context);
		downloaded = false;
		if (resourceId > 0) {
			downloaded = downloaded || dao.findByIdWithStatus(resourceId) != null;
		}
		if (personalWorkId > 0) {
			downloaded = downloaded || (dao.findByIdWithStatus(personalWorkId) != null);
		}
		favoriteView = (ImageView) findViewById(R.id.favorite_view);
		// The bar buttons are given this activity as listener, so their clicks land in onClick
		// below.
		showFavoriteButton(this);
		showMenuButton(this);
		setTitleText("");
		// The storage permission request is made on every creation, with an empty int array as the
		// last argument.
		UiUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", new int[0]);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The GIF view exists only after initRewardView has run. Its animation is restarted on
			// each start and stopped in onStop, and exceptions from the GIF view are only printed.
			if (rewardGifView != null) {
				rewardGifView.startAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (rewardGifView != null) {
				rewardGifView.stopAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a login done in another screen refreshes the favorite icon on
		// return. Logged-out users keep the plain icon.
		if (((MyApplication) context.getApplicationContext()).isLogin()) {
			checkFavoriteStatus();
		}
	}
	
	
	/**
	 * Called only from loadRewardInfo, after a result with a non-null tip user. It inflates the
	 * reward overlay, wires the packed and spread panels, fills up to four avatars and adds the
	 * layout on top of the content, anchored bottom-right.
	 */
	public void initRewardView() {
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		View rewardLayout = LayoutInflater.from(this).inflate(R.layout.reward_resdetail_layout, null);
		packedView = rewardLayout.findViewById(R.id.reward_resdetail_packed_view);
		rewardGifView = (GifImageView) rewardLayout.findViewById(R.id.reward_enter_gif);
		// The raw GIF is read on a background thread. If reading throws, the bytes stay null. The
		// bytes are then handed to the view on the UI thread, and that step is skipped if the
		// activity is already finishing.
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						InputStream gifStream = getResources().openRawResource(R.raw.reward_enter_gif);
						byte[] bytes = null;
						try {
							bytes = UiUtil.readStreamBytes(gifStream);
						} catch (Throwable e) {
							bytes = null;
						}
						try {
							gifStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						final byte[] bytesCopy = bytes;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								rewardGifView.setBytes(bytesCopy);
								rewardGifView.startAnimation();
							}
						});
					}
				}.start();
			}
		});

		
		rootView = rewardLayout.findViewById(R.id.dialog_root_view);
		// Tapping the overlay root collapses the panel: it turns the root's click handling off,
		// slides the spread panel out and slides the packed icon in.
		rootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.setClickable(false);
				ViewAnimator.slideOut(spreadView, 1);
				ViewAnimator.slideIn(packedView, 2);

			}
		});
		// The root starts non-clickable to match the initial packed state.
		rootView.setClickable(false);
		
		spreadView = rewardLayout.findViewById(R.id.reward_resdetail_spread_view);
		
		
		// Expanding the panel makes the root clickable, so that a later tap on it collapses the
		// panel again.
		packedView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rootView.setClickable(true);
				ViewAnimator.slideOut(packedView, 1);
				ViewAnimator.slideIn(spreadView, 2);
			}
		});
		
		rewardLayout.findViewById(R.id.res_reward_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Uses the resourceDetail stored by setRewardData and the tip user from
                // rewardResult. RewardDialog reports back through onCommentRequested on this
                // activity.
                new RewardDialog(ResourceDetailActivity.this, R.style.reward_dialog,
                        userInfo, 100, resourceDetail.getId(), rewardResult.item.tipUser, ResourceDetailActivity.this).show();
			}
		});
		
		View rankLayout = rewardLayout.findViewById(R.id.goto_rank_layout);
		View userLayout = rewardLayout.findViewById(R.id.reward_resdetail_user_layout);
		TextView noRewardTxt = (TextView) rewardLayout.findViewById(R.id.no_reward_txt);
		
		rankLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The rank screen opens only when setRewardData received a user.
				if (userInfo != null) {
					StatisticsUtil.onEventWithParam(ResourceDetailActivity.this, "reward_goto_rank_enter", "param", "资源详情页");
					Intent intent = new Intent(ResourceDetailActivity.this, RewardRankActivity.class);
					intent.putExtra("user", userInfo);
					startActivity(intent);
				}
			}
		});
		
		// The number of avatars filled is the smaller of 4 and the order-user count. With 2 order
		// users, slots 1 and 2 get images and slots 3 and 4 keep their layout default. Entries
		// that are null or have no avatar URL are skipped.
		if (rewardResult != null && rewardResult.item != null && rewardResult.item.orderUsers != null && rewardResult.item.orderUsers.size() > 0) {
			ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
			imgViewList.add((ImageView) rewardLayout.findViewById(R.id.reward_resdetail_user1));
			imgViewList.add((ImageView) rewardLayout.findViewById(R.id.reward_resdetail_user2));
			imgViewList.add((ImageView) rewardLayout.findViewById(R.id.reward_resdetail_user3));
			imgViewList.add((ImageView) rewardLayout.findViewById(R.id.reward_resdetail_user4));
			int ordersize = rewardResult.item.orderUsers.size();
			for (int i=0; i<imgViewList.size() && i<ordersize; i++) {
				CanBeRewardResult.OrderUsers user = rewardResult.item.orderUsers.get(i);
				if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
					ImageLoader.displayImage(this, user.avatarUrl, imgViewList.get(i));
				}
			}
			TextView rwNum = (TextView)rewardLayout.findViewById(R.id.reward_num);
			// The count comes from orderCount, not from the list size, so it can differ from the
			// number of avatars shown.
			rwNum.setText(String.format("%d人为TA投币", rewardResult.item.orderCount));
			noRewardTxt.setVisibility(View.GONE);
			rankLayout.setVisibility(View.VISIBLE);
			userLayout.setVisibility(View.VISIBLE);
		} else {
			// With no order users, the "no reward" text replaces both the rank entry and the
			// avatar row.
			noRewardTxt.setVisibility(View.VISIBLE);
			rankLayout.setVisibility(View.GONE);
			userLayout.setVisibility(View.GONE);
		}
		
		
		addContentView(rewardLayout, flp);
	}

	/**
	 * Entry point for subclasses once the detail has loaded. Both values are stored for the reward
	 * button, and the reward lookup runs only when a user is given.
	 */
	public void setRewardData(UserInfo userInfo, ResourceDetailEntity resourceDetail) {
		this.userInfo = userInfo;
		this.resourceDetail = resourceDetail;
		if (this.userInfo != null) {
			loadRewardInfo(this.userInfo.userId);
		}
	}

    private void loadRewardInfo(final long userId) {
    	// Returns without a request when the resource's user is the logged-in user, so no reward
    	// panel appears on one's own resources.
    	if (MyApplication.getInstance().getLoginUserId() == userId) {
    		//不显示自己打赏
    		return;
    	}
        RewardApi.getInstance().checkCanBeRewarded(MyApplication.getInstance().getAuthParams(),
        		userId, new RewardCallback<CanBeRewardResult>() {

                    @Override
                    public void onError(int errCode, String msg) {

                    }

                    @Override
                    public void onSuccess(CanBeRewardResult result) {
                    	// Results that arrive after finishing are dropped, and isCanceled reports
                    	// finishing so the callback can be skipped. A result without an item or
                    	// tip user is stored but adds no overlay.
                    	if (isFinishing()) {
                    		return;
                    	}
                    	rewardResult = result;
                    	if (result == null || result.item == null || result.item.tipUser == null) {

                        } else {
                        	initRewardView();
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return ResourceDetailActivity.this.isFinishing();
                    }
                });
    }

    
	
	/**
	 * When this detail screen is the root of its task, MainActivity is started first, so leaving
	 * the page returns to the main screen instead of closing the app.
	 */
	@Override
	public void finish() {
		// 作为任务栈根时，返回则跳到主页面
		if (isTaskRoot()) {
			Intent intent = new Intent(ResourceDetailActivity.this, MainActivity.class);
			startActivity(intent);
		}
		super.finish();
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * A null entity leaves any earlier share entity in place. getBaseTypeId is unboxed for the
	 * comparisons, so it must not be null. Skin and Texture build the same title, and a type
	 * matching no branch leaves the title unset while URL, image and content are still filled.
	 */
	public void buildShareEntity(ResourceDetailEntity entity) {
		if (entity == null) {
			return;
		}
		shareEntity = new ShareEntity();

		if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Map.getCode()) {
			String title = String.format(getResources().getString(R.string.label_share_map_title), entity.getTitle());
			shareEntity.setTitle(title);
		} else if (entity.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
			shareEntity.setTitle(getResources().getString(R.string.label_share_texture_title) + entity.getTitle()
					+ getResources().getString(R.string.texture_bar_title));
		} else if (entity.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Texture.getCode()) {
			shareEntity.setTitle(getResources().getString(R.string.label_share_texture_title) + entity.getTitle()
					+ getResources().getString(R.string.texture_bar_title));
		} else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Script.getCode()) {
			shareEntity.setTitle(String.format(getResources().getString(R.string.plugin_detail_entity_title),
					entity.getTitle()));
		} else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Addon.getCode()) {
			shareEntity.setTitle(String.format(getResources().getString(R.string.label_share_addon_title),
					entity.getTitle()));
		} else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
			shareEntity.setTitle(String.format(getResources().getString(R.string.label_share_expand_package_title),
					entity.getTitle()));
		}
		// The share URL is built from the entity's own id, so the id range picks the personal-work
		// or resource path as in getShareUrl.
		shareEntity.setTagUrl(getShareUrl(entity.getId()));
		shareEntity.setImgUrl(entity.getCoverImage());
		shareEntity.setContent(entity.getBriefDesc());
	}
	
	public void showLoginRequired() {
		UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "资源详情页");
	}

	public void onShareClick() {
		hideFavoriteButton();
	}

	public void openMyResources() {
		StatisticsUtil.onEvent(context, "resources_detail_myresources", (String) null);
		Intent intent = new Intent(context, MyResourceActivity.class);
		// MyResourceActivity tab index: Map 0, Texture 1, Skin 2, Addon 3. Any other type, such as
		// Script, falls back to 0.
		int type = 0;
		if (baseType == McResourceBaseTypeEnums.Map.getCode()) {
			type = 0;
		} else if (baseType == McResourceBaseTypeEnums.Texture.getCode()) {
			type = 1;
		} else if (baseType == McResourceBaseTypeEnums.Skin.getCode()) {
			type = 2;
		} else if (baseType == McResourceBaseTypeEnums.Addon.getCode()) {
			type = 3;
		}
		intent.putExtra("type", type);
		startActivity(intent);
	}

	public void openShareMenu() {
		if (shareEntity != null) {
			Intent intent = new Intent(this, ShareAndMenuActivity.class);
			intent.putExtra("ShareEntity", shareEntity);
			intent.putExtra("delete", deletable);
			// Request code 101. The menu's chosen action comes back in onActivityResult through
			// the "type" extra.
			startActivityForResult(intent, 101);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.favorite_layout:
				// The favorite button needs login. The add or remove choice rests on favorited,
				// which only the API callbacks change.
				if (((MyApplication) getApplicationContext()).isLogin()) {
					if (favorited) {
						removeFavorite();
					} else {
						addFavorite();
					}
				} else {
					showLoginRequired();
				}
				break;
			case R.id.menu_layout:
				openMyResources();
				break;
		}
	}

	public void deleteWork() {
		// Only personal works can be deleted here; a plain resource id is ignored. Login and
		// network are checked before any request is sent.
		if (personalWorkId <= 0) {
			return;
		}
		if (!((MyApplication) context.getApplicationContext()).isLogin()) {
			showLoginRequired();
			return;
		}
		if (NetToolUtil.isNetworkAvailable(this)) {
			ApiClient.getPersonalWorkApi().deleteWork(personalWorkId, new ApiCallback2<ApiResponse>() {
				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onSuccess(ApiResponse result) {
					if (isFinishing()) {
						return;
					}
					if (result.isSuccess()) {
						ToastUtil.showToast(getApplicationContext(), "删除作品成功");
						// RESULT_OK is set before finishing, so a caller that started this screen
						// through the for-result launchers learns about the deletion.
						ResourceDetailActivity.this.setResult(Activity.RESULT_OK);
						finish();
					} else {
						ToastUtil.showToast(getApplicationContext(), result.getMsg());
					}
				}

				@Override
				public void onError(int errCode, String msg) {
					if (isFinishing()) {
						return;
					}
					ToastUtil.showToast(getApplicationContext(), msg);
				}
			});

		} else {
			ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net);
		}
	}

	private void addFavorite() {
		Map authParams = ((MyApplication) getApplicationContext()).getAuthParams();
		String secureKey = ((MyApplication) getApplicationContext()).getSecureKey();
		long userId = ((MyApplication) getApplicationContext()).getLoginUserId();
		String objId;
		// The id sent to the server is resourceId when it is positive, and personalWorkId
		// otherwise. The same choice is made in removeFavorite, checkFavoriteStatus and
		// reportResource. Only the add call also sends the base type.
		if (resourceId > 0) {
			objId = resourceId + "";
		} else {
			objId = personalWorkId + "";
		}
		String objType = McResourceBaseObjectTypeEnums.resource.getCode() + "";
		String baseType = this.baseType + "";
		ApiClient.getFavoriteApi().addFavorite(authParams, secureKey, userId, objId, objType, baseType, new ApiCallback2<JSONObject>() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onSuccess(JSONObject result) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context,
						getResources().getString(R.string.favorite_success_toast));
				// The icon and flag change only after the server confirms, so a failed call leaves
				// the state as it was and shows the server message.
				favoriteView.setImageResource(R.drawable.ic_fav_press);
				favorited = true;
			}

			@Override
			public void onError(int errCode, String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, msg);
			}
		});
	}

	private void removeFavorite() {
		Map authParams = ((MyApplication) getApplicationContext()).getAuthParams();
		String secureKey = ((MyApplication) getApplicationContext()).getSecureKey();
		long userId = ((MyApplication) getApplicationContext()).getLoginUserId();
		String objId;
		if (resourceId > 0) {
			objId = resourceId + "";
		} else {
			objId = this.personalWorkId + "";
		}
		String objType = McResourceBaseObjectTypeEnums.resource.getCode() + "";
		ApiClient.getFavoriteApi().cancelFavorite(authParams, secureKey, userId, objId, objType, new ApiCallback2<JSONObject>() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onSuccess(JSONObject result) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context,
						getResources().getString(R.string.favorite_cancel_success_toast));
				favoriteView.setImageResource(R.drawable.ic_fav);
				favorited = false;
			}

			@Override
			public void onError(int errCode, String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, msg);
			}
		});
	}

	private void checkFavoriteStatus() {
		Map authParams = ((MyApplication) getApplicationContext()).getAuthParams();
		String secureKey = ((MyApplication) getApplicationContext()).getSecureKey();
		long userId = ((MyApplication) getApplicationContext()).getLoginUserId();
		String objId;
		if (resourceId > 0) {
			objId = resourceId + "";
		} else {
			objId = this.personalWorkId + "";
		}
		String objType = McResourceBaseObjectTypeEnums.resource.getCode() + "";
		ApiClient.getFavoriteApi().checkFavorite(authParams, secureKey, userId, objId, objType, new ApiCallback2<JSONObject>() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onSuccess(JSONObject result) {
				if (isFinishing()) {
					return;
				}
				// A successful check is read as "not favorited". Only an error with code 201 marks
				// the resource as favorited, and other errors leave the current state unchanged.
				favoriteView.setImageResource(R.drawable.ic_fav);
				favorited = false;
			}

			@Override
			public void onError(int errCode, String msg) {
				if (isFinishing()) {
					return;
				}
				if (errCode == 201) {
					favorited = true;
					favoriteView.setImageResource(R.drawable.ic_fav_press);
				}
			}
		});
	}

	/**
	 * 资源举报
	 */
	private void reportResource() {
		// The checks run in this order: network, then local copy or cloud-disk URL, then login.
		// Only then does the server decide via checkReportable whether a report is allowed. The
		// dialog is created once and reused on later reports.
		if (!NetToolUtil.isNetworkAvailable(this)) {
			String tips = getResources().getString(R.string.comment_check_network);
			ToastUtil.showToast(context, tips);
			return;
		}	
		boolean panEnable = false; //资源云盘是否可用
		if (resourceDetail != null && !StringUtil.isBlank(resourceDetail.getPanUrl())) {
			panEnable = true;
		}
		// With no local download and no pan URL, the user is told to download first, and no
		// request is made.
		if (!downloaded && !panEnable) {
			ToastUtil.showToast(context, getResources().getString(R.string.public_has_not_download_res_report));	
			return;
		}
		if (!((MyApplication) getApplicationContext()).isLogin()) {
			showLoginRequired();
			return;
		}
		
		
		long rid = 0;
		if (resourceId > 0) {
			rid = resourceId;
		} else {
			rid = personalWorkId;
		}
		
		ApiClient.getReportApi().checkReportable(rid + "", new ApiCallback2<JSONObject>() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onSuccess(JSONObject resonlt) {
				if (isFinishing()) {
					return;
				}
				if (reportDialog == null) {
					reportDialog = new ReportResourceDialog(ResourceDetailActivity.this, context, reportListener);
				}
				reportDialog.show();
			}

			@Override
			public void onError(int errCode, String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context,msg);
			}
		});
	}

	/**
	 * Submitting the dialog starts the two-step chain: the picked image is uploaded first, and
	 * submitReport runs from the upload's success callback.
	 */
	ReportResourceDialog.ReportSubmitListener reportListener = new ReportResourceDialog.ReportSubmitListener() {
		@Override
		public void onSubmit(String filePath, String reason, int resType) {
			ToastUtil.showToast(context, "正在举报...");
			uploadReportImages("http://res.example", filePath, reason, resType);
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than the share menu's (101) is taken as an image pick for the report
		// dialog. It is applied only while the dialog is showing and data is present.
		if (requestCode != 101) {
			if (data == null || reportDialog == null || !reportDialog.isShowing()) {
				return;
			}
			reportDialog.setPickedImage(data.getBundleExtra("filelist"));
		}
		// The "type" extra chooses the follow-up action: 2 starts the report flow, 3 asks to
		// confirm deletion, and anything else, including a missing extra (-1), does nothing.
		if (data != null) {
			int resultType = data.getIntExtra("type", -1);
			switch (resultType) {
				case 2:
					// 举报
					reportResource();
					break;
				case 3:
					showDeleteDialog();
					break;
			}
		}
	}

	private void showDeleteDialog() {
		// The Dialog object is reused, but a fresh content view and fresh listeners are set on
		// each call. Confirming deletes first and then dismisses.
		if (deleteDialog == null) {
			deleteDialog = new Dialog(this, R.style.loading_dialog);
		}
		View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_del_res_confirm, null);
		Button okBtn = (Button) contentView.findViewById(R.id.ok);
		Button cancelBtn = (Button) contentView.findViewById(R.id.cancel);
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteWork();
				deleteDialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The width is 83% of the display width, truncated: a 1080-pixel-wide display gives 896.
		p.width = (int) (d.getWidth() * 0.83);
		deleteDialog.setCanceledOnTouchOutside(true);
		deleteDialog.setCancelable(true);
		deleteDialog.setContentView(contentView, p);
		deleteDialog.show();
	}

	public void uploadReportImages(String host, String filePath, final String reason, final int resType) {
		// The auth values come from the application object, and the files in filePath are uploaded
		// to the "/pub/app/uploadImages" path on the given host.
		if (context == null) {
			return;
		}
		Map authParams = ((MyApplication) context.getApplicationContext()).getAuthParams();
		String secureKey = ((MyApplication) context.getApplicationContext()).getSecureKey();
		long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();

		ApiClient.getUploadApi().uploadImages(host, authParams, secureKey, userId, "", "", filePath, null, "/pub/app/uploadImages",
				new ApiCallback2<ContributeUploadImagesResult>() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onSuccess(ContributeUploadImagesResult result) {
						if (isFinishing()) {
							return;
						}
						// An empty item list ends the chain silently, with no report sent.
						// Otherwise only the first uploaded item is kept and used.
						if (result == null || result.getDataItems().size() <= 0) {
							return;
						}
						uploadedImage = result.getDataItems().get(0);
						submitReport(reason, resType);
					}

					@Override
					public void onError(int errCode, String msg) {
						if (isFinishing()) {
							return;
						}
						ToastUtil.showToast(context, msg);
					}
				});
	}

	public void submitReport(String reason, int resType) {
		// A blank reason stops with a prompt, before the network check and before any request.
		if (StringUtil.isBlank(reason)) {
			ToastUtil.showToast(this, "请输入举报理由");
			return;
		}
		if (!NetToolUtil.isNetworkAvailable(this)) {
			String tips = getResources().getString(R.string.connect_net);
			ToastUtil.showToast(getApplicationContext(), tips);
			return;
		}

		// Without an uploaded image the report is sent with an empty image URL.
		String imgUrl = "";
		if (uploadedImage != null) {
			imgUrl = uploadedImage.getBigImageUrl();
		}
		// With no positive resourceId, the report goes through the personal-work API. If neither
		// id is positive, nothing is sent.
		if (resourceId <= 0) {
			if (personalWorkId > 0) {
				ApiClient.getPersonalWorkApi().reportWork(personalWorkId, imgUrl, reason, resType, new ApiCallback2<ApiResponse>() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onSuccess(ApiResponse apiResponse) {
						if (isFinishing()) {
							return;
						}
						ToastUtil.showToast(context, "举报成功，盒子君稍后核实！");
					}

					@Override
					public void onError(int errCode, String msg) {
						if (isFinishing()) {
							return;
						}
						ToastUtil.showToast(context, msg);
					}
				});
			}
			return;
		}
		// Resource reports send the id as a string, and both success paths show the same
		// confirmation toast.
		ApiClient.getReportApi().reportResource(resourceId + "", imgUrl, reason, resType, new ApiCallback2<JSONObject>() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onSuccess(JSONObject apiResponse) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, "举报成功，盒子君稍后核实！");
			}

			@Override
			public void onError(int errCode, String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, msg);
			}
		});

	}
	
	@Override
	public void onCommentRequested() {
		// RewardDialog calls this back. The panel collapses only if initRewardView built it, while
		// the subclass hook always runs.
		if (spreadView != null && packedView != null) {
			ViewAnimator.slideOut(spreadView, 1);
			ViewAnimator.slideIn(packedView, 2);
		}
		onRewardFinished();
	}
	
	/**
	 * Subclass hook, run after the reward dialog requests a comment.
	 */
	protected abstract void onRewardFinished();
	


}
