/*
 * Collects a skin contribution (title, short and long description, type, cover image and skin
 * PNG), keeps it as a draft between sessions, and submits it through a chain of asynchronous
 * steps. onActivityCreated binds the views and loads the edit info (the type list and whether
 * official contribution is allowed), and only after that is the saved draft restored. The publish
 * button runs validateInput; publish then asks the server to validate the skin and returns a
 * token, uploadCover uploads the cover, the cover's completion uploads the skin file, and that
 * completion calls submitSkin. canPublish is cleared when a publish starts and set back on every
 * failure path that runs while attached, and on success. Picked files and crops come back through
 * onActivityResult with request codes 1 to 4.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinImageLoader;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.util.YYCloudUploader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ImageUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.transfer.PersistableTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Page for publishing a skin contribution.
 */

public class PublishSkinFragment2 extends BaseLoadingFragment implements OnClickListener
{
	private EditText nameInput;
	private EditText descInput;
	private TextView mapTypeText;
	private TextView uploadProgress;
	private View detailsTipsLayout;
	private TextView detailsTips;

	private TextView fileName;
	private TextView fileTips;

	private ImageView coverImage;
	private ImageView coverDelete;

	/**
	 * Bitmap decoded from the draft's cover file in restoreDraft; it is recycled in onDestroy.
	 */
	private Bitmap coverBitmap;
	/**
	 * Absolute path of the local cover image; blank means no cover, which refreshCoverCount shows
	 * as 0 of 1 and validateInput rejects.
	 */
	private String coverPath;
	/**
	 * Local path of the chosen skin PNG; checkSkinFile sets it to an empty string when the file is
	 * rejected.
	 */
	private String skinPath;
	Context context;
	private Dialog dialog;
	private TextView resourceId;
	private TextView resourceOpinion;
	private View feedbackLayout;
	private ImageView resourceState;
	private ScrollView scrollView;
	/**
	 * Scroll offset saved in onPause and restored in onResume.
	 */
	private int scrollY;
	private LinearLayout connectLayout;

	/**
	 * Lets setUserVisibleHint skip the reload the first time the page is shown.
	 */
	private boolean firstShow = true;

	/**
	 * Created on first use in uploadCover and reused by later publishes; the progress listener
	 * reads its current upload task.
	 */
	private YYCloudUploader uploader;
	/**
	 * Guards against a second publish while one is in flight; cleared in onClick and set back by
	 * the failure and success callbacks.
	 */
	private boolean canPublish = true;

	/**
	 * The same list instance is kept for the whole life of the fragment, so the type dialog's
	 * adapter and the lookups in findTypeName and checkMapType all see the server's types.
	 */
	private ArrayList<MapTypeDataItem> mapTypes = new ArrayList<MapTypeDataItem>();
	/**
	 * Token returned by the validate call; submitSkin encrypts it with XorCipher before sending.
	 */
	private String token;

	private TextView connectDesc;

	/**
	 * Id of the chosen type, or -1 when none is chosen; validateInput refuses -1.
	 */
	private int mapTypeId = -1;
	/**
	 * Built when the cover upload starts; submitSkin sends its big image URL.
	 */
	private ContributeImageItem coverItem;
	/**
	 * Server path of the skin file, set when the skin upload starts and sent by submitSkin.
	 */
	private String remotePath;
	private TextView nameCounter, coverCounter;
	private TextView descCounter;
	private TextView subDescCounter;
	private EditText subDescInput;
	private View officialRuleLayout;
    private ImageView ruleCheck;
    /**
     * Official-contribution opt-in, sent as isOfficial 1 or 0.
     */
    private boolean ruleChecked=false;
	private ImageView copyrightCheck;
	private boolean copyrightChecked = true;
	/**
	 * Set when the server reports canContribute 2; while true the official checkbox cannot be
	 * toggled.
	 */
	private boolean inCooldown = false;
	private String pendingPath;

	public PublishSkinFragment2()
	{
	}

	/**
	 * The argument is not stored, so this leaves the same state as the no-argument constructor.
	 */
	public PublishSkinFragment2(ContributeTheme data)
	{
	}

	/**
	 * Linear search over the loaded types; returns null when the id is not in the list, for
	 * example before the types arrive, and setMapTypeLabel then shows the choose-type prompt.
	 */
	private String findTypeName(int id)
	{
		for (MapTypeDataItem type : mapTypes)
		{
			if (type.getId() == id)
			{
				return type.getTypeName();
			}
		}
		return null;
	}

	/**
	 * onTextChanged keeps the latest text, and afterTextChanged uses its length to pick the
	 * counter colour and writes the count against the limit of 20, e.g. a 7-character title shows
	 * "7/20".
	 */
	TextWatcher nameWatcher = new TextWatcher()
	{
		private CharSequence str;

		public void afterTextChanged(Editable s)
		{
			nameCounter.setTextColor(Color.parseColor(str.toString().length() == 20 ? "" : ""));
			nameCounter.setText(nameInput.getText().toString().length() + "/20");
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			str = s;
		}
	};
	/**
	 * Same counter logic as nameWatcher for the short description, also capped at 20.
	 */
	TextWatcher subDescWatcher = new TextWatcher()
	{
		private CharSequence str;

		public void afterTextChanged(Editable s)
		{
			subDescCounter.setTextColor(Color.parseColor(str.toString().length() == 20 ? "" : ""));
			subDescCounter.setText(subDescInput.getText().toString().length() + "/20");
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			str = s;
		}
	};

	/**
	 * Same counter logic for the long description, with a limit of 300, e.g. 45 characters shows
	 * "45/300".
	 */
	TextWatcher descWatcher = new TextWatcher()
	{
		private CharSequence str;

		public void afterTextChanged(Editable s)
		{
			descCounter.setTextColor(Color.parseColor(str.toString().length() == 300 ? "" : ""));
			descCounter.setText(descInput.getText().toString().length() + "/300");
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			str = s;
		}
	};
	/**
	 * One listener instance is shared by the title, short and long description inputs.
	 */
	OnFocusChangeListener focusListener = new FocusHintListener(this);

	/**
	 * Runs on the main thread and updates the progress label from messages posted by the upload
	 * listener; it does nothing once onDestroy has cleared context.
	 */
	private Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (context == null)
			{
				return;
			}
			int i = msg.what;
			// The listener packs the message as "fileName,percent", so index 0 is the file name
			// and index 1 the percent.
			String[] msgData = ((String) msg.obj).split(",");
			if (i == 4)
			{

				// For a message "cover.jpg,42" this shows the running-upload string formatted with
				// "cover.jpg", followed by "42%".
				uploadProgress.setText(getResources().getString(R.string.contribute_upload_running, msgData[0]) + msgData[1] + "%");
			}
		}
	};

	/**
	 * Uploads the cover (type 0) or the skin file (type 1) and chains the next step from the
	 * completion event. Type 0 compresses the cover into the image cache under a timestamp/name
	 * id, passing 1024 to the compressor, and records "/" plus that id plus the image size in
	 * coverItem. Type 1 uploads the original file under the full key and stores "/" plus the key
	 * in remotePath.
	 */
	private void uploadFile(int type, String fileName, String filePath)
	{
		String id = null;
		String key = "mcresource/common/contribute/skin/" + System.currentTimeMillis() + "/" + fileName;
		id = "" + System.currentTimeMillis() + "/" + fileName;
		File file = null;
		if (type == 0)
		{
			file = ImageUtil.compressFileToSize(filePath, ContributeUtil.getImageCachePath(id), 1024);
			coverItem = new ContributeImageItem();
			coverItem.setBigImageUrl("/" + id);
			BitmapUtil.readImageSize(file, coverItem);
		}
		else if (type == 1)
		{
			file = new File(filePath);
			remotePath = "/" + key;
			id = key;
		}
		uploader.upload(file, id, filePath, new UiProgressListener()
		{
			@Override
			public void HandlePersistableTransfer(PersistableTransfer arg)
			{

			}

			@Override
			public void HandleProgressChanged(ProgressEvent event)
			{
				Message msg = new Message();
				msg.what = 4;
				// The cast to int truncates the percentage rather than rounding it.
				int result = (int) (uploader.getUploadTask().getProgress().getPercentTransferred() * 100.0);

				msg.obj = fileName + "," + result;
				progressHandler.sendMessage(msg);
				// Progress is posted for every event, including the final one, before the event
				// type is checked.
				if (event.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT)
				{
					// the cover goes first, then the skin file, then the form is submitted
					if (type == 0)
					{
						// The skin upload is started only after the cover has finished, so the two
						// transfers never run at the same time on the shared uploader.
						uploadFile(1, ContributeUtil.getUploadFileName(false, skinPath), skinPath);
					}
					else
					{
						submitSkin();
					}
				}
				else if (event.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT && isAdded())
				{
					// A failed transfer hides the progress label and re-enables publishing, so the
					// whole chain starts again from validation on the next tap.
					uploadProgress.setVisibility(View.GONE);
					ToastUtil.showToast(context, "上传中断，请重新投稿");
					canPublish = true;
				}
			}
		});
	}

	/**
	 * Starts the system crop activity for a 224 by 224 square; its result comes back as request
	 * code 2.
	 */
	private void cropImage(Uri uri)
	{
		// 裁剪
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 是否可以裁剪
		intent.putExtra("crop", "true");
		// 设置裁剪框的宽和高的比例
		intent.putExtra("aspectX", 224);
		intent.putExtra("aspectY", 224);
		// 输出图片相应尺寸
		intent.putExtra("outputX", 224);
		intent.putExtra("outputY", 224);

		boolean circleCrop = true;
		// Above Lollipop the crop writes to a fixed file under mctools/user and return-data is
		// false, so onActivityResult reads that file; on older versions the bitmap comes back in
		// the result's "data" extra instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
		{
			File imagePath = new File(Environment.getExternalStorageDirectory(), "mctools/user");
			if (!imagePath.exists())
				imagePath.mkdirs();
			intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_skin_cover.jpg")));
			circleCrop = false;
		}
		intent.putExtra("return-data", circleCrop);
		try
		{
			// When hosted in a parent fragment the request goes through the parent, so the result
			// arrives at the parent's onActivityResult.
			if (getParentFragment() != null)
			{
				getParentFragment().startActivityForResult(intent, 2);
			}
			else
			{
				startActivityForResult(intent, 2);
			}
		}
		catch (ActivityNotFoundException e)
		{
			// no crop app available
		}
	}

	/**
	 * First step of the publish chain; name is the displayed skin file name passed from onClick,
	 * not the title input.
	 */
	private void publish(String name)
	{
		// A non-zero result from EncryptUtil.isEcrypteFile for mode 2 rejects the file at once and
		// re-enables publishing.
		if (EncryptUtil.isEcrypteFile(new File(skinPath), 2) != 0)
		{
			if (isAdded())
			{
				ToastUtil.showToast(getActivity(), "");
			}
			canPublish = true;
			return;
		}
		// The MD5 stays empty when skinPath is blank.
		String md5Str = "";
		if (!StringUtil.isBlank(skinPath))
		{
			md5Str = new MD5().getMD5(new File(skinPath));
		}
		// The server validates the skin type, name and MD5; only on success does the upload chain
		// begin.
		ApiClient.getContributeApi().validateContribute(McResourceBaseTypeEnums.Skin.getCode(), "", name, md5Str, new ApiCallback2<ContributeThemeValidateResult>()
		{
			@Override
			public boolean isCanceled()
			{
				// Once the fragment is detached the callback is reported as canceled, and the
				// result handlers also return early.
				if (!isAdded())
					return true;
				return false;
			}

			@Override
			public void onApiFailure(int code, String message)
			{
				if (!isAdded())
					return;
				ToastUtil.showToast(context, message);
				canPublish = true;
			}

			@Override
			public void onApiSuccess(ContributeThemeValidateResult object)
			{
				if (!isAdded())
					return;
				if (object != null)
				{
					// A null result leaves the token null, and the chain still continues to the
					// cover upload.
					token = object.selbezoToken;
				}
				else
				{
					token = null;
				}
				uploadProgress.setVisibility(View.VISIBLE);
				uploadCover();
			}
		});

	}

	/**
	 * Clears and refills the existing list instead of replacing it, so every reader keeps the same
	 * instance.
	 */
	private void setMapTypes(List<MapTypeDataItem> mapTypes)
	{
		this.mapTypes.clear();
		this.mapTypes.addAll(mapTypes);
	}

	/**
	 * A null name shows the choose-type prompt; any other value is shown as given.
	 */
	private void setMapTypeLabel(String typeName)
	{
		if (typeName == null)
		{
			mapTypeText.setText(getResources().getString(R.string.contribute_choose_skin_type));
			mapTypeText.setTextColor(Color.parseColor(""));
		}
		else
		{
			mapTypeText.setText(typeName);
			mapTypeText.setTextColor(Color.parseColor(""));
		}
	}

	/**
	 * Fetches the type list and the contribution state. On failure the retry layout is shown with
	 * the server message. On success canContribute 1 shows the official-rule layout, 0 hides it,
	 * and 2 shows it together with the server's cooldown text and sets inCooldown; any other value
	 * leaves these views as they are.
	 */
	private void loadContributeInfo()
	{
		ApiClient.getContributeApi().loadContributeEditInfo(McResourceBaseTypeEnums.Skin.getCode(), new ApiCallback2<ContributeEditResult>()
		{
			@Override
			public boolean isCanceled()
			{
				if (!isAdded())
					return true;
				return false;
			}

			@Override
			public void onApiFailure(int code, String message)
			{
				if (!isAdded())
					return;
				hideLoading();
				ToastUtil.showToast(context, message);
				connectLayout.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
				if (connectDesc != null)
				{
					connectDesc.setText(message);
				}
			}

			@Override
			public void onApiSuccess(ContributeEditResult object)
			{
				if (!isAdded())
					return;
				hideLoading();
				if (object != null)
				{
					if (object.types != null)
					{
						setMapTypes(object.types);
					}

					if (object.canContribute == 1)
					{
						officialRuleLayout.setVisibility(View.VISIBLE);
						getView().findViewById(R.id.tips_disable).setVisibility(View.GONE);
						inCooldown = false;
					}
					else if (object.canContribute == 0)
					{
						officialRuleLayout.setVisibility(View.GONE);
						getView().findViewById(R.id.tips_disable).setVisibility(View.GONE);
						inCooldown = false;
					}
					else if (object.canContribute == 2)
					{
						officialRuleLayout.setVisibility(View.VISIBLE);
						getView().findViewById(R.id.tips_disable).setVisibility(View.VISIBLE);
						((TextView) getView().findViewById(R.id.tips_disable)).setText(object.contributeInfo);
						inCooldown = true;
					}

					// The draft is restored only after the types are stored, so findTypeName can
					// resolve the saved type id; a null result skips the restore.
					restoreDraft();
					refreshMapTypeLabel();
				}
			}
		});
	}

	/**
	 * Marks only the item whose id matches and clears every other one; an unknown id leaves all
	 * items unchecked.
	 */
	private void checkMapType(int mapTypeId)
	{
		for (MapTypeDataItem item : mapTypes)
		{
			item.setChecked(item.getId() == mapTypeId);
		}
	}

	/**
	 * Looks up views through getView(), so it must run after the view exists, which is why it is
	 * called from onActivityCreated.
	 */
	private void bindViews()
	{
		getView().findViewById(R.id.contribute_rule).setOnClickListener(this);
		officialRuleLayout = getView().findViewById(R.id.official_rule_layout);
		ruleCheck = (ImageView) getView().findViewById(R.id.rule_iv);
		ruleCheck.setOnClickListener(this);
		subDescInput = (EditText) getView().findViewById(R.id.edit_sub_desc);
		subDescInput.setOnFocusChangeListener(focusListener);
		subDescCounter = (TextView) getView().findViewById(R.id.subdesc_length_tips);
		subDescInput.addTextChangedListener(subDescWatcher);

		coverCounter = (TextView) getView().findViewById(R.id.cover_image_num);
		descCounter = (TextView) getView().findViewById(R.id.length_tips);
		nameCounter = (TextView) getView().findViewById(R.id.name_length_tips);
		detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
		detailsTips = (TextView) getView().findViewById(R.id.details_tips);
        copyrightCheck = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightCheck.setOnClickListener(this);
		getView().findViewById(R.id.publish_bt).setOnClickListener(this);
		nameInput = (EditText) getView().findViewById(R.id.edit_skin_title);
		descInput = (EditText) getView().findViewById(R.id.edit_map_desc);
		mapTypeText = (TextView) getView().findViewById(R.id.map_type_tv);
		uploadProgress = (TextView) getView().findViewById(R.id.upload_progress);
		mapTypeText.setOnClickListener(this);
		getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
		getView().findViewById(R.id.click_look).setOnClickListener(this);
		nameInput.addTextChangedListener(nameWatcher);
		nameInput.setOnFocusChangeListener(focusListener);
		descInput.addTextChangedListener(descWatcher);
		descInput.setOnFocusChangeListener(focusListener);
		scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		resourceId = (TextView) getView().findViewById(R.id.resource_id);
		resourceOpinion = (TextView) getView().findViewById(R.id.resource_opinion);
		resourceState = (ImageView) getView().findViewById(R.id.resource_state);
		feedbackLayout = getView().findViewById(R.id.feedback_layout);
		feedbackLayout.setVisibility(View.GONE);

		getView().findViewById(R.id.c_file_add).setOnClickListener(this);
		fileName = (TextView) getView().findViewById(R.id.c_file_name);
		fileTips = (TextView) getView().findViewById(R.id.c_file_tips);
		coverImage = (ImageView) getView().findViewById(R.id.image_cover);
		coverDelete = (ImageView) getView().findViewById(R.id.image_cover_del);
		coverImage.setOnClickListener(this);
		coverDelete.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private boolean restoreDraft()
	{
		// The result is used without a null check, unlike in reloadDraft.
		ContributeDraft draft = ContributeUtil.loadDraft(context);

		mapTypeId = draft.getTypeId();
		nameInput.setText(draft.getName());
		if (mapTypeId == -1)
		{
			setMapTypeLabel(null);
		}
		else
		{
			setMapTypeLabel(findTypeName(mapTypeId));
			checkMapType(mapTypeId);
		}
		descInput.setText(draft.getDescription());
		subDescInput.setText(draft.subDesc);

		coverPath = draft.getCoverPath();
		skinPath = draft.getFilePath();
		// The cover is decoded only if the file still exists; any exception is swallowed and the
		// current coverBitmap is shown as it is.
		if (!"".equals(coverPath))
		{
			try
			{
				if (new File(coverPath).exists())
				{
					coverBitmap = BitmapFactory.decodeFile(coverPath);
				}
			}
			catch (Exception e)
			{

			}
			coverImage.setImageBitmap(coverBitmap);
			coverDelete.setVisibility(View.VISIBLE);
		}
		// A saved skin path is checked again, so a file that is no longer a valid skin is cleared
		// with a toast.
		if (!"".equals(skinPath))
		{
			checkSkinFile();
		}
		refreshCoverCount();
		return true;
	}

	/**
	 * Runs after a successful submit: it clears the inputs, both paths, the chosen type and the
	 * saved draft, and puts the placeholder cover back.
	 */
	private void resetForm()
	{
		scrollView.scrollTo(0, 0);
		nameInput.setText("");
		descInput.setText("");
		subDescInput.setText("");
		fileName.setVisibility(View.GONE);
		fileTips.setVisibility(View.VISIBLE);
		skinPath = null;
		ContributeUtil.clearDraft(context);
		pendingPath = null;
		coverPath = "";
		mapTypeId = -1;
		setMapTypeLabel(null);
		coverImage.setImageResource(R.drawable.contribute_cover_line);
		coverDelete.setVisibility(View.GONE);

		refreshCoverCount();
	}

	/**
	 * Reuses the single dialog created in onActivityCreated and replaces its content each time,
	 * with a list 450dp tall.
	 */
	private void showMapTypeDialog()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.contribute_map_type_list, null);
		ListView listView = (ListView) contentView.findViewById(R.id.listview);
		listView.setAdapter(new MapTypeAdapter2(context, mapTypes));
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clears every check before marking the tapped row, so only one type is checked at
				// a time.
				for (MapTypeDataItem item : mapTypes)
				{
					item.setChecked(false);
				}
				mapTypes.get(position).setChecked(true);
				dialog.dismiss();
				mapTypeId = mapTypes.get(position).getId();
				setMapTypeLabel(mapTypes.get(position).getTypeName());
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450f)));
		dialog.show();
	}

	/**
	 * Offers three sources for the skin file. The game and folder choices both return on request
	 * code 3, with the game browser also receiving the current skinPath; the gallery choice asks
	 * ImgFileListActivity for one image and returns on request code 4.
	 */
	private void showSourceDialog()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.contribute_choose_map_type_dialog, null);
		TextView fromGame = (TextView) contentView.findViewById(R.id.from_game);
		fromGame.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				StatisticsUtil.onEvent(context, "publish_skin_from_my_resource", (String) null);
				Intent intent = new Intent(context, FolderSelectActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("path", skinPath);
				if (getParentFragment() != null)
				{
					getParentFragment().startActivityForResult(intent, 3);
				}
				else
				{
					startActivityForResult(intent, 3);
				}

				dialog.dismiss();
			}
		});
		TextView fromFolder = (TextView) contentView.findViewById(R.id.from_folder);
		fromFolder.setText(getResources().getString(R.string.contribute_file_choose_skin_png));
		fromFolder.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				StatisticsUtil.onEvent(context, "publish_skin_from_others", (String) null);
				Intent intent = new Intent(context, FolderSelectNativeActivity.class);
				intent.putExtra("type", 1);
				if (getParentFragment() != null)
				{
					getParentFragment().startActivityForResult(intent, 3);
				}
				else
				{
					startActivityForResult(intent, 3);
				}
				dialog.dismiss();
			}
		});
		TextView fromGallery = (TextView) contentView.findViewById(R.id.from_gallery);
		fromGallery.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				StatisticsUtil.onEvent(context, "publish_skin_from_others", (String) null);

				Intent intent = new Intent(context, ImgFileListActivity.class);
				Bundle bundle = new Bundle();
				ArrayList<String> arrayList = new ArrayList<String>();
				bundle.putStringArrayList("filelist", arrayList);
				intent.putExtra("filelist", bundle);
				// 皮肤图片只需要选单张图
				intent.putExtra("pickNum", 1);

				if (getParentFragment() != null)
				{
					getParentFragment().startActivityForResult(intent, 4);
				}
				else
				{
					startActivityForResult(intent, 4);
				}
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	/**
	 * Does nothing while the type list is empty, leaving the label as it is.
	 */
	private void refreshMapTypeLabel()
	{
		if (mapTypes != null && mapTypes.size() > 0)
		{
			if (mapTypeId == -1)
			{
				setMapTypeLabel(null);
			}
			else
			{
				setMapTypeLabel(findTypeName(mapTypeId));
				checkMapType(mapTypeId);
			}
		}
	}

	/**
	 * Accepts the path only if it is non-empty, ends in ".png" and passes
	 * ContributeUtil.isSkinImage. It then takes the part after the last slash, e.g.
	 * "/sdcard/skins/steve.png" gives "steve.png", which must also pass StringUtil.fullMatch. On
	 * success the name replaces the tips text; on any rejection skinPath becomes an empty string
	 * and a toast explains why.
	 */
	private void checkSkinFile()
	{
		if (skinPath != null && (!skinPath.equals("")) && skinPath.endsWith(".png") && ContributeUtil.isSkinImage(skinPath))
		{
			String name = skinPath.substring(skinPath.lastIndexOf("/") + 1);
			if (!StringUtil.fullMatch(name))
			{
				ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_filename_contains_other));
				skinPath = "";
			}
			else
			{
				fileTips.setVisibility(View.GONE);
				fileName.setText(name);
				fileName.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			skinPath = "";
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_skin_pic_error_tips));
		}
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure, showing that failure's
	 * toast.
	 */
	private boolean validateInput()
	{
		if (nameInput.getText().toString().trim().equals(""))
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_name_toast));
			return false;
		}

		// A null path is turned into an empty path here so File can be built.
		File f = new File(skinPath == null ? "" : skinPath);
		if (!f.exists())
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_file_has_delete_toast));
			return false;
		}
		// The limit is 5 × 1024 × 1024 = 5,242,880 bytes.
		if (f.length() > 5 * 1024 * 1024)
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_file_large_toast, 5));
			return false;
		}

		// Length is measured on the untrimmed text, so "ab" passes and "a" fails.
		if (nameInput.getText().toString().length() < 2)
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_char_less_toast));
			return false;
		}

		if (mapTypeId == -1)
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_skin_toast));
			return false;
		}
		if (subDescInput.getText().toString().trim().equals(""))
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_desc_brief_toast));
			return false;
		}

		if (descInput.getText().toString().trim().equals(""))
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_desc_toast));
			return false;
		}

		// The long description needs at least 20 characters, counted before trimming.
		if (descInput.getText().toString().length() < 20)
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_skin_desc_less_toast));
			return false;
		}

		if (!copyrightChecked)
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_check_auth_toast));
			return false;
		}

		if (coverPath == null || "".equals(coverPath))
		{
			ToastUtil.showToast(context, "您还没有上传封面");
			return false;
		}

		if (skinPath == null || "".equals(skinPath))
		{
			ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_resource_toast));
			return false;
		}

		return true;
	}

	private void saveDraft()
	{
		// The draft is saved only while the feedback layout is hidden.
		if (feedbackLayout.getVisibility() == View.GONE)
		{
			ContributeDraft draft = new ContributeDraft();
			draft.setName(nameInput.getText().toString());
			draft.setTypeId(mapTypeId);
			draft.setDescription(descInput.getText().toString());
			draft.subDesc = subDescInput.getText().toString();
			draft.setCoverPath(coverPath);
			draft.setFilePath(skinPath);
			ContributeUtil.saveDraft(context, draft);
		}
	}

	/**
	 * Starts the upload part of the chain with the cover.
	 */
	private void uploadCover()
	{
		if (uploader == null)
		{
			uploader = new YYCloudUploader(context);
		}
		String mapCoverPath = coverPath;
		String key = ContributeUtil.getUploadFileName(true, mapCoverPath);
		uploadFile(0, key, mapCoverPath);
	}

	/**
	 * Last step of the chain: it sends every form field together with the uploaded cover URL, the
	 * skin's remote path, MD5 and size, the installed game version and the encrypted token. It
	 * returns at once if onDestroy has already cleared context.
	 */
	private void submitSkin()
	{
		if (context == null)
		{
			return;
		}
		String bigImageUrl = "";
		if (coverItem != null)
		{
			bigImageUrl = coverItem.getBigImageUrl();
		}
		String desc = ContributeUtil.filterText(descInput.getText().toString());
		String subDesc = ContributeUtil.filterText(subDescInput.getText().toString());
		String md5Str = "";
		String applyVersion = "";
		if (!StringUtil.isBlank(skinPath))
		{
			md5Str = new MD5().getMD5(new File(skinPath));
		}
		applyVersion = McInstallInfoUtil.getMCVersion(context);
		// The official checkbox is sent as 1 when checked and 0 otherwise.
		int isOfficial = this.ruleChecked?1:0;
		File f = new File(skinPath);
		long filesize = 0;
		// The size stays 0 if the skin file has gone missing since validation.
		if (f.exists())
		{
			filesize = f.length();
		}
		// The token from the validate step is encrypted together with the cached value from
		// CachedValueHolder.
		String xor = XorCipher.encrypt(token, CachedValueHolder.getCachedValue());
		ApiClient.getContributeApi().submitContribute(-1L, -1, "", subDesc, isOfficial, "", xor, applyVersion == null ? "" : applyVersion, "", md5Str,
				String.valueOf(mapTypeId), String.valueOf(McResourceBaseTypeEnums.Skin.getCode()), "", "", nameInput.getText().toString(),
				desc, bigImageUrl, Long.toString(filesize), remotePath, null, new ApiCallback2<ContributeSubmitResult>()
				{

					@Override
					public boolean isCanceled()
					{
						if (!isAdded())
							return true;
						return false;
					}

					@Override
					public void onApiFailure(int code, String message)
					{
						if (!isAdded())
							return;
						uploadProgress.setVisibility(View.GONE);
						ToastUtil.showToast(context, message);
						canPublish = true;
					}

					@Override
					public void onApiSuccess(ContributeSubmitResult object)
					{
						if (!isAdded())
							return;
						uploadProgress.setVisibility(View.GONE);
						canPublish = true;
						ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_skin_success));
						// On success the form and the draft are cleared before the published hook
						// runs.
						resetForm();
						ContributeUtil.onPublished(context);
					}
				});
	}

	/**
	 * Called when the page becomes visible again. It restores only the title and the type from the
	 * draft, leaving the descriptions and the cover as they are.
	 */
	@SuppressWarnings("deprecation")
	public void reloadDraft()
	{
		// All checks are cleared first, so a draft without a type (-1) leaves nothing checked.
		for (MapTypeDataItem item : mapTypes)
		{
			item.setChecked(false);
		}
		ContributeDraft draft = ContributeUtil.loadDraft(context);
		if (draft == null)
		{
			return;
		}
		mapTypeId = draft.getTypeId();
		nameInput.setText(draft.getName());
		if (mapTypeId == -1)
		{
			setMapTypeLabel(null);
		}
		else
		{
			setMapTypeLabel(findTypeName(mapTypeId));
			checkMapType(mapTypeId);
		}
	}

	/**
	 * Shows the cover count as "(0/1)" when coverPath is blank and "(1/1)" otherwise.
	 */
	public void refreshCoverCount()
	{
		if (StringUtil.isBlank(coverPath))
		{
			coverCounter.setText(getString(R.string.contribute_skin_cover, "(0/1)"));
		}
		else
		{
			coverCounter.setText(getString(R.string.contribute_skin_cover, "(1/1)"));
		}
	}

	/**
	 * Sets context, binds the views and creates the single dialog that both choosers share. It
	 * then loads the edit info if the network is available, and otherwise shows the retry layout;
	 * the retry button loads again once the network is back.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		bindViews();
		dialog = new Dialog(context, R.style.loading_dialog);

		connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_conect).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetToolUtil.isNetworkAvailable(context))
				{
					showConnectNetToast();
				}
				else
				{
					connectLayout.setVisibility(View.GONE);
					connectLayout.setVisibility(View.GONE);
					showLoading();
					loadContributeInfo();
				}
			}
		});
		if (NetToolUtil.isNetworkAvailable(context))
		{
			showLoading();
			loadContributeInfo();
		}
		else
		{
			connectLayout.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			if (connectDesc != null)
			{
				connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
			}
		}
	}

	/**
	 * Handles picker and crop results. Code 1 is a picked cover that goes on to the crop, code 2
	 * is the crop result, and codes 3 and 4 are a skin file from the folder browsers or the
	 * gallery. Results that arrive after the fragment is detached are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (!isAdded())
			return;
		Bundle bundle;
		switch (requestCode)
		{
		case 1:// 获取封面图片
			if (data != null)
			{
				cropImage(data.getData());
			}
			break;
		case 2:// 裁剪图片
			// This follows the same version split as cropImage: above Lollipop the crop is read
			// from the fixed output file, and below it from the "data" extra.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
			{
				if (resultCode == Activity.RESULT_CANCELED)
				{
					return;
				}
				File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_skin_cover.jpg");
				if (!file.exists())
				{
					ToastUtil.show(context.getApplicationContext(), "");
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap == null)
				{
					return;
				}
				coverPath = file.getAbsolutePath();
				coverImage.setImageBitmap(bitmap);
				coverDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				// On older versions the returned bitmap is saved to the user directory, and that
				// saved file becomes coverPath.
				if (data != null)
				{
					Bundle extra = data.getExtras();
					if (extra != null)
					{
						Bitmap bitmap = extra.getParcelable("data");
						if (bitmap == null)
						{
							return;
						}
						File file = UiUtil.saveBitmapToUserDir(bitmap, "contribute_skin_cover.jpg");
						coverPath = file.getAbsolutePath();
						coverImage.setImageBitmap(bitmap);
						coverDelete.setVisibility(View.VISIBLE);
					}
				}
			}
			refreshCoverCount();
			break;
		case 3:
			if (data != null)
			{
				// A null or rejected path ends up as an empty string after checkSkinFile, so the
				// check below fails and the method returns without refreshing the cover count.
				skinPath = data.getStringExtra("path");
				checkSkinFile();
				// Requires a dot after the last slash, e.g. "/sdcard/skins/steve.png" fills the
				// title with "steve".
				if (skinPath.contains("/") && skinPath.contains(".") && skinPath.lastIndexOf(".") > skinPath.lastIndexOf("/"))
				{
					nameInput.setText(skinPath.substring(skinPath.lastIndexOf("/") + 1, skinPath.lastIndexOf(".")));
					// The skin is rendered into a cover PNG that replaces any cover already
					// chosen.
					Bitmap bitmap = SkinImageLoader.getInstance().loadSkinBitmap(skinPath, context);
					if (bitmap != null)
					{
						File file = UiUtil.saveAvatarPng(bitmap, "contribute_skin_cover.png");
						coverPath = file.getAbsolutePath();
						coverImage.setImageBitmap(BitmapFactory.decodeFile(coverPath));
						coverDelete.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					return;
				}
			}
			refreshCoverCount();
			break;
		case 4:// 从导入文件结果数据返回的处理
			if (data != null)
			{
				bundle = data.getBundleExtra("filelist");
				// Returns when the picker sends no list or an empty one; only the first entry is
				// used, since the gallery was asked for one image.
				if (bundle == null || bundle.getStringArrayList("filelist") == null || bundle.getStringArrayList("filelist").size() < 1)
				{
					return;
				}
				skinPath = bundle.getStringArrayList("filelist").get(0);
				checkSkinFile();
				if (skinPath.contains("/") && skinPath.contains(".") && skinPath.lastIndexOf(".") > skinPath.lastIndexOf("/"))
				{
					nameInput.setText(skinPath.substring(skinPath.lastIndexOf("/") + 1, skinPath.lastIndexOf(".")));
					Bitmap bitmap = SkinImageLoader.getInstance().loadSkinBitmap(skinPath, context);
					if (bitmap != null)
					{
						File file = UiUtil.saveAvatarPng(bitmap, "contribute_skin_cover.png");
						coverPath = file.getAbsolutePath();
						coverImage.setImageBitmap(BitmapFactory.decodeFile(coverPath));
						coverDelete.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					return;
				}
			}
			refreshCoverCount();
			break;
		default:
			break;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.rule_iv:
			// During cooldown the official checkbox cannot be toggled in either direction.
			if (inCooldown)
			{
				ToastUtil.show(context, "冷却期不能选择官方投稿");
				return;
			}
			if (ruleChecked)
		    {
		        ruleChecked = false;
		        ruleCheck.setImageResource(R.drawable.check_off);
		    }
		    else
		    {
		        ruleChecked = true;
		        ruleCheck.setImageResource(R.drawable.check_on);
		    }
		    break;

        case R.id.copyright_iv:
            if (copyrightChecked)
            {
                copyrightChecked = false;
                copyrightCheck.setImageResource(R.drawable.check_off);
            }
            else
            {
                copyrightChecked = true;
                copyrightCheck.setImageResource(R.drawable.check_on);
            }
            break;
		case R.id.map_type_tv:
		case R.id.map_type_click_iv:
			showMapTypeDialog();
			break;
		case R.id.c_file_add:
			showSourceDialog();
			break;
		// Picking a cover starts a flow of three steps: the gallery result (code 1) opens the
		// crop, and the crop result (code 2) sets the cover.
		case R.id.image_cover:
			try
			{
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				if (getParentFragment() != null)
				{
					getParentFragment().startActivityForResult(intent, 1);
				}
				else
				{
					startActivityForResult(intent, 1);
				}
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.image_cover_del:
			coverImage.setImageResource(R.drawable.contribute_cover_line);
			coverDelete.setVisibility(View.GONE);
			coverPath = "";
			refreshCoverCount();
			break;
		// The form is validated first, and only then does the canPublish guard either start the
		// chain or show the waiting toast.
		case R.id.publish_bt:
			if (validateInput())
			{
				if (canPublish)
				{
					canPublish = false;
					publish(fileName.getText().toString());
				}
				else
				{
					ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_waiting_server));
				}

			}
			break;
		case R.id.contribute_rule:
			intent = new Intent(context, WebNormalActivity.class);
			String url = "/box/article/app/s/111886.html";
			intent.putExtra("contribute_url", ContributeUtil.getFullUrl(url));
			startActivity(intent);
			break;
		case R.id.click_look:
			intent = new Intent(context, WebNormalActivity.class);
			String rulesUrl = "/box/article/app/72949.html";
			intent.putExtra("contribute_url", ContributeUtil.getFullUrl(rulesUrl));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mycontribute_publish_skin_fragment_include, null);
	}

	@Override
	public void onDestroy()
	{
		// The draft is saved before context is cleared, because saveDraft passes context to
		// ContributeUtil.
		saveDraft();
		if (coverBitmap != null)
		{
			coverBitmap.recycle();
		}
		if (uploadProgress.getVisibility() == View.VISIBLE)
		{
			ToastUtil.showToast(context, "上传中断，请重新投稿");
		}
		// With context null, the progress handler and submitSkin stop doing work for uploads still
		// in flight.
		context = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		scrollY = scrollView.getScrollY();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		scrollView.scrollTo(0, scrollY);
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// The first time the page becomes visible nothing is reloaded, because
			// loadContributeInfo restores the draft; every later time calls reloadDraft.
			if (firstShow)
			{
				firstShow = false;
			}
			else
			{
				reloadDraft();
			}
		}
	}

}
