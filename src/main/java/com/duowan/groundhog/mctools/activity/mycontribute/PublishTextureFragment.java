/*
 * Builds and publishes a texture-pack contribution: a name, a description, a version and a
 * definition choice, a source zip, and an image strip whose first slot is the cover. Publishing
 * runs a chain of API calls, one after another from each success callback: validation, screenshot
 * upload, cover upload, file upload, then a final submit. Any failure along the chain toasts the
 * message and sets submitEnabled again. The theme field picks the theme endpoints over the plain
 * texture ones. In localMode the form shows an existing submission loaded from the server;
 * otherwise it restores a draft through ContributeUtil when the views are built and saves it again
 * in onDestroy. imagePaths is the slot list that the adapter, the upload steps and the draft all
 * share.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageContributeActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.apiutil.MD5;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeFileItem;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeResource;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.DataImages;
import com.selbezo.model.entity.DataResource;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeCheckAuthResult;
import com.selbezo.model.result.ContributeDetailsResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeThemeDetailsResult;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ScreenUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is itself the ApiCallback2 for getContributeDetails, so loadResourceDetails can
 * pass this. loadThemeDetails also sends its failures to this class's onFailure.
 */
public class PublishTextureFragment extends BaseLoadingFragment implements OnClickListener, ApiCallback2<ContributeDetailsResult> {
	private RecyclerView imageList;
	private ImageAdapter imageAdapter;
	/**
	 * Created in onActivityCreated and reused as the container for the version/definition chooser,
	 * so showChooser must not run before that point.
	 */
	private Dialog loadingDialog;

	private LinearLayout connectLayout;
	private TextView connectDesc;

	private boolean copyrightChecked = true;
	/**
	 * Filled by the theme constructor or by loadAuthState. The checked flag on each item drives
	 * the marks in the chooser list, and markChecked and showChooser change those flags in place.
	 */
	private ArrayList<ModVersionDataItem> versionList = new ArrayList<ModVersionDataItem>();
	private ArrayList<ModVersionDataItem> definitionList = new ArrayList<ModVersionDataItem>();
	private ContributeTheme theme;
	/**
	 * Slot list for the image strip, where slot 0 is the cover. "-1" is the add button and "-2" an
	 * empty slot; any other entry is a local file path or an http URL. uploadCover reads slot 0
	 * and uploadImages reads slots 1 to 4.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();

	private TextView mapTypeText;
	private TextView definitionTypeText;

	private EditText nameEdit;
	private EditText descEdit;

	private TextView nameCountText;
	private TextView descCountText;
	private TextView screenshotCountText;

	/**
	 * Path of the chosen source zip, or null or "" when there is none. checkFileName resets it to
	 * "" when the file name fails its check.
	 */
	private String filePath;
	private View detailsTipsLayout;
	private TextView detailsTips;

	private ImageView copyrightIcon;
	private ScrollView scrollView;

	private TextView resourceIdText;
	private TextView resourceOpinionText;
	private ImageView resourceStateIcon;
	private View feedbackLayout;
	private TextView uploadProgressText;
	private TextView fileNameText;
	private TextView fileTipsText;

	/**
	 * -1 means no version has been chosen, which validateForm reports before publishing.
	 */
	private int versionId = -1;

	/**
	 * -1 means no definition has been chosen, which validateForm reports as well.
	 */
	private int definitionId = -1;
	/**
	 * Set in onActivityCreated and set to null in onDestroy. uploadHandler and the upload and
	 * submit steps return early while it is null.
	 */
	Context context;
	private String resourceId;
	/**
	 * True when the form displays an existing submission instead of a new one. In that case it
	 * skips draft restore and draft save, and loads details from the server.
	 */
	private boolean localMode;
	private PublishCallback callback;
	private int waitingIndex;
	/**
	 * In localMode this selects theme details over resource details. It also hides the
	 * waiting-position row for pending resources.
	 */
	private boolean hideWaiting;
	/**
	 * Cleared when a publish starts and set again on any failure in the chain or on final success.
	 * While it is false, the publish button only shows a toast.
	 */
	private boolean submitEnabled = true;
	private int scrollY;
	/**
	 * Results of the three upload steps, read by publishTexture and publishTheme. resetUploadState
	 * clears all three.
	 */
	private List<ContributeImageItem> imageItems;
	/**
	 * Stays null when the cover step is skipped; the submit then sends an empty cover URL.
	 */
	private ContributeImageItem coverItem;
	private ContributeFileItem fileItem;
	private String selbezoToken;
	/**
	 * Lets setUserVisibleHint skip reloadDraft the first time, because initViews has already
	 * restored the draft.
	 */
	private boolean firstVisible = true;

	/**
	 * One instance is shared by both edit texts; each view keeps its own hint in its own tag.
	 */
	OnFocusChangeListener focusListener = new FocusHintListener(this);

	TextWatcher nameWatcher = new TextWatcher() {
		private CharSequence lastText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// afterTextChanged reads this value, which relies on onTextChanged having run first
			// for the same edit.
			lastText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The watcher only recolors the counter, turning it to the alert color at exactly 20
			// characters; it never trims the text.
			if (lastText.toString().length() == 20) {
				nameCountText.setTextColor(Color.parseColor("#ec4f44"));
			} else {
				nameCountText.setTextColor(Color.parseColor("#ddc4a2"));
			}
			// Shows the current length over the limit, for example "7/20" for a seven-character
			// name.
			nameCountText.setText((nameEdit.getText().toString().length()) + "/" + "20");
		}
	};

	TextWatcher descWatcher = new TextWatcher() {
		private CharSequence lastText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			lastText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same pattern as the name counter, with a limit of 300: the alert color shows at
			// exactly 300 characters, and the label reads, for example, "45/300".
			if (lastText.toString().length() == 300) {
				descCountText.setTextColor(Color.parseColor("#ec4f44"));
			} else {
				descCountText.setTextColor(Color.parseColor("#ddc4a2"));
			}
			descCountText.setText((descEdit.getText().toString().length()) + "/" + "300");
		}
	};

	/**
	 * Public no-argument constructor for the framework to re-create the fragment. That path leaves
	 * theme, callback and resourceId unset, so it behaves as a new non-theme texture form.
	 */
	public PublishTextureFragment() {
	}

	/**
	 * Setting theme switches publishing to validateAndSubmitTheme and publishTheme, and switches
	 * the upload type in uploadFile. Lists passed here also make loadAuthState keep them, because
	 * it fills only an empty versionList.
	 */
	public PublishTextureFragment(ContributeTheme theme, List<ModVersionDataItem> versions, List<ModVersionDataItem> definitions) {
		this.theme = theme;
		// set versions
		if (null != versions) {
			setVersions(versions);
		}
		// set definitions
		if (null != definitions) {
			setDefinitions(definitions);
		}
	}

	/**
	 * Constructor for showing an existing submission. waitingIndex feeds the waiting-position
	 * text, and hideWaiting selects theme details in onActivityCreated.
	 */
	public PublishTextureFragment(PublishCallback callback, String resourceId, int waitingIndex, boolean localMode, boolean hideWaiting) {
		this.callback = callback;
		this.resourceId = resourceId;
		this.waitingIndex = waitingIndex;
		this.localMode = localMode;
		this.hideWaiting = hideWaiting;
	}

	private void showPreview(int pos) {
		ArrayList<String> files = getSelectedImages();
		// pos indexes the list of real images with the placeholders removed; an out-of-range
		// position does nothing.
		if (pos < 0 || pos >= files.size()) {
			return;
		}
		Intent intent = new Intent(context, PreviewImageContributeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("allfilelist", files);

		intent.putExtra("pickNum", files.size());
		intent.putExtra("filelist", bundle);
		intent.putExtra("pos", pos);

		// Request code 4 comes back to case 4 of onActivityResult, which moves the returned
		// position to slot 0 so it becomes the cover.
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(intent, 4);
		} else {
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * Type 0 edits the version and any other value edits the definition. The click handler reads
	 * versionList or definitionList by position, so callers pass the matching list as items, as
	 * onClick does.
	 */
	private void showChooser(final int type, final ArrayList<ModVersionDataItem> items) {
		final View view = LayoutInflater.from(context).inflate(R.layout.contribute_map_type_list, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		MapTypeAdapter customMapEditAdapter = new MapTypeAdapter(context, items);
		listView.setAdapter(customMapEditAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// All flags are cleared first so that only the tapped row ends up checked.
				for (ModVersionDataItem item : items) {
					item.checked = false;
				}
				if (type == 0) {
					versionList.get(position).checked = true;
					versionId = versionList.get(position).attributeId;
					setMapTypeText(versionList.get(position).attributeName);
				} else {
					definitionList.get(position).checked = true;
					definitionId = definitionList.get(position).attributeId;
					setDefinitionText(definitionList.get(position).attributeName);
				}
				loadingDialog.dismiss();
			}
		});
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setCancelable(true);
		// The chooser fills the dialog at full width and a fixed height of 450 dp.
		loadingDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450.0F)));
		loadingDialog.show();
	}

	/**
	 * Crop
	 */
	private void cropCover(Uri data) {
		// Asks an external crop activity for a 430×242 image written to a fixed file under
		// external storage; the result returns as request code 2. If no crop activity is
		// installed, the ActivityNotFoundException is swallowed and nothing happens.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 430);
		intent.putExtra("aspectY", 242);
		intent.putExtra("outputX", 430);
		intent.putExtra("outputY", 242);
		// create folder if the folder does not exist
		File dir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// temporary file
		intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg")));
		// With return-data false the image is not carried in the result intent; case 2 of
		// onActivityResult looks for the output file instead.
		intent.putExtra("return-data", false);
		try {
			if (getParentFragment() != null) {
				getParentFragment().startActivityForResult(intent, 2);
			} else {
				startActivityForResult(intent, 2);
			}
		} catch (ActivityNotFoundException e) {
			// no crop app available
		}
	}

	/**
	 * Fills the form from a theme submission in read-only form. verifyStatus picks both the host
	 * prefix for relative image URLs and the state icon: 8 uses the image host, -1, 1, 9 and 10
	 * use the upload temp host, and any other status leaves the images untouched.
	 */
	private void showThemeResource(ContributeThemeResource resource) {
		scrollView.scrollTo(0, 0);
		feedbackLayout.setVisibility(View.VISIBLE);
		String opinion = resource.verifyOpinion;
		if (null == opinion || "".equals(opinion.trim())) {
			// A null or blank review opinion falls back to the default tips string.
			opinion = getResources().getString(R.string.contribute_auth_state_tips);
		}
		resourceOpinionText.setText(opinion);
		resourceIdText.setText(getResources().getString(R.string.contribute_id) + resource.id);
		// Later resource-based calls use the loaded submission's id.
		resourceId = String.valueOf(resource.id);
		getView().findViewById(R.id.waiting_pos).setVisibility(View.GONE);
		getView().findViewById(R.id.last_line).setVisibility(View.GONE);
		int stateImage = R.drawable.contribute_preview;
		switch (resource.verifyStatus) {
		case -1:
			fillThemeImages(resource, "http://upload.gamehost.example/temp");
			stateImage = R.drawable.contribute_result_nopass;
			break;
		case 8:
			fillThemeImages(resource, "http://img.gamehost.example");
			stateImage = R.drawable.contribute_result_pass;
			break;
		case 9:
			fillThemeImages(resource, "http://upload.gamehost.example/temp");
			stateImage = R.drawable.contribute_result_lock;
			break;
		case 1:
			fillThemeImages(resource, "http://upload.gamehost.example/temp");
			stateImage = R.drawable.contribute_preview;
			break;
		case 10:
			fillThemeImages(resource, "http://upload.gamehost.example/temp");
			stateImage = R.drawable.contribute_review;
			break;
		default:
			stateImage = R.drawable.contribute_preview;
			break;
		}
		// set verify state image
		resourceStateIcon.setImageResource(stateImage);
		// The state drawable is chosen and set, but the icon is then hidden.
		resourceStateIcon.setVisibility(View.GONE);
		// name
		nameEdit.setText(resource.title);
		// version
		if (null != resource.versions && resource.versions.size() > 0) {
			// Only the first entry is used; markChecked syncs the chooser so that entry shows as
			// checked.
			versionId = resource.versions.get(0).attributeId;
			setMapTypeText(resource.versions.get(0).attributeName);
			markChecked(resource.versions.get(0).attributeId, versionList);
		}
		// definition
		if (null != resource.definitions && resource.definitions.size() > 0) {
			definitionId = resource.definitions.get(0).attributeId;
			setDefinitionText(resource.definitions.get(0).attributeName);
			markChecked(resource.definitions.get(0).attributeId, definitionList);
		}
		// set description
		descEdit.setText(resource.description);
		updateImageCount();
	}

	/**
	 * Rebuilds imagePaths from the server images. A small-image URL starting with "http" is kept
	 * as is, and any other is prefixed with host; for example "/a.png" becomes host + "/a.png". A
	 * non-blank cover is inserted at slot 0. No placeholders are added, so the strip has as many
	 * slots as the server returned.
	 */
	private void fillThemeImages(ContributeThemeResource resource, String host) {
		detailsTips.setText(R.string.contribute_theme_can_not_edit_tips);
		detailsTipsLayout.setEnabled(true);
		detailsTipsLayout.setVisibility(View.VISIBLE);
		imagePaths.clear();
		// set images
		List<DataImages> images = resource.resourcesImages;
		if (null != images) {
			for (DataImages image : images) {
				if (null != image.getSmallImageUrl() && image.getSmallImageUrl().startsWith("http")) {
					imagePaths.add(image.getSmallImageUrl());
				} else {
					imagePaths.add(host + image.getSmallImageUrl());
				}
			}
		}
		// set cover
		String coverUrl = resource.coverImage;
		if (!StringUtil.isBlank(coverUrl)) {
			imagePaths.add(0, coverUrl);
		}
		imageAdapter.notifyDataSetChanged();

		// set file info
		fileTipsText.setVisibility(View.GONE);
		String path = resource.address;
		// set file name
		if (null != path && !"".equals(path.trim())) {
			// Shows the text after the last "/", so "x/y/pack.zip" becomes "pack.zip"; with no
			// "/", lastIndexOf returns -1 and the whole path is shown.
			fileNameText.setText(path.substring(path.lastIndexOf("/") + 1));
		}
		fileNameText.setVisibility(View.VISIBLE);
	}

	/**
	 * show resource
	 */
	private void showResource(DataResource resource) {

		// Fills the form from a plain resource submission. Status -1 clears the images and file so
		// new ones can be chosen, other statuses show the server data read-only. Statuses 1 and 10
		// also show the waiting position.
		scrollView.scrollTo(0, 0);
		feedbackLayout.setVisibility(View.VISIBLE);
		String opinion = resource.getVerifyOpinion();
		if (null == opinion || "".equals(opinion.trim())) {
			opinion = getResources().getString(R.string.contribute_auth_state_tips);
		}
		resourceOpinionText.setText(opinion);
		resourceIdText.setText(getResources().getString(R.string.contribute_id) + resource.getId());
		resourceId = String.valueOf(resource.getId());
		// The submit count goes to the callback only for status 1, and only when a callback was
		// given.
		int openFold = resource.submitCount;

		int stateImage = R.drawable.contribute_preview;
		switch (resource.getVerifyStatus()) {
		case -1:
			fillResourceImages(resource, true, "http://res.gamehost.example/temp");
			stateImage = R.drawable.contribute_result_nopass;
			break;
		case 8:
			fillResourceImages(resource, false, "http://img.gamehost.example");
			stateImage = R.drawable.contribute_result_pass;
			break;
		case 9:
			fillResourceImages(resource, false, "http://res.gamehost.example/temp");
			stateImage = R.drawable.contribute_result_lock;
			break;
		case 1: {
			if (null != callback) {
				callback.onSubmitCount(openFold);
			}
			fillResourceImages(resource, false, "http://res.gamehost.example/temp");

			TextView textView = (TextView) getView().findViewById(R.id.waiting_pos);
			// The waiting index goes through FileSizeUtil.roundUpBucket before formatting,
			// together with the texture label.
			textView.setText(context.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(waitingIndex), getResources().getString(R.string.label_texture)));
			textView.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
			stateImage = R.drawable.contribute_preview;

			break;
		}
		case 10: {
			fillResourceImages(resource, false, "http://res.gamehost.example/temp");

			TextView textView = (TextView) getView().findViewById(R.id.waiting_pos);
			textView.setText(context.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(waitingIndex), getResources().getString(R.string.label_texture)));
			textView.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
			stateImage = R.drawable.contribute_review;

			break;
		}
		default:
			stateImage = R.drawable.contribute_preview;
			break;
		}
		resourceStateIcon.setImageResource(stateImage);
		resourceStateIcon.setVisibility(View.GONE);
		nameEdit.setText(resource.getTitle());
		if (null != resource.versions && resource.versions.size() > 0) {
			versionId = resource.versions.get(0).attributeId;
			setMapTypeText(resource.versions.get(0).attributeName);
			markChecked(resource.versions.get(0).attributeId, versionList);
		}
		if (null != resource.definitions && resource.definitions.size() > 0) {
			definitionId = resource.definitions.get(0).attributeId;
			setDefinitionText(resource.definitions.get(0).attributeName);
			markChecked(resource.definitions.get(0).attributeId, definitionList);
		}
		descEdit.setText(resource.getDescription());
		updateImageCount();
	}

	/**
	 * With clear set, the form resets to an editable state: five placeholder slots, no file, and
	 * the tips hidden. Without it, the form rebuilds the images exactly as fillThemeImages does,
	 * from this resource's data items and cover.
	 */
	private void fillResourceImages(DataResource resource, boolean clear, String host) {
		if (clear) {
			detailsTipsLayout.setVisibility(View.GONE);

			imagePaths.clear();
			fileNameText.setVisibility(View.GONE);
			fileTipsText.setVisibility(View.VISIBLE);
			// Clearing the file means validateForm requires a new zip before the form can be
			// resubmitted.
			filePath = null;
			fillPlaceholders();
			imageAdapter.notifyDataSetChanged();
		} else {
			detailsTips.setText(R.string.contribute_can_not_edit_tips);
			detailsTipsLayout.setEnabled(true);
			detailsTipsLayout.setVisibility(View.VISIBLE);

			imagePaths.clear();

			// set images
			List<DataImages> images = resource.getDataItems();
			if (null != images) {
				for (DataImages image : images) {
					if (null != image.getSmallImageUrl() && image.getSmallImageUrl().startsWith("http")) {
						imagePaths.add(image.getSmallImageUrl());
					} else {
						imagePaths.add(host + image.getSmallImageUrl());
					}
				}
			}
			// set cover as first one
			String coverUrl = resource.getCoverImage();
			if (!StringUtil.isBlank(coverUrl)) {
				imagePaths.add(0, coverUrl);
			}
			imageAdapter.notifyDataSetChanged();

			// set file info
			fileTipsText.setVisibility(View.GONE);
			String path = resource.getAddress();
			// set file name
			if (null != path && !"".equals(path.trim())) {
				fileNameText.setText(path.substring(path.lastIndexOf("/") + 1));
			}
			fileNameText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * validate the new resource and then start uploading
	 */
	private void submitNewTexture(String fname) {
		// First step of the non-theme publish chain. It validates the file name and the zip's MD5
		// (an empty string when no file is set) against the Texture type. Success starts
		// uploadImages against the resource host.
		if (null == context) {
			return;
		}
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
		String md5 = "";
		if (!StringUtil.isBlank(filePath)) {
			md5 = new MD5().getMD5(new File(filePath));
		}
		ApiClient.getContributeApi().validateResource(headInfo, cn, uid, fname, md5, McResourceBaseTypeEnums.Texture.getCode(), new ApiCallback2<JSONObject>() {

			@Override
			public void onFailure(int code, String msg) {
				// Callbacks that arrive after the fragment is detached do nothing, and isCancelled
				// reports the same state to ApiClient.
				if (!isAdded())
					return;
				ToastUtil.showToast(context, msg);
				submitEnabled = true;
			}

			@Override
			public void onSuccess(JSONObject result) {
				if (!isAdded())
					return;

				uploadProgressText.setVisibility(View.VISIBLE);
				uploadImages("http://res.gamehost.example");
				// Runs in the same callback just after uploadImages is called, clearing values
				// left from an earlier publish.
				resetUploadState();
			}

			@Override
			public boolean isCancelled() {
				return !isAdded();
			}
		});
	}

	/**
	 * set the list of versions
	 */
	private void setVersions(List<ModVersionDataItem> list) {
		versionList.clear();
		versionList.addAll(list);
	}

	/**
	 * Returns the first match by id, or null. The label setters turn null into the choose-prompt
	 * text.
	 */
	private String findAttributeName(int id, ArrayList<ModVersionDataItem> list) {
		for (ModVersionDataItem m : list) {
			if (m.attributeId == id) {
				return m.attributeName;
			}
		}
		return null;
	}

	/**
	 * validate first and then submit new texture theme
	 */
	private void validateAndSubmitTheme(final String fname) {
		// Theme validation returns selbezoToken, which publishTheme later encrypts. A null result
		// leaves the token null.
		String md5 = "";
		if (!StringUtil.isBlank(filePath)) {
			md5 = new MD5().getMD5(new File(filePath));
		}
		// Unlike validateResource, this call sends no header map, ticket or user id.
		ApiClient.getContributeApi().validateThemeResource(fname, md5, McResourceBaseTypeEnums.Texture.getCode(), new ApiCallback2<ContributeThemeValidateResult>() {
			@Override
			public void onFailure(int code, String msg) {
				if (!isAdded())
					return;

				ToastUtil.showToast(context, msg);
				submitEnabled = true;
			}

			@Override
			public void onSuccess(ContributeThemeValidateResult result) {
				if (!isAdded())
					return;

				// set token
				if (null != result) {
					selbezoToken = result.selbezoToken;
				} else {
					selbezoToken = null;
				}
				uploadProgressText.setVisibility(View.VISIBLE);
				uploadImages("http://upload.gamehost.example");
				resetUploadState();
			}

			@Override
			public boolean isCancelled() {
				return !isAdded();
			}
		});
	}

	/**
	 * set the list of definitions
	 */
	private void setDefinitions(List<ModVersionDataItem> list) {
		definitionList.clear();
		definitionList.addAll(list);
	}

	/**
	 * mark checked status
	 */
	private void markChecked(int id, ArrayList<ModVersionDataItem> list) {
		// Every item whose id matches is checked and every other item is unchecked, so duplicate
		// ids are all checked.
		for (ModVersionDataItem modVersionDataItem : list) {
			modVersionDataItem.checked = (modVersionDataItem.attributeId == id);
		}
	}

	/**
	 * upload images
	 */
	private void uploadImages(final String imgHost) {
		// Uploads the four screenshots in slots 1 to 4, with progress reported to uploadHandler.
		// imagePaths needs at least five entries here, which validateForm ensures by requiring
		// five real images.
		if (null == context) {
			return;
		}
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();

		ApiClient.getContributeApi().uploadImages(imgHost, headInfo, cn, uid, "2", "2", imagePaths.get(1),
				imagePaths.get(2), imagePaths.get(3), imagePaths.get(4), uploadHandler, new ApiCallback2<ContributeUploadImagesResult>() {

					@Override
					public void onFailure(int code, String msg) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						ToastUtil.showToast(context, msg);
						submitEnabled = true;
					}

					@Override
					public void onSuccess(ContributeUploadImagesResult result) {
						if (!isAdded())
							return;

						imageItems = result.getDataItems();

						// When any real image exists, the cover step runs before the file upload;
						// otherwise the chain goes straight to the file.
						if (getSelectedImages().size() > 0) {
							uploadCover(imgHost);
						} else {
							uploadFile(imgHost);
						}
					}

					@Override
					public boolean isCancelled() {
						return !isAdded();
					}
				});
	}

	// "-1" marks the add button, "-2" an empty slot
	private void fillPlaceholders() {
		// Always produces ["-1", "-2", "-2", "-2", "-2"]: the add button first, then four empty
		// slots.
		imagePaths.clear();
		int i = 0;
		while (i < 5) {
			imagePaths.add(i == 0 ? "-1" : "-2");
			++i;
		}
	}

	/**
	 * upload cover
	 */
	private void uploadCover(final String imgHost) {
		// Uploads slot 0 as the cover. The first item returned becomes coverItem, and its
		// big-image URL is sent as the cover when the form is submitted.
		if (null == context) {
			return;
		}
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();

		ApiClient.getContributeApi().uploadCoverImage(imgHost, headInfo, cn, uid, "700", "2", imagePaths.get(0), uploadHandler,
				"/pub/app/uploadImagesTemporary", new ApiCallback2<ContributeUploadImagesResult>() {

					@Override
					public void onFailure(int code, String msg) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						ToastUtil.showToast(context, msg);
						submitEnabled = true;
					}

					@Override
					public void onSuccess(ContributeUploadImagesResult result) {
						if (!isAdded())
							return;
						// Goes to the file step, which passes the collected upload results to the
						// final submit.
						coverItem = result.getDataItems().get(0);
						uploadFile(imgHost);
					}

					@Override
					public boolean isCancelled() {
						return !isAdded();
					}
				});
	}

	/**
	 * load user authentication state
	 */
	private void loadAuthState() {
		// Checks whether the user may contribute textures, sending the app versionCode, or an
		// empty string if the package lookup throws. Failure shows the retry layout.
		showLoading();
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
		String version = "";
		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = String.valueOf(pi.versionCode);
		} catch (Exception e) {
		}
		ApiClient.getContributeApi().checkContributeAuth(headInfo, cn, uid, McResourceBaseTypeEnums.Texture.getCode(), version, new ApiCallback2<ContributeCheckAuthResult>() {
			@Override
			public void onFailure(int code, String msg) {
				if (!isAdded())
					return;

				hideLoading();
				ToastUtil.showToast(context, msg);
				connectLayout.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
				if (connectDesc != null) {
					connectDesc.setText(msg);
				}

			}

			@Override
			public void onSuccess(ContributeCheckAuthResult result) {
				if (!isAdded())
					return;
				hideLoading();

				// The lists are filled only when both come back and versionList is still empty, so
				// lists given to the theme constructor stay in place.
				if (null != result.attrBb && null != result.attrPeqingxidu && versionList.size() == 0) {
					setVersions(result.attrBb);
					setDefinitions(result.attrPeqingxidu);
				}
			}

			@Override
			public boolean isCancelled() {
				return !isAdded();
			}
		});
	}

	/**
	 * upload file
	 */
	private void uploadFile(String imgHost) {
		// Uploads the zip at filePath. The type path depends on whether a theme is set. On success
		// the first returned item becomes fileItem, and the chain ends in publishTheme or
		// publishTexture.
		if (null == context) {
			return;
		}
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
		String type;
		if (theme == null) {
			type = "mc/contribute/texture";
		} else {
			type = "mc/collect/texture";
		}
		ApiClient.getContributeApi().uploadFile(imgHost, headInfo, cn, uid, type, filePath, uploadHandler, new ApiCallback2<ContributeUploadFileResult>() {
			@Override
			public void onFailure(int code, String msg) {
				if (!isAdded())
					return;
				uploadProgressText.setVisibility(View.GONE);
				ToastUtil.showToast(context, msg);
				submitEnabled = true;
			}

			@Override
			public void onSuccess(ContributeUploadFileResult result) {
				if (!isAdded())
					return;

				fileItem = result.getDataItems().get(0);

				if (theme != null) {
					publishTheme();
				} else {
					publishTexture();
				}
			}

			@Override
			public boolean isCancelled() {
				return !isAdded();
			}
		});
	}

	private void loadResourceDetails() {
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
		// The result arrives through this fragment's own onSuccess and onFailure.
		ApiClient.getContributeApi().getContributeDetails(headInfo, cn, uid, resourceId, this);
	}

	/**
	 * set text of type of texture package
	 */
	private void setMapTypeText(String text) {
		// Null shows the choose prompt in the pale color; a name shows in the darker color.
		if (text == null) {
			mapTypeText.setText(getResources().getString(R.string.contribute_choose_texture_type));
			mapTypeText.setTextColor(Color.parseColor("#ddc4a2"));
		} else {
			mapTypeText.setText(text);
			mapTypeText.setTextColor(Color.parseColor("#724719"));
		}
	}

	/**
	 * Failure goes to onFailure, as the details' does. Success hides loading and calls
	 * showThemeResource.
	 */
	private void loadThemeDetails() {
		// Unlike the success branch, the failure branch has no isAdded check here; the fragment's
		// onFailure does that check itself.
		ApiClient.getContributeApi().getThemeResourceDetails(resourceId, new ApiCallback2<ContributeThemeDetailsResult>() {
			@Override
			public void onFailure(int code, String msg) {
				PublishTextureFragment.this.onFailure(code, msg);
			}

			@Override
			public void onSuccess(ContributeThemeDetailsResult result) {
				if (!isAdded())
					return;
				hideLoading();
				if (null != result) {
					showThemeResource(result.resources);
				}
			}

			@Override
			public boolean isCancelled() {
				return !isAdded();
			}
		});
	}

	/**
	 * set text of definition type
	 */
	private void setDefinitionText(String text) {
		if (text == null) {
			definitionTypeText.setText(getResources().getString(R.string.contribute_choose_definition_type));
			definitionTypeText.setTextColor(Color.parseColor("#ddc4a2"));
		} else {
			definitionTypeText.setText(text);
			definitionTypeText.setTextColor(Color.parseColor("#724719"));
		}
	}

	/**
	 * Looks up views inside getView(), so it must run after onCreateView; onActivityCreated calls
	 * it once context is set. The click handlers registered here all go to onClick.
	 */
	private void initViews() {
		screenshotCountText = (TextView) getView().findViewById(R.id.cover_image_num);
		descCountText = (TextView) getView().findViewById(R.id.length_tips);
		nameCountText = (TextView) getView().findViewById(R.id.name_length_tips);

		imageList = (RecyclerView) getView().findViewById(R.id.selected_pic);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		imageList.setLayoutManager(layoutManager);
		imageAdapter = new ImageAdapter();
		imageList.setAdapter(imageAdapter);

		detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
		detailsTips = (TextView) getView().findViewById(R.id.details_tips);
		copyrightIcon = (ImageView) getView().findViewById(R.id.copyright_iv);
		copyrightIcon.setOnClickListener(this);
		getView().findViewById(R.id.publish_bt).setOnClickListener(this);

		nameEdit = (EditText) getView().findViewById(R.id.edit_texture_name);
		descEdit = (EditText) getView().findViewById(R.id.edit_map_desc);

		mapTypeText = (TextView) getView().findViewById(R.id.map_type_tv);
		definitionTypeText = (TextView) getView().findViewById(R.id.definition_type_tv);

		uploadProgressText = (TextView) getView().findViewById(R.id.upload_progress);
		// click to choose map type
		mapTypeText.setOnClickListener(this);
		definitionTypeText.setOnClickListener(this);
		getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
		getView().findViewById(R.id.definition_type_click_iv).setOnClickListener(this);
		getView().findViewById(R.id.click_look).setOnClickListener(this);
		descEdit.addTextChangedListener(descWatcher);
		// hide hint while focused
		descEdit.setOnFocusChangeListener(focusListener);
		nameEdit.addTextChangedListener(nameWatcher);
		// hide hint while focused
		nameEdit.setOnFocusChangeListener(focusListener);
		scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		resourceIdText = (TextView) getView().findViewById(R.id.resource_id);
		resourceOpinionText = (TextView) getView().findViewById(R.id.resource_opinion);
		resourceStateIcon = (ImageView) getView().findViewById(R.id.resource_state);

		feedbackLayout = getView().findViewById(R.id.feedback_layout);
		feedbackLayout.setVisibility(View.GONE);

		getView().findViewById(R.id.c_file_add).setOnClickListener(this);
		fileNameText = (TextView) getView().findViewById(R.id.c_file_name);
		fileTipsText = (TextView) getView().findViewById(R.id.c_file_tips);
		// Outside localMode the last draft fills the form; in localMode the server details fill it
		// later.
		if (!localMode) {
			restoreDraft();
		}
		refreshAttributeLabels();
	}

	/**
	 * Applies a saved draft to the form. The version and definition labels are resolved against
	 * the current lists, and an id the lists do not contain gets a null name, which shows the
	 * prompt.
	 */
	private boolean restoreDraft() {
		ContributeDraft draft = ContributeUtil.loadDraft(context);
		// set map version text
		versionId = draft.getTypeId();
		// set map name
		nameEdit.setText(draft.getName());
		if (versionId == -1) {
			setMapTypeText(null);
		} else {
			setMapTypeText(findAttributeName(versionId, versionList));
			markChecked(versionId, versionList);
		}
		// set definition text
		definitionId = draft.definitionId;
		if (definitionId == -1) {
			setDefinitionText(null);
		} else {
			setDefinitionText(findAttributeName(definitionId, definitionList));
			markChecked(definitionId, definitionList);
		}
		// set description
		descEdit.setText(draft.getDescription());

		filePath = draft.getFilePath();
		// Only a non-empty path is checked; checkFileName then shows the file name or clears the
		// path.
		if (!"".equals(filePath)) {
			checkFileName();
		}
		// restore image paths
		imagePaths.clear();
		String imagePathStr = draft.getImages();
		if (!imagePathStr.equals("")) {
			// Draft images are joined with ";" after every entry, and split drops the trailing
			// empty piece. For example, "-1;/sd/a.jpg;-2;" gives three entries; local files that
			// no longer exist are skipped, and padImagePaths brings the list back to five.
			for (String tmp : imagePathStr.split(";")) {
				if (tmp.equals("-1") || tmp.equals("-2")) {
					imagePaths.add(tmp);
				} else {
					try {
						if (new File(tmp).exists()) {
							imagePaths.add(tmp);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
			padImagePaths();
		} else {
			fillPlaceholders();
		}
		updateImageCount();
		return true;
	}

	/**
	 * Resets the form after a successful publish. The draft and resourceId are cleared so the next
	 * publish counts as a new contribution.
	 */
	private void clearForm() {
		scrollView.scrollTo(0, 0);

		nameEdit.setText("");
		descEdit.setText("");

		fileNameText.setVisibility(View.GONE);
		fileTipsText.setVisibility(View.VISIBLE);
		filePath = null;

		ContributeUtil.clearDraft(context);
		resourceId = null;
		// clear images
		fillPlaceholders();
		imageAdapter.notifyDataSetChanged();
		// version
		versionId = -1;
		setMapTypeText(null);
		updateImageCount();
	}

	/**
	 * The folder picker gets type 4 and the current path; its result returns as request code 3.
	 */
	private void chooseSourceFile() {
		StatisticsUtil.onEvent(context, "publish_texture_from_my_resource", (String) null);
		Intent intent = new Intent(context, FolderSelectActivity.class);
		intent.putExtra("type", 4);
		intent.putExtra("path", filePath);
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(intent, 3);
		} else {
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Labels are refreshed only for non-empty lists, so a list that has not loaded yet leaves its
	 * label unchanged.
	 */
	private void refreshAttributeLabels() {
		if (null != versionList && versionList.size() > 0) {
			if (versionId == -1) {
				setMapTypeText(null);
			} else {
				setMapTypeText(findAttributeName(versionId, versionList));
				markChecked(versionId, versionList);
			}
		}
		if (null != definitionList && definitionList.size() > 0) {
			if (definitionId == -1) {
				setDefinitionText(null);
			} else {
				setDefinitionText(findAttributeName(definitionId, definitionList));
				markChecked(definitionId, definitionList);
			}
		}
	}

	/**
	 * check file name
	 */
	private void checkFileName() {
		// check file
		if (null == filePath || filePath.equals("") || !filePath.endsWith(".zip")) {
			// A path that does not end in ".zip" is kept, but the file name label is not updated.
			return;
		}
		// The name is the text after the last "/"; it must pass StringUtil.fullMatch.
		String tmpName = filePath.substring(filePath.lastIndexOf("/") + 1);
		if (!StringUtil.fullMatch(tmpName)) {
			ToastUtil.showToast(
					context,
					context.getResources().getString(R.string.contribute_filename_contains_other));
			// An empty path makes validateForm report that no file was chosen.
			filePath = "";
		} else {
			fileTipsText.setVisibility(View.GONE);
			fileNameText.setText(tmpName);
			fileNameText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * validate form
	 */
	private boolean validateForm() {
		String message = "";
		// validate file
		if (filePath == null || "".equals(filePath)) {
			message = getResources().getString(R.string.contribute_no_choose_texture_resource_toast);
		} else if (!new File(filePath).exists() || new File(filePath).length() > 52428800L) {
			// too large
			message = getResources().getString(R.string.contribute_file_large_toast);
		} else if (versionId == -1) {
			// no version
			message = getResources().getString(R.string.contribute_no_choose_texture_toast);
		} else if (definitionId == -1) {
			// no definition
			message = getResources().getString(R.string.contribute_no_choose_texture_definition_toast);
		} else if (nameEdit.getText().toString().length() < 2) {
			message = getResources().getString(R.string.contribute_char_less_toast);
		} else if (descEdit.getText().toString().length() < 20) {
			message = getResources().getString(R.string.contribute_texture_desc_less_toast);
		} else if (!copyrightChecked) {
			// need to authorize
			message = getResources().getString(R.string.contribute_no_check_auth_toast);
		} else if (getSelectedImages().size() < 5) {
			message = getResources().getString(R.string.contribute_no_choose_image_toast);
		}
		if (!"".equals(message)) {
			// check failed
			ToastUtil.showToast(context, message);
			return false;
		}
		return true;
	}

	/**
	 * save draft
	 */
	private void saveDraft() {
		// check status
		if (feedbackLayout.getVisibility() != View.GONE) {
			return;
		}
		// Returns above while the feedback layout is visible, so a displayed server submission is
		// never saved as a draft.
		ContributeDraft draft = new ContributeDraft();
		draft.setName(nameEdit.getText().toString());
		draft.setTypeId(versionId);
		draft.definitionId = definitionId;
		draft.setDescription(descEdit.getText().toString());

		if (imagePaths.size() > 0) {
			// Each path is followed by ";", so ["-1", "-2"] is stored as "-1;-2;"; restoreDraft
			// splits it the same way. An empty list leaves the images unset.
			StringBuilder sbImagePath = new StringBuilder();
			for (String path : imagePaths) {
				sbImagePath.append(path + ";");
			}
			draft.setImages(sbImagePath.toString());
		}
		draft.setFilePath(filePath);

		ContributeUtil.saveDraft(context, draft);
	}

	/**
	 * Called from both validation success callbacks, just after uploadImages is called.
	 */
	private void resetUploadState() {
		imageItems = null;
		coverItem = null;
		fileItem = null;
	}

	/**
	 * publish texture
	 */
	private void publishTexture() {
		// Final step of the non-theme chain. It sends the form fields, the cover URL, the uploaded
		// file's size and URL, and the screenshot items, and recomputes the MD5 from filePath.
		// fileItem must be set, which uploadFile does before calling here.
		if (null == context) {
			return;
		}
		Map<String, String> headInfo = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
		String cn = ((MyApplication) (context.getApplicationContext())).getTicket();
		long uid = ((MyApplication) (context.getApplicationContext())).getLoginUserId();

		String coverImageUrl = "";

		if (null != coverItem) {
			coverImageUrl = coverItem.getBigImageUrl();
		}
		String version = "";

		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = String.valueOf(pi.versionCode);
		} catch (Exception e) {
		}
		// A null game version from McInstallInfoUtil is sent as an empty string.
		String mInnerVersionStr = McInstallInfoUtil.getMCVersion(context);
		if (mInnerVersionStr == null) {
			mInnerVersionStr = "";
		}

		String desc = descEdit.getText().toString();
		// The description is passed through ContributeUtil.filterText before sending; the name is
		// sent as typed.
		desc = ContributeUtil.filterText(desc);

		// calculate md5
		String md5 = "";
		if (!StringUtil.isBlank(filePath)) {
			md5 = new MD5().getMD5(new File(filePath));
		}

		ApiClient.getContributeApi().submitResource("", headInfo, cn, uid, mInnerVersionStr, version, md5, resourceId, "", String.valueOf(McResourceBaseTypeEnums.Texture.getCode()),
				String.valueOf(versionId), String.valueOf(definitionId), nameEdit.getText().toString(), desc, coverImageUrl, Long.toString(fileItem.getObjectSize()),
				fileItem.getUrl(), imageItems, new ApiCallback2<ContributeSubmitResult>() {

					@Override
					public void onFailure(int code, String msg) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						ToastUtil.showToast(context, msg);
						submitEnabled = true;
					}

					@Override
					public void onSuccess(ContributeSubmitResult result) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						submitEnabled = true;
						ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_texture_success));
						// In localMode the context is cast to ActivityDetailsActivity and that
						// activity is finished; otherwise the form is cleared and ContributeUtil
						// is notified.
						if (localMode) {
							((ActivityDetailsActivity) context).finish();
						} else {
							clearForm();
							ContributeUtil.onPublished(context);
						}
					}

					@Override
					public boolean isCancelled() {
						return !isAdded();
					}
				});

	}

	/**
	 * Final step of the theme chain. It submits against theme.id instead of resourceId and sends
	 * the encrypted token. It also sets RESULT_OK on the host activity before finishing or
	 * clearing.
	 */
	private void publishTheme() {
		String coverImageUrl = "";
		if (null != coverItem) {
			coverImageUrl = coverItem.getBigImageUrl();
		}
		String version = "";
		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = String.valueOf(pi.versionCode);
		} catch (Exception e) {
		}
		String mInnerVersionStr = McInstallInfoUtil.getMCVersion(context);
		if (mInnerVersionStr == null) {
			mInnerVersionStr = "";
		}

		String desc = descEdit.getText().toString();
		desc = ContributeUtil.filterText(desc);

		// calculate md5
		String md5 = "";
		if (!StringUtil.isBlank(filePath)) {
			md5 = new MD5().getMD5(new File(filePath));
		}
		// The token from theme validation is encrypted with XorCipher, keyed by
		// CachedValueHolder's cached value.
		String token = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());

		ApiClient.getContributeApi().submitThemeResource(-1L, -1, "", token, mInnerVersionStr, version, md5, theme.id, "", String.valueOf(McResourceBaseTypeEnums.Texture.getCode()),
				String.valueOf(versionId), String.valueOf(definitionId), nameEdit.getText().toString(), desc, coverImageUrl, Long.toString(fileItem.getObjectSize()),
				fileItem.getUrl(), imageItems, new ApiCallback2<ContributeSubmitResult>() {

					@Override
					public void onFailure(int code, String msg) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						ToastUtil.showToast(context, msg);
						submitEnabled = true;
					}

					@Override
					public void onSuccess(ContributeSubmitResult result) {
						if (!isAdded())
							return;
						uploadProgressText.setVisibility(View.GONE);
						submitEnabled = true;
						ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_texture_success));
						getActivity().setResult(Activity.RESULT_OK);
						if (localMode) {
							((ActivityDetailsActivity) context).finish();
						} else {
							clearForm();
							ContributeUtil.onThemePublished(context, theme.themeName);
						}
					}

					@Override
					public boolean isCancelled() {
						return !isAdded();
					}
				});
	}

	/**
	 * Opens the picker with the current real images preselected and a limit of 5. The picked list
	 * returns as request code 0.
	 */
	private void openImagePicker() {
		Intent intent = new Intent(context, ImgFileListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("filelist", getSelectedImages());
		intent.putExtra("filelist", bundle);
		intent.putExtra("pickNum", 5);
		if (getParentFragment() != null) {
			getParentFragment().startActivityForResult(intent, 0);
		} else {
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Returns a new list holding only real entries, local paths and URLs alike, in slot order.
	 */
	private ArrayList<String> getSelectedImages() {
		ArrayList<String> files = new ArrayList<String>();
		for (String t : imagePaths) {
			if (!t.equals("-2") && !t.equals("-1")) {
				files.add(t);
			}
		}
		return files;
	}

	private void padImagePaths() {
		while (imagePaths.size() < 5) {
			// Appends "-1" only when no add button exists yet, so there is at most one. For
			// example, ["/a", "/b"] becomes ["/a", "/b", "-1", "-2", "-2"]; a list that already
			// has five or more entries is unchanged.
			imagePaths.add(imagePaths.contains("-1") ? "-2" : "-1");
		}
	}

	/**
	 * Drops local image paths whose files no longer exist, keeping URLs and placeholders, then
	 * pads back to five slots.
	 */
	private void removeMissingImages() {
		int num = imagePaths.size();
		int i = num - 1;
		// Walking from the end means a removal does not shift the entries still to be visited.
		while (i >= 0) {
			String path = imagePaths.get(i);
			if (!path.equals("-1") && !path.equals("-2") && !path.startsWith("http")) {
				try {
					File file = new File(path);
					if (file.exists() == false) {
						imagePaths.remove(path);
					}
				} catch (Exception e) {
					--i;
					continue;
				}
			}
			--i;
		}
		padImagePaths();
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Receives upload progress from the upload calls. Every message's obj must be a String because
	 * it is split before the switch; for what 4 it needs at least two comma-separated parts, shown
	 * as the name plus "%".
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (null == context) {
				return;
			}
			int what = msg.what;
			String[] o = ((String) (msg.obj)).split(",");
			switch (what) {
			case 3:
				break;
			// For example, obj "a.png,42" formats the running text with "a.png" and appends "42%".
			case 4:
				uploadProgressText.setText(getResources().getString(R.string.contribute_upload_running, o[0]) + o[1] + "%");
				break;
			}
		}
	};

	/**
	 * Shows the retry layout with the server message, so the user can reload the details.
	 */
	@Override
	public void onFailure(int code, String msg) {
		if (!isAdded())
			return;
		hideLoading();
		ToastUtil.showToast(context, msg);
		connectLayout.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
		if (connectDesc != null) {
			connectDesc.setText(msg);
		}
	}

	@Override
	public void onSuccess(ContributeDetailsResult result) {
		if (!isAdded())
			return;
		hideLoading();
		if (null != result) {
			showResource(result.getResources());
		}
	}

	@Override
	public boolean isCancelled() {
		return !isAdded();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context must be set before initViews, because restoreDraft and the label setters use it.
		context = getActivity();
		initViews();
		loadingDialog = new Dialog(context, R.style.loading_dialog);
		connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_conect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The retry button reloads only in localMode, and it asks for the auth state again
				// only while versionList is still empty.
				if (!NetToolUtil.isNetworkAvailable(context)) {
					showConnectNetToast();
				} else {

					connectLayout.setVisibility(View.GONE);
					if (localMode) {
						showLoading();
						if (hideWaiting) {
							loadThemeDetails();
						} else {
							loadResourceDetails();
							if (versionList.size() == 0) {
								loadAuthState();
							}
						}
					}
				}
			}
		});

		// On first load in localMode the theme details are loaded when hideWaiting is set;
		// otherwise both auth and resource details are loaded. With no network, the retry layout
		// shows the no-connection text.
		if (localMode) {
			if (NetToolUtil.isNetworkAvailable(context)) {
				showLoading();
				if (hideWaiting) {
					loadThemeDetails();
				} else {
					// first attempt to load auth state
					loadAuthState();
					loadResourceDetails();
				}
			} else {
				connectLayout.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
				if (null != connectDesc) {
					connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!isAdded()) {
			return;
		}
		switch (requestCode) {
		// Picker result: the returned list replaces imagePaths and is padded to five, then falls
		// through to the refresh. With no data the method returns without refreshing.
		case 0:
			if (data != null) {
				Bundle bundle = data.getBundleExtra("filelist");
				imagePaths.clear();
				imagePaths.addAll(bundle.getStringArrayList("filelist"));
				padImagePaths();
				break;
			}
			return;
		// Request code 1 passes the chosen image URI on to cropCover.
		case 1:
			if (data != null) {
				cropCover(data.getData());
			}
			return;
		// Crop result: a cancel returns at once; otherwise only the output file's existence is
		// checked, and a toast shows if it is missing.
		case 2:
			if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
			File face = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg");
			if (face.exists()) {
				BitmapFactory.decodeFile(face.getAbsolutePath());
			} else {
				ToastUtil.show(context.getApplicationContext(), "图片裁剪失败");
			}
			return;
		case 3:
			// return selected path
			if (null != data) {
				// The picker's path is stored even when it does not end in ".zip".
				filePath = data.getStringExtra("path");
				if (filePath.contains("/") && filePath.contains(".")) {
					// The name field gets the base name only when the last "." comes after the
					// last "/"; for example "/sd/packs/cool.zip" sets "cool", then checkFileName
					// runs.
					if (filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
						nameEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
						checkFileName();
					}
				}
			}
			return;
		case 4: {
			if (data == null) {
				return;
			}
			int pos = data.getIntExtra("pos", -1);
			if (pos >= imagePaths.size() || pos < 0) {
				return;
			}
			// Moves the previewed image to slot 0 so it becomes the cover; with [a, b, c, d, e]
			// and pos 2 the result is [c, a, b, d, e].
			String tmp = imagePaths.remove(pos);
			imagePaths.add(0, tmp);
			break;
		}
		default:
			return;
		}
		// Only the cases that break out of the switch, 0 and 4, reach this refresh.
		imageAdapter.notifyDataSetChanged();
		updateImageCount();
	}

	private class ImageViewHolder extends RecyclerView.ViewHolder {

		public ImageView imageView;
		public ImageView coverFlag;
		public ImageButton removeButton;

		public ImageViewHolder(View itemView) {
			super(itemView);
			if (null != itemView) {
				this.imageView = (ImageView) itemView.findViewById(R.id.image);
				this.removeButton = (ImageButton) itemView.findViewById(R.id.btn_remove);
				this.coverFlag = (ImageView) itemView.findViewById(R.id.cover_image_flag);
			}
		}
	}

	/**
	 * Renders imagePaths one cell per entry, with position 0 marked as the cover.
	 */
	private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ImageViewHolder(LayoutInflater.from(PublishTextureFragment.this.getActivity()).inflate(R.layout.item_contribute_recycleview, parent, false));
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, final int position) {
			String imgPath = imagePaths.get(position);
			ImageView coverFlag = holder.coverFlag;
			if (position == 0) {
				coverFlag.setVisibility(View.VISIBLE);
			} else {
				coverFlag.setVisibility(View.GONE);
			}

			// An empty slot shows the dashed placeholder and ignores taps.
			if (imgPath.equals("-2")) {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.imageView.setImageResource(R.drawable.contribute_cover_line_tmp);
				holder.imageView.setOnClickListener(null);
			} else if (imgPath.equals("-1")) {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.imageView.setImageResource(R.drawable.contribute_cover_line);
				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openImagePicker();
					}
				});
			} else {
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// URLs are loaded from the network and return before the remove button is touched.
				if (imgPath.startsWith("http")) {
					ImageLoader.displayImage(getActivity(), imgPath, holder.imageView);
					return;
				} else {
					int height;
					int width;
					BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
					// Only the image bounds are decoded here, to get the aspect ratio without
					// loading the pixels.
					sizeOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPath, sizeOptions);
					width = sizeOptions.outWidth;
					height = sizeOptions.outHeight;
					// A file whose bounds cannot be read is not displayed and gets no preview
					// click, but the remove button is still shown.
					if (width > 0 && height > 0) {
						// The cell is 100 dp tall, and its width follows the aspect ratio; a
						// 200×100 image gets twice the height as width.
						int size = ScreenUtil.dip2px(context, 100);
						ImageLoader.displayImageFile(getActivity(), new File(imgPath), holder.imageView, (int) (size * ((float) width / height)), size, true, null);
						holder.imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showPreview(position);
							}
						});
					}
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.removeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Removes the bound position. After the removal the list is padded
							// back to five slots.
							imagePaths.remove(position);
							padImagePaths();
							imageAdapter.notifyDataSetChanged();
							updateImageCount();
						}
					});
					return;
				}
			}
			holder.removeButton.setVisibility(View.GONE);
		}

		@Override
		public int getItemCount() {
			// Returns the number of entries in imagePaths, placeholders included.
			return imagePaths == null ? 0 : imagePaths.size();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.c_file_add:
			chooseSourceFile();
			break;
		case R.id.map_type_tv:
		case R.id.map_type_click_iv:
			showChooser(0, versionList);
			break;
		case R.id.definition_type_tv:
		case R.id.definition_type_click_iv:
			showChooser(1, definitionList);
			break;
		case R.id.publish_bt:
			// Validation runs first. submitEnabled then blocks a second chain while one is
			// running, and theme selects the theme or plain texture path.
			if (validateForm()) {
				if (submitEnabled) {
					String fname = fileNameText.getText().toString();
					fname.length();
					if (theme != null) {
						validateAndSubmitTheme(fname);
					} else {
						submitNewTexture(fname);
					}
					// Cleared right after the first request starts; it is set true again only by a
					// failure or success callback in the chain.
					submitEnabled = false;
				} else {
					ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_waiting_server));
				}
			}
			break;
		case R.id.copyright_iv:
			// Each tap flips the flag and swaps the check icon.
			if (copyrightChecked) {
				copyrightChecked = false;
				copyrightIcon.setImageResource(R.drawable.check_off);
			} else {
				copyrightChecked = true;
				copyrightIcon.setImageResource(R.drawable.check_on);
			}
			break;
		case R.id.click_look:
			Intent rulesIntent = new Intent(context, WebNormalActivity.class);
			String url = "/box/article/app/72949.html";
			String contribute_url = ContributeUtil.getFullUrl(url);
			rulesIntent.putExtra("contribute_url", contribute_url);
			startActivity(rulesIntent);
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mycontribute_publish_texture_fragment_include, null);
	}

	/**
	 * Runs when the fragment becomes visible again after the first time. It reapplies the draft's
	 * name and version. The definition label is rebuilt from the current definitionId field, not
	 * from the draft.
	 */
	public void reloadDraft() {
		// reset all checked
		for (ModVersionDataItem item : versionList) {
			item.checked = false;
		}
		// A null draft leaves every version item unchecked and the form otherwise unchanged.
		ContributeDraft draft = ContributeUtil.loadDraft(context);
		if (draft == null)
			return;
		// set map version text
		versionId = draft.getTypeId();
		// set map name
		nameEdit.setText(draft.getName());
		if (versionId == -1) {
			setMapTypeText(null);
		} else {
			setMapTypeText(findAttributeName(versionId, versionList));
			markChecked(versionId, versionList);
		}

		// set definition text
		if (definitionId == -1) {
			setDefinitionText(null);
		} else {
			setDefinitionText(findAttributeName(definitionId, definitionList));
			markChecked(definitionId, definitionList);
		}
	}

	/**
	 * Counts real images only; three chosen images show "(3/5)".
	 */
	public void updateImageCount() {
		screenshotCountText.setText(getString(R.string.contribute_map_screenshot, "(" + getSelectedImages().size() + "/5)"));
	}

	@Override
	public void onDestroy() {
		// Outside localMode the form is saved as a draft so restoreDraft can bring it back later.
		if (!localMode) {
			saveDraft();
		}

		// A visible progress text means an upload chain was still running when the fragment was
		// destroyed.
		if (uploadProgressText.getVisibility() == View.VISIBLE) {
			ToastUtil.showToast(context, "上传中断，请重新投稿");
		}
		// Once context is null, uploadHandler and the upload and submit steps return early.
		context = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The scroll position is saved here and restored in onResume.
		scrollY = scrollView.getScrollY();
		super.onPause();
	}

	@Override
	public void onResume() {
		scrollView.scrollTo(0, scrollY);
		// Image files may have been deleted while the fragment was paused, so missing ones are
		// dropped and the slots are padded again.
		removeMissingImages();
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// The first visible call only clears the flag, because initViews has already restored
			// the draft.
			if (firstVisible) {
				firstVisible = false;
			} else {
				reloadDraft();
			}
		}
	}
}
