/*
 * Collects and submits a texture-pack contribution: the user picks an archive file, chooses a type
 * and a definition from server-supplied lists, writes a name, a brief and a description, and picks
 * five screenshots. On creation loadContributeInfo fetches the two option lists, then restoreDraft
 * refills the form from the saved draft. The publish button runs validateForm, then submitTexture
 * asks the server to validate the file and hands back a token. A chained upload follows: each
 * screenshot in order, then the archive, and after the last transfer publish sends all metadata.
 * screenshotPaths is the shared state behind the picture strip, the counter, the draft and the
 * uploads. The draft is saved when the fragment is hidden or destroyed, and canPublish blocks a
 * second submission while one is running.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageContributeActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.YYCloudUploader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ImageUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ScreenUtil;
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
 * 投稿-发布贴图
 */

public class ContributeTextureFragment extends BaseLoadingFragment implements View.OnClickListener {
    /**
     * Shows the "(n/5)" screenshot counter; updateScreenshotCount rewrites it after every change
     * to screenshotPaths.
     */
    private TextView coverImageNum;
    private RecyclerView selectedPic;
    private PicAdapter imageAdapter;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    /**
     * Shown or hidden by loadContributeInfo according to the server's canContribute flag.
     */
    private View officialRuleLayout;
    private ImageView ruleImage;
    private TextView mapTypeText;
    private TextView definitionTypeText;
    private View detailsTipsLayout;
    private TextView detailsTips;
    private EditText textureNameEdit;
    private EditText mapDescEdit;
    private EditText subDescEdit;
    private TextView subDescLengthTips;
    private TextView descLengthTips;
    private TextView nameLengthTips;

    private TextView cFileName;
    private TextView cFileTips;

    /**
     * Its visibility marks an upload in progress: submitTexture shows it, and failure or publish
     * completion hides it. onDestroy reads it to warn about an interrupted upload.
     */
    private TextView uploadProgress;
    private ImageView copyrightImage;

    Context context;

    /**
     * publish sends 1 for the version argument while this is true and 0 otherwise.
     */
    private boolean isOriginal = true;
    private boolean copyrightChecked = true;

    /**
     * Attribute id of the chosen type, with -1 meaning nothing chosen. The definition id below
     * uses the same convention.
     */
    private int selectedMapTypeId = -1;
    private int selectedDefinitionId = -1;

    private Dialog dialog;

    /**
     * Ordered strip of screenshot entries: real file paths or URLs, plus the markers "-1" (the
     * tappable add slot) and "-2" (a blank slot). Index 0 is shown as the cover and is uploaded as
     * coverItem.
     */
    private ArrayList<String> screenshotPaths = new ArrayList<String>();
    /**
     * Set to "/" plus the archive's object key when the archive upload starts, then passed to
     * submitContribute.
     */
    private String coverUrl;
    /**
     * One entry per non-cover screenshot, appended in upload order; reset before each submission.
     */
    private List<ContributeImageItem> imageItems;
    /**
     * Built from the screenshot at index 0 when the upload chain starts; its big-image URL becomes
     * the cover URL in publish.
     */
    private ContributeImageItem coverItem;
    /**
     * Created lazily on the first upload and reused by every later transfer.
     */
    private YYCloudUploader uploader;
    /**
     * Path of the chosen archive; null or "" means no file is chosen, which validateForm rejects.
     */
    private String selectedFilePath;
    /**
     * False from the moment a submission starts until a failure or success callback resets it, so
     * repeated taps only show a waiting toast.
     */
    private boolean canPublish = true;
    /**
     * Token returned by the server's validation step; publish encrypts it before sending.
     */
    private String selbezoToken;
    /**
     * Lets setUserVisibleHint skip the first visibility change, because onActivityCreated already
     * loads the draft at that point.
     */
    private boolean firstVisible = true;

    private String cachedPath;

    View.OnFocusChangeListener focusListener = new FocusHintListener(this);
    private ScrollView scrollView;
    /**
     * Scroll offset saved in onPause and restored in onResume.
     */
    private int scrollPosition;

    /**
     * Hidden in initViews; saveDraft writes nothing while it is visible.
     */
    private View feedbackLayout;
    private TextView resourceId;
    private TextView resourceOpinion;
    private ImageView resourceState;

    public ContributeTextureFragment(ContributeTheme item) {
    }

    public ContributeTextureFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the layout's own root parameters decide its size.
        return inflater.inflate(R.layout.mycontribute_publish_texture_fragment_include, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for toasts, resources and dialogs. onDestroy sets it to null, which
        // progressHandler and publish check before touching the UI.
        context = getActivity();
        // Must run before anything below uses the views it looks up, including the dialog content
        // and the draft restore.
        initViews();
        dialog = new Dialog(context, R.style.loading_dialog);

        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // Retry button: with no network it only shows a toast; otherwise it hides the offline
        // panel and reloads the form data.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!NetToolUtil.isNetworkAvailable(context)) {
                    showConnectNetToast();

                } else {
                    connectLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.GONE);
                    showLoading();
                    loadContributeInfo();
                }
            }

        });
        // The first load also needs the network; when it is missing, the offline panel and retry
        // button are shown with the no-network text instead.
        if (NetToolUtil.isNetworkAvailable(context)) {
            showLoading();
            loadContributeInfo();
        } else {
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
            }
        }

    }

    /**
     * Refills every field from the stored texture draft. It runs after the server lists arrive, so
     * the saved ids can be matched against mapVersionItems and definitionItems.
     */
    private boolean restoreDraft() {
        ContributeDraft draft = ContributeUtil.loadTextureDraft(context);

        selectedMapTypeId = draft.getTypeId();
        textureNameEdit.setText(draft.getName());

        // If a saved id is not among the loaded items, findAttributeName returns null and the
        // prompt text shows, while the id itself stays selected.
        if (selectedMapTypeId == -1) {
            setMapType(null);
        } else {
            setMapType(findAttributeName(selectedMapTypeId, mapVersionItems));
            checkItem(selectedMapTypeId, mapVersionItems);
        }

        selectedDefinitionId = draft.definitionId;
        if (selectedDefinitionId == -1) {
            setDefinitionType(null);
        } else {
            setDefinitionType(findAttributeName(selectedDefinitionId, definitionItems));
            checkItem(selectedDefinitionId, definitionItems);
        }

        mapDescEdit.setText(draft.getDescription());

        subDescEdit.setText(draft.subDesc);

        selectedFilePath = draft.getFilePath();
        // Only a non-empty path is checked. A ".zip" whose name StringUtil.fullMatch rejects is
        // cleared back to "".
        if (!"".equals(selectedFilePath)) {
            checkZipName();
        }
        screenshotPaths.clear();
        // Images are stored as one ";"-joined string. For example "a.png;b.png;-1;-2;" splits into
        // four entries, because String.split drops the trailing empty piece.
        String picPaths = draft.getImages();
        if (!picPaths.equals("")) {
            String[] paths = picPaths.split(";");
            for (String path : paths) {
                // Slot markers are kept as they are, but a real path is kept only if its file
                // still exists, so deleted pictures drop out of the strip.
                if ((path.equals("-1") || path.equals("-2"))) {
                    screenshotPaths.add(path);
                } else {
                    try {
                        File file = new File(path);
                        if (file.exists()) {
                            screenshotPaths.add(path);
                        }
                    } catch (Exception e) {
                    }


                }
            }
            // Pads the strip back to five slots after missing files were dropped. An empty image
            // string instead starts from the default five slots.
            fillPlaceholders();
        } else {
            initScreenshots();
        }
        updateScreenshotCount();

        return true;
    }

    /**
     * Resets the form after a successful publish: scroll position, text fields, chosen file,
     * stored draft, screenshot slots and the type selection. selectedDefinitionId and its label
     * are left as they are.
     */
    private void clearForm() {
        scrollView.scrollTo(0, 0);
        textureNameEdit.setText("");
        mapDescEdit.setText("");
        subDescEdit.setText("");

        cFileName.setVisibility(View.GONE);
        cFileTips.setVisibility(View.VISIBLE);
        selectedFilePath = null;

        // Deleting the stored draft here keeps a later restoreDraft from bringing back the
        // submission that was just published.
        ContributeUtil.clearTextureDraft(context);
        cachedPath = null;
        initScreenshots();

        imageAdapter.notifyDataSetChanged();

        selectedMapTypeId = -1;
        setMapType(null);

        updateScreenshotCount();
    }

    /**
     * Displays the chosen archive's file name, but only for paths ending in ".zip". Other
     * extensions leave both the label and the path unchanged.
     */
    private void checkZipName() {
        if (selectedFilePath == null || "".equals(selectedFilePath)) {
            return;
        }

        if (selectedFilePath.endsWith(".zip")) {
            // Takes the text after the last "/", so "/sdcard/packs/Stone.zip" gives "Stone.zip".
            String name = selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1);
            if (!StringUtil.fullMatch(name)) {
                ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_filename_contains_other));
                selectedFilePath = "";
            } else {
                cFileTips.setVisibility(View.GONE);
                cFileName.setText(name);
                cFileName.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean validateForm() {
        if (selectedFilePath == null || "".equals(selectedFilePath)) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_texture_resource_toast));
            return false;
        }
        File file = new File(selectedFilePath);
        if (!file.exists()) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_file_has_delete_toast));
            return false;
        }

        // 52428800 bytes is 50 × 1024 × 1024, which matches the 50 passed into the toast text.
        if (file.length() > 52428800L) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_file_large_toast, Integer.valueOf(50)));
            return false;
        }

        if (selectedMapTypeId == -1) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_texture_toast));
            return false;
        }
        if (selectedDefinitionId == -1) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_texture_definition_toast));
            return false;
        }
        // The name needs at least 2 characters and the description at least 20. Only the brief is
        // trimmed before its check, so blanks count toward the name and description lengths.
        if (textureNameEdit.getText().toString().length() < 2) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_char_less_toast));
            return false;
        }

        if (subDescEdit.getText().toString().trim().equals("")) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_desc_brief_toast));
            return false;
        }

        if (mapDescEdit.getText().toString().length() < 20) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_texture_desc_less_toast));
            return false;
        }

        if (!copyrightChecked) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_check_auth_toast));
            return false;
        }

        // Only real pictures count here; "-1" and "-2" slots are ignored, so all five slots must
        // hold images.
        if (getSelectedPictures().size() < 5) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_image_toast));
            return false;
        }

        return true;
    }

    /**
     * Opens the file chooser with type 4 and the current path, under request code 3.
     * onActivityResult reads the chosen "path" back.
     */
    private void openFolderSelect() {

        StatisticsUtil.logEvent(context, "publish_texture_from_my_resource", (String) null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("path", selectedFilePath);
        // When the fragment is nested, the launch goes through the parent fragment instead of this
        // one. The other pickers in this class do the same.
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 3);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Writes the current form to the texture draft, but only while feedbackLayout is hidden.
     */
    private void saveDraft() {
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft draft = new ContributeDraft();
            draft.setName(textureNameEdit.getText().toString());
            draft.setTypeId(selectedMapTypeId);
            draft.definitionId = selectedDefinitionId;
            draft.setDescription(mapDescEdit.getText().toString());
            draft.subDesc = subDescEdit.getText().toString();
            // Each entry, slot markers included, is followed by ";". For example [a, -1, -2] is
            // stored as "a;-1;-2;", and restoreDraft splits it back the same way.
            if (screenshotPaths.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String path : screenshotPaths) {
                    sb.append(path + ";");
                }
                draft.setImages(sb.toString());
            }
            draft.setFilePath(selectedFilePath);

            ContributeUtil.saveTextureDraft(context, draft);
        }
    }

    /**
     * Starts the upload chain at index 0. That first screenshot becomes coverItem, and
     * uploadFile's completion callback advances through the rest.
     */
    private void uploadCover() {
        if (uploader == null) {
            uploader = new YYCloudUploader(context);
        }
        uploadIndex = 0;
        String path = screenshotPaths.get(uploadIndex);
        String fileName = ContributeUtil.getUploadFileName(true, path);
        uploadFile(0, fileName, path);
    }

    /**
     * Receives "name,percent" strings from the upload listener and shows them in uploadProgress. A
     * message with what 4 carrying "a.png,42" splits into "a.png" and "42" and ends with "42%".
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // context is null once onDestroy has run, so late progress messages are dropped.
            if (context == null) {
                return;
            }
            String progressText = (String) msg.obj;
            String[] values = progressText.split(",");
            switch (msg.what) {
                case 4:
                    uploadProgress.setText(getResources().getString(R.string.contribute_upload_running, values[0]) + values[1] + "%");
                    break;
            }
        }
    };

    /**
     * Index into screenshotPaths of the screenshot currently uploading. It is reset to 0 when the
     * chain starts and again after the archive finishes.
     */
    private int uploadIndex = 0;

    /**
     * Uploads one file and, when the transfer completes, starts the next one. Type 0 handles a
     * screenshot and type 1 the archive. After the last screenshot the archive follows, and after
     * the archive publish runs.
     */
    private void uploadFile(final int type, final String name, final String path) {
        // Both keys embed the current time in milliseconds. The archive uses the longer prefixed
        // key, while screenshots use only time/name.
        final String objectKey = "mcresource/common/contribute/texture/" + System.currentTimeMillis() + "/" + name;
        String key = "" + System.currentTimeMillis() + "/" + name;
        File file;
        if (type == 0) {
            // A screenshot is compressed into the image cache before upload. Its item records "/"
            // plus the key and, through BitmapUtil.readImageSize, the image size. Index 0 fills
            // coverItem and every later index is appended to imageItems.
            if (uploadIndex == 0) {
                file = ImageUtil.compressFileToSize(path, ContributeUtil.getImageCachePath(key), 1024);
                coverItem = new ContributeImageItem();
                coverItem.setBigImageUrl("/" + key);
                BitmapUtil.readImageSize(file, coverItem);
            } else {
                file = ImageUtil.compressFileToSize(path, ContributeUtil.getImageCachePath(key), 1024);
                ContributeImageItem imageItem = new ContributeImageItem();
                imageItem.setBigImageUrl("/" + key);
                BitmapUtil.readImageSize(file, imageItem);
                imageItems.add(imageItem);
            }
        } else if (type == 1) {
            // The archive is sent uncompressed from its own path, and coverUrl records where it
            // will live.
            coverUrl = "/" + objectKey;
            file = new File(path);
            key = objectKey;
        } else {
            file = null;
        }

        uploader.upload(file, key, path, new UiProgressListener() {
            @Override
            public void HandleProgressChanged(ProgressEvent progressEvent) {
                Message msg = new Message();
                msg.what = 4;
                // The transferred fraction is scaled to a whole percent, so 0.42 becomes 42. It is
                // sent through progressHandler rather than written to the view here.
                msg.obj = name + "," + (int) (uploader.getUploadTask().getProgress().getPercentTransferred() * 100.0);
                progressHandler.sendMessage(msg);
                // Only the completion event moves the chain forward. Other progress events just
                // refresh the percentage.
                if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {//如果上传完成
                    uploadIndex++;
                    if (type == 0) {
                        // With five screenshots, indexes 0 to 4 go out as type 0. When uploadIndex
                        // reaches 5, the archive goes as type 1.
                        if (uploadIndex < screenshotPaths.size()) {
                            String path = screenshotPaths.get(uploadIndex);
                            String fileName = ContributeUtil.getUploadFileName(true, path);
                            uploadFile(0, fileName, path);
                        } else {
                            String fileName = ContributeUtil.getUploadFileName(false, selectedFilePath);
                            uploadFile(1, fileName, selectedFilePath);
                        }
                    } else {
                        uploadIndex = 0;
                        publish();
                    }
                } else if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT && isAdded()) {
                    uploadProgress.setVisibility(View.GONE);
                    ToastUtil.showToast(context, "上传中断，请重新投稿");
                    canPublish = true;
                }
            }


            @Override
            public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {
            }
        });
    }

    /**
     * First step of publishing: computes the archive's MD5 and asks the server to validate the
     * texture submission. The uploads start only after a successful answer.
     */
    private void submitTexture(String select_file_name) {
        String md5 = "";
        if (!StringUtil.isBlank(selectedFilePath)) {
            MD5 md5Obj = new MD5();
            md5 = md5Obj.getMD5(new File(selectedFilePath));
        }
        ApiClient.getInstance().validateContribute(McResourceBaseTypeEnums.Texture.getCode(), "", select_file_name, md5, new ApiCallback2<ContributeThemeValidateResult>() {

            @Override
            public boolean isCanceled() {
                // Once the fragment is detached the callback is treated as cancelled, and each
                // handler below also returns early.
                return !isAdded();
            }

            @Override
            public void onApiFailure(int eCode, String eMsg) {
                if (!isAdded()) return;
                ToastUtil.showToast(context, eMsg);
                canPublish = true;

            }

            @Override
            public void onApiSuccess(ContributeThemeValidateResult result) {
                if (!isAdded()) return;
                if (result != null) {
                    // A null result leaves the token null, but the uploads still go ahead.
                    selbezoToken = result.selbezoToken;
                } else {
                    selbezoToken = null;
                }
                uploadProgress.setVisibility(View.VISIBLE);
                // imageItems is emptied here so a retried submission does not carry screenshots
                // from an earlier attempt.
                if (imageItems == null) {
                    imageItems = new ArrayList<ContributeImageItem>();
                } else {
                    imageItems.clear();
                }
                uploadCover();
            }
        });
    }

    /**
     * Replaces the type options in place, so adapters already holding this list see the new
     * contents.
     */
    private void setMapVersions(List<ModVersionDataItem> items) {
        mapVersionItems.clear();
        mapVersionItems.addAll(items);
    }

    /**
     * Linear search by attributeId; returns null when no item matches.
     */
    private String findAttributeName(int attributeId, ArrayList<ModVersionDataItem> items) {
        for (ModVersionDataItem item : items) {
            if (item.attributeId.intValue() == attributeId) {
                return item.attributeName;
            }
        }
        return null;
    }

    /**
     * A null name shows the "choose texture type" prompt instead of a selection.
     */
    private void setMapType(String name) {
        if (name == null) {
            mapTypeText.setText(getResources().getString(R.string.contribute_choose_texture_type));
            mapTypeText.setTextColor(Color.parseColor(""));
        } else {
            mapTypeText.setText(name);
            mapTypeText.setTextColor(Color.parseColor(""));
        }
    }

    /**
     * Replaces the definition options in place, in the same way as setMapVersions.
     */
    private void setDefinitions(List<ModVersionDataItem> items) {
        definitionItems.clear();
        definitionItems.addAll(items);
    }

    /**
     * Default strip of five slots: an add slot first, then four blank slots.
     */
    private void initScreenshots() {
        screenshotPaths.clear();
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                screenshotPaths.add("-1");
            } else {
                screenshotPaths.add("-2");
            }
        }
    }

    /**
     * Marks only the item whose id matches as checked and clears all others, so the dialog list
     * shows a single selection.
     */
    private void checkItem(int attributeId, ArrayList<ModVersionDataItem> items) {
        for (ModVersionDataItem item : items) {
            if (item.attributeId.intValue() == attributeId) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }
    }

    /**
     * A null name shows the "choose definition" prompt instead of a selection.
     */
    private void setDefinitionType(String name) {
        if (name == null) {
            definitionTypeText.setText(getResources().getString(R.string.contribute_choose_definition_type));
            definitionTypeText.setTextColor(Color.parseColor(""));
        } else {
            definitionTypeText.setText(name);
            definitionTypeText.setTextColor(Color.parseColor(""));
        }
    }

    /**
     * Option lists for the type and definition choosers. They fill only when the server returns
     * both attribute lists.
     */
    private ArrayList<ModVersionDataItem> mapVersionItems = new ArrayList<ModVersionDataItem>();
    private ArrayList<ModVersionDataItem> definitionItems = new ArrayList<ModVersionDataItem>();

    /**
     * Fetches the texture form options from the server. On success it fills the two option lists,
     * sets the rule panel and restores the draft; on failure it shows the offline panel with the
     * server's message.
     */
    private void loadContributeInfo() {
        ApiClient.getInstance().getContributeEditInfo(McResourceBaseTypeEnums.Texture.getCode(), new ApiCallback2<ContributeEditResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int eCode, String eMsg) {
                if (!isAdded()) return;
                hideLoading();
                ToastUtil.showToast(context, eMsg);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(eMsg);
                }
            }

            @Override
            public void onApiSuccess(ContributeEditResult result) {
                if (!isAdded()) return;
                hideLoading();
                if (result != null) {
                    // Both lists must be present for either to be replaced, so one missing list
                    // leaves both at their previous contents.
                    if (result.attrBb != null && result.attrPeqingxidu != null) {
                        setMapVersions(result.attrBb);
                        setDefinitions(result.attrPeqingxidu);
                    }
                    // Only 1 and 0 change the rule panel; any other value leaves its visibility
                    // unchanged.
                    if (result.canContribute == 1) {
                        officialRuleLayout.setVisibility(View.VISIBLE);
                    } else if (result.canContribute == 0) {
                        officialRuleLayout.setVisibility(View.GONE);
                    }
                    // Runs after the lists are set so that saved ids can be resolved to display
                    // names.
                    restoreDraft();
                    refreshSelections();
                }
            }
        });
    }

    /**
     * 创建下拉列表弹出框
     */
    private void showChooseDialog(int type, final ArrayList<ModVersionDataItem> items) {
        // The one shared dialog shows the option list, 450dp high and cancellable by tapping
        // outside. type 0 edits the texture type and any other value edits the definition.
        View selLayout = LayoutInflater.from(context).inflate(R.layout.contribute_map_type_list, null);
        ListView listView = (ListView) selLayout.findViewById(R.id.listview);
        final int t = type;
        MapTypeAdapter adapter = new MapTypeAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the checks in the list that was passed in, then sets the new one through
                // the field chosen by t. The two are the same list as onClick calls this.
                for (ModVersionDataItem item : items) {
                    item.checked = false;
                }
                if (t == 0) {
                    mapVersionItems.get(position).checked = true;
                    selectedMapTypeId = mapVersionItems.get(position).attributeId;
                    setMapType(mapVersionItems.get(position).attributeName);
                } else {
                    definitionItems.get(position).checked = true;
                    selectedDefinitionId = definitionItems.get(position).attributeId;
                    setDefinitionType(definitionItems.get(position).attributeName);
                }
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(selLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450.0F)));
        dialog.show();
    }

    /**
     * Opens a preview of the real pictures at pos under request code 4. An out-of-range pos does
     * nothing.
     */
    private void previewImage(int pos) {
        ArrayList<String> images = getSelectedPictures();
        if (pos < 0 || pos >= images.size()) {
            return;
        }
        Intent intent = new Intent(context, PreviewImageContributeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("allfilelist", images);
        intent.putExtra("pickNum", images.size());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pos", pos);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 4);
        } else {
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Asks a crop activity for a 430×242 image saved to mctools/user/contribute_map_cover.jpg on
     * external storage. onActivityResult code 2 reads that file back.
     */
    private void cropCover(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);
        File f = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        // The output folder is created first so the crop activity has somewhere to write.
        if (!f.exists()) {
            f.mkdirs();
        }
        intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg")));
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
     * Opens the multi-image picker with the current real pictures preselected and a limit of 5.
     * Result code 0 replaces the whole strip with the returned list.
     */
    private void openImagePicker() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist", getSelectedPictures());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pickNum", 5);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 0);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Routes clicks from the views registered in initViews. The type and definition entries each
     * have two views, the label and an icon, that open the same chooser.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c_file_add:
                openFolderSelect();
                break;
            case R.id.rule_iv://图标规则提示
                ToastUtil.showToast(context, "材质只能投稿到官方资源库");
                break;
            case R.id.contribute_rule://投稿规则提示
                Intent intent_rule = new Intent(context, WebNormalActivity.class);
                intent_rule.putExtra("contribute_url", ContributeUtil.getFullUrl(""));
                startActivity(intent_rule);
                break;
            case R.id.map_type_tv://地图类型按钮
            case R.id.map_type_click_iv:
                showChooseDialog(0, mapVersionItems);
                break;
            case R.id.definition_type_tv://分辨率按钮
            case R.id.definition_type_click_iv:
                showChooseDialog(1, definitionItems);
                break;
            case R.id.click_look://查看分辨率
                Intent intent_definition = new Intent(context, WebNormalActivity.class);
                intent_definition.putExtra("contribute_url", ContributeUtil.getFullUrl(""));
                startActivity(intent_definition);
                break;
            case R.id.copyright_iv:
                if (copyrightChecked) {
                    copyrightChecked = false;
                    copyrightImage.setImageResource(R.drawable.check_off);
                } else {
                    copyrightChecked = true;
                    copyrightImage.setImageResource(R.drawable.check_on);
                }
                break;
            // Validation runs before the canPublish check, so an invalid form only shows its toast
            // and never blocks later attempts.
            case R.id.publish_bt:
                if (!validateForm()) {
                    return;
                }

                if (canPublish) {
                    final String select_file_name = cFileName.getText().toString();
                    select_file_name.length();
                    submitTexture(select_file_name);
                    // Cleared right after the validation request is sent. The callbacks in
                    // submitTexture, uploadFile and publish set it back.
                    canPublish = false;
                } else {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_waiting_server));
                }
                break;
        }
    }

    /**
     * Last step of the chain, after every upload has completed. It gathers the form values, file
     * size, MD5, app and game versions and the encrypted token, then sends them with the uploaded
     * image items.
     */
    private void publish() {
        if (context == null) {
            return;
        }
        String coverUrlStr = coverItem != null ? coverItem.getBigImageUrl() : "";
        int versionCode = 0;
        String appVersion = "";
        try {
            // If the package lookup throws, versionCode stays 0 and appVersion stays "".
            versionCode = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            appVersion = String.valueOf(versionCode);
        } catch (Exception e) {

        }
        String mcVersion = McInstallInfoUtil.getMCVersion(context);
        String descStr = TextFormatUtil.formatContent(mapDescEdit.getText().toString());
        String title = TextFormatUtil.formatContent(subDescEdit.getText().toString());
        String md5 = "";
        if (!StringUtil.isBlank(selectedFilePath)) {
            MD5 md5Obj = new MD5();
            md5 = md5Obj.getMD5(new File(selectedFilePath));
        }
        // Uses the file's size only if it still exists, otherwise sends "0".
        int version = isOriginal ? 1 : 0;
        File file = new File(selectedFilePath);
        long mapArchiveFileSize = 0;
        if (file.exists()) {
            mapArchiveFileSize = file.length();
        }
        String token = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());
        ApiClient.getInstance().submitContribute(-1L, -1, "", title, version, "", token, mcVersion == null ? "" : mcVersion, appVersion, md5, String.valueOf(selectedMapTypeId),
                String.valueOf(McResourceBaseTypeEnums.Texture.getCode()), String.valueOf(selectedMapTypeId), String.valueOf(selectedDefinitionId), textureNameEdit.getText().toString(), descStr, coverUrlStr, Long.toString(mapArchiveFileSize), coverUrl, imageItems, new ApiCallback2<ContributeSubmitResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int eCode, String eMsg) {
                if (!isAdded()) return;
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.showToast(context, eMsg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeSubmitResult result) {
                if (!isAdded()) return;
                uploadProgress.setVisibility(View.GONE);
                canPublish = true;
                ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_success));
                // A successful publish empties the form and deletes the draft, so the next visit
                // starts blank.
                clearForm();
                ContributeUtil.onPublished(context);
            }
        });
    }

    /**
     * Returns the strip without its "-1" and "-2" slots, keeping order. For example [a, b, -1, -2,
     * -2] gives [a, b].
     */
    private ArrayList<String> getSelectedPictures() {
        ArrayList<String> list = new ArrayList<String>();
        for (String entry : screenshotPaths) {
            if (!entry.equals("-2") && !entry.equals("-1")) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Pads the strip to five entries: the first pad is the add slot, unless one is already
     * present, and the rest are blank slots. For example [a, b] becomes [a, b, -1, -2, -2]. A list
     * of five or more is left as it is.
     */
    private void fillPlaceholders() {
        while (screenshotPaths.size() < 5) {
            if (screenshotPaths.contains("-1")) {
                screenshotPaths.add("-2");
            } else {
                screenshotPaths.add("-1");
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Drops real entries whose files no longer exist, then pads back to five. Walking from the end
     * keeps the indexes of entries not yet visited valid.
     */
    private void removeMissingFiles() {
        for (int i = screenshotPaths.size() - 1; i >= 0; i--) {
            String entry = screenshotPaths.get(i);
            if (!entry.equals("-1") && !entry.equals("-2")) {
                try {

                    File file = new File(entry);
                    if (!file.exists()) {
                        // Removes by value, which takes out the first equal entry. A path listed
                        // twice is therefore removed one copy at a time.
                        screenshotPaths.remove(entry);
                    }
                } catch (Exception e) {
                }
            }
        }
        fillPlaceholders();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up every view and attaches the listeners. It must run once the view exists and before
     * any draft restore or adapter refresh, since those use the fields it sets.
     */
    private void initViews() {
        getView().findViewById(R.id.contribute_rule).setOnClickListener(this);
        officialRuleLayout = getView().findViewById(R.id.official_rule_layout);
        ruleImage = (ImageView) getView().findViewById(R.id.rule_iv);
        ruleImage.setOnClickListener(this);
        subDescEdit = (EditText) getView().findViewById(R.id.edit_sub_desc);
        subDescEdit.setOnFocusChangeListener(focusListener);
        subDescLengthTips = (TextView) getView().findViewById(R.id.subdesc_length_tips);
        subDescEdit.addTextChangedListener(subDescWatcher);

        coverImageNum = (TextView) getView().findViewById(R.id.cover_image_num);
        descLengthTips = (TextView) getView().findViewById(R.id.length_tips);
        nameLengthTips = (TextView) getView().findViewById(R.id.name_length_tips);
        selectedPic = (RecyclerView) getView().findViewById(R.id.selected_pic);
        //选择图片可以横向滑动
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedPic.setLayoutManager(layoutManager);

        imageAdapter = new PicAdapter();
        selectedPic.setAdapter(imageAdapter);
        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTips = (TextView) getView().findViewById(R.id.details_tips);
        copyrightImage = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightImage.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        textureNameEdit = (EditText) getView().findViewById(R.id.edit_texture_name);
        mapDescEdit = (EditText) getView().findViewById(R.id.edit_map_desc);

        mapTypeText = (TextView) getView().findViewById(R.id.map_type_tv);
        definitionTypeText = (TextView) getView().findViewById(R.id.definition_type_tv);

        uploadProgress = (TextView) getView().findViewById(R.id.upload_progress);

        mapTypeText.setOnClickListener(this);
        definitionTypeText.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.definition_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);

        textureNameEdit.addTextChangedListener(nameWatcher);
        textureNameEdit.setOnFocusChangeListener(focusListener);
        mapDescEdit.addTextChangedListener(descWatcher);
        mapDescEdit.setOnFocusChangeListener(focusListener);

        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);


        resourceId = (TextView) getView().findViewById(R.id.resource_id);
        resourceOpinion = (TextView) getView().findViewById(R.id.resource_opinion);
        resourceState = (ImageView) getView().findViewById(R.id.resource_state);

        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        feedbackLayout.setVisibility(View.GONE);

        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        cFileName = (TextView) getView().findViewById(R.id.c_file_name);
        cFileTips = (TextView) getView().findViewById(R.id.c_file_tips);
    }

    /**
     * On later becoming visible the draft is reloaded; on being hidden the draft is saved, but
     * only when a view exists to read the fields from.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
            } else {
                refreshDraft();
            }
        } else if (getView() != null) {
            saveDraft();
        }
    }

    /**
     * Reloads the name and both selections from the draft, returning early if there is no draft.
     * Descriptions and images are not touched here.
     */
    public void refreshDraft() {
        // Clears the type checks first so a draft without a type leaves no stale check in the
        // list.
        for (ModVersionDataItem item : mapVersionItems) {
            item.checked = false;
        }
        ContributeDraft draft = ContributeUtil.loadTextureDraft(context);
        if(draft == null){
            return;
        }
        selectedMapTypeId = draft.getTypeId();
        textureNameEdit.setText(draft.getName());
        if (selectedMapTypeId == -1) {
            setMapType(null);
        } else {
            setMapType(findAttributeName(selectedMapTypeId, mapVersionItems));
            checkItem(selectedMapTypeId, mapVersionItems);
        }
        selectedDefinitionId = draft.definitionId;
        if (selectedDefinitionId == -1) {
            setDefinitionType(null);
        } else {
            setDefinitionType(findAttributeName(selectedDefinitionId, definitionItems));
            checkItem(selectedDefinitionId, definitionItems);
        }
    }

    /**
     * Re-applies both selections to the labels and checks. Each list is skipped while it is empty,
     * so an unloaded list does not reset its label.
     */
    private void refreshSelections() {
        if (mapVersionItems != null && mapVersionItems.size() > 0) {
            if (selectedMapTypeId == -1) {
                setMapType(null);
            } else {
                setMapType(findAttributeName(selectedMapTypeId, mapVersionItems));
                checkItem(selectedMapTypeId, mapVersionItems);
            }
        }
        if (definitionItems != null && definitionItems.size() > 0) {
            if (selectedDefinitionId == -1) {
                setDefinitionType(null);
            } else {
                setDefinitionType(findAttributeName(selectedDefinitionId, definitionItems));
                checkItem(selectedDefinitionId, definitionItems);
            }
        }
    }

    /**
     * Counts only real pictures. For example two pictures plus three slots shows "(2/5)".
     */
    public void updateScreenshotCount() {
        coverImageNum.setText(getString(R.string.contribute_map_screenshot, "(" + getSelectedPictures().size() + "/5)"));
    }

    /**
     * Draws each entry of screenshotPaths: index 0 carries the cover flag, "-1" opens the picker,
     * "-2" is an inert blank, and other entries show an image with remove and preview actions.
     */
    private class PicAdapter extends RecyclerView.Adapter {
        public PicViewHolder createHolder(ViewGroup parent, int viewType) {
            return new PicViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_contribute_recycleview, parent, false));
        }

        public void bindHolder(PicViewHolder holder, final int position) {
            String entry = screenshotPaths.get(position);

            if (position == 0) {
                holder.coverFlag.setVisibility(View.VISIBLE);
            } else {
                holder.coverFlag.setVisibility(View.GONE);
            }

            // A blank slot clears any click listener left from a recycled holder and falls through
            // to hide the remove button.
            if (entry.equals("-2")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line_tmp);
                holder.image.setOnClickListener(null);
            } else {
                if (entry.equals("-1")) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.image.setImageResource(R.drawable.contribute_cover_line);
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImagePicker();
                        }
                    });
                    holder.removeButton.setVisibility(View.GONE);
                    return;
                }
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Entries starting with "http" are loaded from the URL and get no preview or
                // remove listener.
                if (entry.startsWith("http")) {
                    ImageLoader.loadImage(getActivity(), entry, holder.image);
                    return;
                }
                // Only the bounds are decoded to get the aspect ratio without loading the pixels.
                // A file that fails to decode gets no preview listener.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(entry, opts);
                int width = opts.outWidth;
                int height = opts.outHeight;
                if (width > 0 && height > 0) {
                    // The thumbnail is scaled to a height of 100dp, keeping its shape. With 300px
                    // for that height, a 1920×1080 file gives 300 × 1.777 ≈ 533px wide.
                    int he = ScreenUtil.dpToPx(context, 100);
                    float relation = (float) width / height;
                    ImageLoader.loadImageFile(getActivity(), new File(entry), holder.image, (int) (he * relation), he, true, null);
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position indexes screenshotPaths, while previewImage indexes the
                            // real pictures only. The two match while the slots sit after the real
                            // paths, where fillPlaceholders puts them.
                            previewImage(position);
                        }
                    });
                }
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes this slot, pads back to five and refreshes the strip and
                        // counter, so the remaining pictures shift left.
                        screenshotPaths.remove(position);
                        fillPlaceholders();
                        imageAdapter.notifyDataSetChanged();
                        updateScreenshotCount();
                    }
                });
                return;
            }
            holder.removeButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null list would show an empty strip instead of failing.
            return screenshotPaths == null ? 0 : screenshotPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PicViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Holds the image, remove button and cover flag of one slot. The view lookups are skipped when
     * the view is null.
     */
    private class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageButton removeButton;
        public ImageView coverFlag;

        public PicViewHolder(View view) {
            super(view);
            if (view != null) {
                image = (ImageView) view.findViewById(R.id.image);
                removeButton = (ImageButton) view.findViewById(R.id.btn_remove);
                coverFlag = (ImageView) view.findViewById(R.id.cover_image_flag);
            }
        }
    }

    /**
     * Handles the pickers' results by request code: 0 picker, 1 image to crop, 2 crop output, 3
     * archive file, 4 preview. Only codes 0 and 4 reach the shared refresh at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result arriving after the fragment was detached is ignored.
        if (!isAdded()) return;
        switch (requestCode) {
            case 0:
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("filelist");
                    screenshotPaths.clear();
                    // The picker's list replaces the strip entirely and is then padded to five
                    // slots.
                    screenshotPaths.addAll(bundle.getStringArrayList("filelist"));
                    fillPlaceholders();
                } else {
                    return;
                }
                break;
            case 1:
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                cropCover(uri);
                return;
            case 2:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                // Checks that the crop activity actually wrote the fixed output file before
                // reading it.
                File f = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg");
                if (!f.exists()) {
                    ToastUtil.showMessage(context.getApplicationContext(), "");
                    return;
                }
                String path = f.getAbsolutePath();
                BitmapFactory.decodeFile(path);
                return;
            case 3:
                if (data != null) {
                    selectedFilePath = data.getStringExtra("path");
                    // The name field is filled only when the path has a "." after its last "/".
                    // For example "/sdcard/packs/Stone.zip" sets the name to "Stone" and then runs
                    // checkZipName.
                    if (selectedFilePath.contains("/") && selectedFilePath.contains(".") && selectedFilePath.lastIndexOf(".") > selectedFilePath.lastIndexOf("/")) {
                        textureNameEdit.setText(selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1, selectedFilePath.lastIndexOf(".")));
                        checkZipName();
                    }
                }
                return;
            case 4:
                if (data != null) {
                    // The preview sends back the index the user chose, and that picture moves to
                    // the front to become the cover. For example position 2 turns [a, b, c, d, e]
                    // into [c, a, b, d, e].
                    int position = data.getIntExtra("pos", -1);
                    if (position < screenshotPaths.size() && position >= 0) {
                        String cover = screenshotPaths.remove(position);
                        screenshotPaths.add(0, cover);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        imageAdapter.notifyDataSetChanged();
        updateScreenshotCount();
    }

    @Override
    public void onDestroy() {
        // Saves the draft before context is cleared, since saving needs it.
        saveDraft();
        if (uploadProgress.getVisibility() == View.VISIBLE) {
            ToastUtil.showToast(context, "上传中断，请重新投稿");
        }
        // Clearing context makes later progress messages and a pending publish return early.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        scrollPosition = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        scrollView.scrollTo(0, scrollPosition);
        // Runs on every resume, so pictures deleted while the app was in the background drop out
        // of the strip.
        removeMissingFiles();
        super.onResume();
    }

    /**
     * Keeps the brief's "n/20" counter current, picking one of two colors by whether the text is
     * exactly 20 characters long.
     */
    TextWatcher subDescWatcher = new TextWatcher() {// 简短描述字数统计

        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the text after each change so afterTextChanged can read its length.
            this.lastText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if ((lastText.toString().length()) == 20) {
                subDescLengthTips.setTextColor(Color.parseColor(""));
            } else {
                subDescLengthTips.setTextColor(Color.parseColor(""));
            }
            subDescLengthTips.setText(subDescEdit.getText().toString().length() + "/20");
        }
    };
    /**
     * Same counter logic for the name field, also limited to 20.
     */
    TextWatcher nameWatcher = new TextWatcher() {

        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.lastText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if ((lastText.toString().length()) == 20) {
                nameLengthTips.setTextColor(Color.parseColor(""));
            } else {
                nameLengthTips.setTextColor(Color.parseColor(""));
            }
            nameLengthTips.setText(textureNameEdit.getText().toString().length() + "/20");
        }
    };
    /**
     * Same counter logic for the description, shown out of 300; validateForm separately requires
     * at least 20 characters.
     */
    TextWatcher descWatcher = new TextWatcher() {

        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.lastText = s;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if ((lastText.toString().length()) == 300) {
                descLengthTips.setTextColor(Color.parseColor(""));
            } else {
                descLengthTips.setTextColor(Color.parseColor(""));
            }
            descLengthTips.setText(mapDescEdit.getText().toString().length() + "/300");
        }
    };
}
