/*
 * Collects a plugin or theme entry (name, description, version, five screenshot slots and a script
 * file) and publishes it through a chain of asynchronous API calls. In edit mode it instead loads
 * an earlier submission from the server and shows it. A publish runs onClick, validateInput, then
 * uploadMapFile or validateTheme, uploadImages, uploadCoverImage when images are selected,
 * uploadFile, and last publishFile or publishTheme. Each step starts the next one from its success
 * callback, and canPublish blocks a second chain meanwhile. imagePaths is shared by the adapter,
 * the pickers, the draft and the uploads, and is normally padded to five slots. context is set in
 * onActivityCreated and cleared in onDestroy, and the upload steps stop when it is null.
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
import com.selbezo.util.DisplayUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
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
 * Form for publishing a plugin or a theme entry, and the read-only view of an earlier submission.
 * The API callbacks all return early once the fragment is detached. Request codes: 0 image picker,
 * 1 picked image to crop, 2 crop, 3 file chooser, 4 preview.
 */
public class ContributePublishFragment extends BaseLoadingFragment implements View.OnClickListener, ApiCallback2<ContributeDetailsResult> {

    /**
     * Its position is saved in onPause and restored in onResume, and it is scrolled to the top
     * when a submission is shown or the form is reset.
     */
    private ScrollView scrollView;
    /**
     * Shows the chosen version name in a dark color, or the prompt in a light color. Tapping it
     * opens the version dialog.
     */
    private TextView mapTypeText;
    /**
     * This is the host Activity. It is set in onActivityCreated and set back to null in onDestroy.
     * uploadHandler and the upload steps return early while it is null.
     */
    Context context;
    /**
     * Made visible when checkFile or validateTheme succeeds. uploadHandler updates its text, and
     * it is hidden on any later error or on final success. onDestroy treats a visible state as an
     * unfinished upload.
     */
    private TextView uploadProgress;
    /**
     * Holds the "n/300" description counter that descWatcher updates.
     */
    private TextView descCountText;
    /**
     * Holds the "n/20" name counter that nameWatcher updates.
     */
    private TextView nameCountText;
    private EditText descEdit;
    private EditText nameEdit;
    private RecyclerView picRecycler;
    /**
     * Binds imagePaths. Every change to that list is followed by notifyDataSetChanged on this
     * adapter.
     */
    private ImageAdapter imageAdapter;
    /**
     * Created once in onActivityCreated. showMapTypeDialog replaces its content view on each call.
     */
    private Dialog dialog;
    private boolean copyrightChecked = true;
    private ImageView copyrightIcon;
    /**
     * Shows the real image count as "(n/5)", set by updateImageCount.
     */
    private TextView coverImageNum;
    /**
     * May be null, so each write to it checks for null first.
     */
    private TextView connectDesc;
    private TextView resourceId;
    private TextView resourceOpinion;
    private ImageView resourceState;
    /**
     * Visible only while a server submission is shown. saveDraft skips saving in that state, so a
     * loaded submission never overwrites the local draft.
     */
    private View feedbackLayout;

    /**
     * Filled by the theme constructor or by checkAuth; checkAuth fills it only while it is empty.
     * The checked flags on its items drive the version dialog.
     */
    private ArrayList<ModVersionDataItem> versionItems = new ArrayList<ModVersionDataItem>();
    private TextView fileNameText;
    private TextView fileTips;
    /**
     * Full local path of the chosen script file. null or "" means no file is chosen. The file
     * chooser and the draft set it, and resetForm, fillDataResource and a rejected file name clear
     * it.
     */
    private String mapFilePath;
    /**
     * Holds five slots, and index 0 is the cover. "-1" is the slot that opens the image picker,
     * "-2" is an inert slot, and any other value is a local path or an http URL.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * -1 means no version is chosen. The publish checks reject it and the label shows the prompt.
     */
    private int versionId = -1;

    // 稿件ID
    private String themeId;

    /**
     * When true, the fragment loads an existing submission, skips restoring and saving the draft,
     * and finishes the host activity after a successful publish.
     */
    private boolean editMode;
    /**
     * Cleared when a publish chain starts, and set again by whichever step ends it, with an error
     * or with final success. It blocks a second submit meanwhile.
     */
    private boolean canPublish = true;
    /**
     * The first visibility is skipped because initViews has already restored the draft.
     */
    private boolean firstVisible = true;
    /**
     * Scroll offset kept between onPause and onResume.
     */
    private int scrollY;
    /**
     * Receives the submit count for status 1 only. The theme constructor and the empty constructor
     * leave it null, so every use checks for null.
     */
    private PublishCallback callback;
    /**
     * Shown as the queue position for statuses 10 and 1, after FileSizeUtil.roundUpBucket has
     * processed it.
     */
    private int waitingRank;
    /**
     * Result of uploadImages. publishFile and publishTheme send it as the screenshot list.
     */
    private List<ContributeImageItem> imageItems;
    /**
     * Result of uploadCoverImage. Its big image URL becomes the cover key when the entry is
     * submitted.
     */
    private ContributeImageItem coverItem;
    /**
     * Result of uploadFile. Its size and URL are sent with the final submit.
     */
    private ContributeFileItem fileItem;
    /**
     * Set from the validateTheme result, or null when the result is null. publishTheme encrypts it
     * before sending.
     */
    private String selbezoToken;
    /**
     * Shown with a "cannot edit" tip when a submission is displayed read-only, and hidden when the
     * form is reopened for editing.
     */
    private View detailsTipsLayout;
    private TextView detailsTips;
    /**
     * When set together with editMode, the fragment loads theme details instead of plugin details,
     * and the queue position and its divider stay hidden.
     */
    private boolean detailsOnly;
    /**
     * Retry layout. It is shown when loading fails or when the network is unavailable at start.
     */
    private LinearLayout connectLayout;
    /**
     * Shared by the name and description fields. It keeps each field's hint in the view tag while
     * that field has focus.
     */
    View.OnFocusChangeListener focusListener = new FocusHighlightListener(this);
    /**
     * When set, the fragment validates and submits a theme entry instead of a plugin.
     */
    private ContributeTheme theme;

    /**
     * Leaves theme, callback and themeId null and editMode false. The result is a new plugin form
     * that restores and saves the draft.
     */
    public ContributePublishFragment() {

    }

    /**
     * themeId names the submission that loadResource or loadThemeDetails fetches when editMode is
     * true.
     */
    public ContributePublishFragment(PublishCallback callback, String themeId, int waitingRank, boolean isEditMode,
            boolean detailsOnly) {
        this.callback = callback;
        this.themeId = themeId;
        this.waitingRank = waitingRank;
        this.editMode = isEditMode;
        this.detailsOnly = detailsOnly;
    }

    /**
     * Constructor for theme entries. The given versions are copied into the local list, so
     * checkAuth will not replace them.
     */
    public ContributePublishFragment(ContributeTheme theme, List<ModVersionDataItem> versionItems) {
        // A non-null theme switches validation, the upload folder and the final submit to the
        // theme path.
        this.theme = theme;

        if (versionItems != null) {
            setVersionItems(versionItems);
        }
    }

    /**
     * 根据版本ID返回版本名称
     */
    private String getAttributeName(int attributeId) {
        // Linear scan over versionItems; the first item with a matching id wins.
        for (ModVersionDataItem versionItem : versionItems) {
            if (versionItem.attributeId == attributeId) {
                return versionItem.attributeName;
            }
        }
        // Reached when the id is not in versionItems, for example before checkAuth has loaded
        // them. setMapType then shows the prompt.
        return null;
    }

    /**
     * 发起裁剪请求
     */
    private void startCrop(Uri uri) {
        // The crop is fixed at 430x242 for both aspect and output. The result is written to
        // mctools/user/contribute_map_cover.jpg, not returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);

        // The directory is created first so that the crop activity can write its output file
        // there.
        File file = new File(Environment.getExternalStorageDirectory(), "mctools" + "/" + "user");

        if (!file.exists()) {
            file.mkdirs();
        }
        intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mctools"
                + "/" + "user" + "/" + "contribute_map_cover.jpg")));

        intent.putExtra("return-data", false);
        // When nested, the request goes through the parent fragment, so the result arrives there
        // with the plain request code.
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
     * Shows a theme submission without editing. Status picks the state drawable and the host that
     * is put before relative image URLs.
     */
    private void showThemeResource(ContributeThemeResource resources) {
        // The form is filled top to bottom, so it scrolls back to the top first.
        scrollView.scrollTo(0, 0);
        // 是否展示回馈信息布局
        feedbackLayout.setVisibility(View.VISIBLE);
        // 设置后台返回的回馈理由
        String feedback = resources.verifyOpinion;
        // A null or blank opinion falls back to the default state tip.
        if (feedback == null || feedback.trim().equals("")) {
            feedback = getResources().getString(R.string.contribute_auth_state_tips);
        }
        resourceOpinion.setText(feedback);
        // 设置稿件ID

        resourceId.setText(getResources().getString(R.string.contribute_id) + resources.id);
        // 设置为主题ID
        themeId = String.valueOf(resources.id);
        // The theme view never shows a queue position, unlike the plugin statuses 10 and 1.
        getView().findViewById(R.id.waiting_pos).setVisibility(View.GONE);
        getView().findViewById(R.id.last_line).setVisibility(View.GONE);
        // Statuses outside the switch keep this default drawable and leave the images and file
        // fields untouched.
        int mode = R.drawable.contribute_preview;
        switch (resources.verifyStatus) {
        case -1:
            mode = R.drawable.contribute_result_nopass;
            fillResourceImages(resources, "http://upload.example/temp");
            break;
        case 8:
            mode = R.drawable.contribute_result_pass;
            // Only the pass status uses the image host. Every other listed status uses the
            // temporary upload host.
            fillResourceImages(resources, "http://img.example");
            break;
        case 9:
            mode = R.drawable.contribute_result_lock;
            fillResourceImages(resources, "http://upload.example/temp");
            break;

        case 10:
            mode = R.drawable.contribute_review;
            fillResourceImages(resources, "http://upload.example/temp");
            break;
        case 1:
            fillResourceImages(resources, "http://upload.example/temp");
            break;
        default:
            break;
        }
        resourceState.setImageResource(mode);
        // The state icon is always hidden, even though a drawable was chosen above.
        resourceState.setVisibility(View.GONE);
        // 填充主题名称
        nameEdit.setText(resources.title);
        // 填充版本信息
        if (resources.versions != null && resources.versions.size() > 0) {
            // Only the first version of the submission is used. It sets versionId, the label and
            // the checked flag.
            versionId = resources.versions.get(0).attributeId;
            setMapType(resources.versions.get(0).attributeName);
            checkVersion(resources.versions.get(0).attributeId);
        }
        // 填充描述信息
        descEdit.setText(resources.description);
        // 更新图片数量显示
        updateImageCount();
    }

    /**
     * Read-only fill. URLs that start with "http" are kept as they are, and others get the host in
     * front, so "/a.png" becomes host + "/a.png". The cover goes in at index 0.
     */
    private void fillResourceImages(ContributeThemeResource resources, String host) {
        detailsTips.setText(R.string.contribute_theme_can_not_edit_tips);
        // Enabling the layout lets it receive clicks.
        detailsTipsLayout.setEnabled(true);
        detailsTipsLayout.setVisibility(View.VISIBLE);
        // 填充图片
        imagePaths.clear();

        // 添加普通图片
        List<DataImages> dataImageList = resources.resourcesImages;
        if (dataImageList != null) {
            for (DataImages dataImages : dataImageList) {
                String url = dataImages.getSmallImageUrl();
                if (url != null && url.startsWith("http")) {
                    imagePaths.add(dataImages.getSmallImageUrl());
                } else {
                    imagePaths.add(host + dataImages.getSmallImageUrl());
                }

            }
        }

        // 添加封面图片
        String coverImageUrl = resources.coverImage;
        // The cover URL is used as given, without the host in front.
        if (!StringUtil.isBlank(coverImageUrl)) {
            // Put first so the adapter marks it as the cover.
            imagePaths.add(0, coverImageUrl);
        }

        imageAdapter.notifyDataSetChanged();
        // 填充文件
        fileTips.setVisibility(View.GONE);
        String fileUrl = resources.address;
        if (fileUrl != null && !fileUrl.trim().equals("")) {
            // Shows only the last path segment, so ".../x/y.js" becomes "y.js".
            fileNameText.setText(fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
        }
        // It is shown even when the address is blank, in which case it keeps its earlier text.
        fileNameText.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showThemeResource, for a plugin submission. Only status -1 reopens the form for
     * editing; every other status is read-only.
     */
    private void showDataResource(final DataResource data) {
        scrollView.scrollTo(0, 0);
        // 是否展示回馈信息布局
        feedbackLayout.setVisibility(View.VISIBLE);
        // 设置后台返回的回馈理由
        String feedback = data.getVerifyOpinion();
        if (feedback == null || feedback.trim().equals("")) {
            feedback = getResources().getString(R.string.contribute_auth_state_tips);
        }
        resourceOpinion.setText(feedback);
        // 设置稿件ID

        resourceId.setText(getResources().getString(R.string.contribute_id) + data.getId());
        // 设置为主题ID
        themeId = String.valueOf(data.getId());
        int mode = R.drawable.contribute_preview;
        // Read before the switch because only the status 1 branch passes it to the callback.
        int count = data.submitCount;
        switch (data.getVerifyStatus()) {
        case -1:
            mode = R.drawable.contribute_result_nopass;
            // Only this branch calls with align true, which reopens the form for a new upload.
            // themeId keeps the server id, so the resubmit in publishFile refers to the same
            // submission.
            fillDataResource(data, true, "http://res.example/temp");
            break;
        case 8:
            mode = R.drawable.contribute_result_pass;
            // The pass status takes relative image URLs from the image host, not the temporary
            // host.
            fillDataResource(data, false, "http://img.example");
            break;
        case 9:
            mode = R.drawable.contribute_result_lock;
            fillDataResource(data, false, "http://res.example/temp");
            break;

        case 10:
            mode = R.drawable.contribute_review;
            fillDataResource(data, false, "http://res.example/temp");
            // Statuses 10 and 1 show the queue position built from waitingRank. detailsOnly hides
            // it together with the divider below.
            TextView waitingPos = (TextView) getView().findViewById(R.id.waiting_pos);
            waitingPos.setText(context.getResources().getString(
                    R.string.contribute_waiting_pos,
                    FileSizeUtil.roundUpBucket(waitingRank),
                    getResources().getString(R.string.label_plugin)));
            waitingPos.setVisibility(detailsOnly ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.last_line).setVisibility(detailsOnly ? View.GONE : View.VISIBLE);
            break;
        case 1:
            // Only status 1 reports the submit count to the host.
            if (callback != null) {
                callback.onSubmitCount(count);
            }
            fillDataResource(data, false, "http://res.example/temp");
            TextView previewWaitingPos = (TextView) getView().findViewById(R.id.waiting_pos);
            previewWaitingPos.setText(context.getResources().getString(
                    R.string.contribute_waiting_pos,
                    FileSizeUtil.roundUpBucket(waitingRank),
                    getResources().getString(R.string.label_plugin)));
            previewWaitingPos.setVisibility(detailsOnly ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.last_line).setVisibility(detailsOnly ? View.GONE : View.VISIBLE);
            break;
        default:
            break;
        }
        resourceState.setImageResource(mode);
        resourceState.setVisibility(View.GONE);
        // 填充主题名称
        nameEdit.setText(data.getTitle());
        // 填充版本信息
        if (data.versions != null && data.versions.size() > 0) {
            // Only the first version of the submission is applied.
            versionId = data.versions.get(0).attributeId;
            setMapType(data.versions.get(0).attributeName);
            checkVersion(data.versions.get(0).attributeId);
        }
        // 填充描述信息
        descEdit.setText(data.getDescription());
        // 更新图片数量显示
        updateImageCount();
    }

    /**
     * With align true the form is reset to an empty editable state: no images, no file,
     * placeholders only. With align false the server images and file are shown read-only.
     */
    private void fillDataResource(final DataResource data, boolean align, String host) {

        // 填充图片
        if (align) {
            // An editable form shows no "cannot edit" tip.
            detailsTipsLayout.setVisibility(View.GONE);
            imagePaths.clear();
            // 清除文件路径
            fileNameText.setVisibility(View.GONE);
            fileTips.setVisibility(View.VISIBLE);
            // Clearing the path forces the user to pick the file again before validateInput
            // passes.
            mapFilePath = null;
            // Leaves exactly five slots, with one picker slot followed by four inert ones.
            fillPlaceholders();

            imageAdapter.notifyDataSetChanged();

        } else {
            // The read-only branch works like fillResourceImages, but with the plugin tip text.
            detailsTips.setText(R.string.contribute_can_not_edit_tips);
            detailsTipsLayout.setEnabled(true);
            detailsTipsLayout.setVisibility(View.VISIBLE);
            imagePaths.clear();

            // 添加普通图片
            List<DataImages> dataImageList = data.getDataItems();
            if (dataImageList != null) {
                for (DataImages dataImages : dataImageList) {
                    String url = dataImages.getSmallImageUrl();
                    if (url != null && url.startsWith("http")) {
                        imagePaths.add(dataImages.getSmallImageUrl());
                    } else {
                        imagePaths.add(host + dataImages.getSmallImageUrl());
                    }

                }
            }

            // 添加封面图片
            String coverImageUrl = data.getCoverImage();
            if (!StringUtil.isBlank(coverImageUrl)) {
                imagePaths.add(0, coverImageUrl);
            }

            imageAdapter.notifyDataSetChanged();
            // 填充文件
            fileTips.setVisibility(View.GONE);
            String fileUrl = data.getAddress();
            if (fileUrl != null && !fileUrl.trim().equals("")) {
                fileNameText.setText(fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
            }
            fileNameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 校验插件文件，通过后上传图片
     */
    private void uploadMapFile(final String filePath) {
        // A null context means onDestroy has run, so the chain stops silently. canPublish is not
        // reset in that case.
        if (context == null) {
            return;
        }
        // Header, token and user id come from the application object. Each upload step repeats
        // this lookup.
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        String fileMd5 = "";
        // The hash comes from the full local path, while filePath is the name shown in
        // fileNameText.
        if (!StringUtil.isBlank(mapFilePath)) {
            MD5 md5 = new MD5();
            fileMd5 = md5.getMD5(new File(mapFilePath));
        }

        final ContributePublishFragment fragment = this;
        // Asks the server to check the file by its displayed name and content hash, using the
        // script type code. On success the chain moves on to the images.
        ApiClient.getApi().checkFile(header, token, userId, filePath, fileMd5, McResourceBaseTypeEnums.Script.getCode(), new ApiCallback2<JSONObject>() {

            @Override
            public void onError(int responseCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                // An error ends the chain and re-enables the publish button.
                ToastUtil.showToast(context, errorMsg);
                canPublish = true;
            }

            @Override
            public boolean isInactive() {
                return !fragment.isAdded();
            }

            @Override
            public void onSuccess(JSONObject o) {
                if (!fragment.isAdded()) {
                    return;
                }
                // The progress text appears before the uploads start, so uploadHandler has a
                // visible view to update.
                uploadProgress.setVisibility(View.VISIBLE);
                // The folder chosen here is passed unchanged through uploadImages,
                // uploadCoverImage and uploadFile.
                uploadImages("http://res.example");
                // 清除上传过的文件
                clearUploadState();
            }

        });

    }

    private void setVersionItems(List<ModVersionDataItem> versionItems) {
        this.versionItems.clear();
        this.versionItems.addAll(versionItems);
    }

    /**
     * 校验主题文件，通过后上传图片
     */
    private void validateTheme(final String filePath) {
        // The hash is empty when no file path is set.
        String fileMd5 = "";
        if (!StringUtil.isBlank(mapFilePath)) {
            MD5 md5 = new MD5();
            fileMd5 = md5.getMD5(new File(mapFilePath));
        }
        final ContributePublishFragment fragment = this;
        // Unlike uploadMapFile, this call sends no header, token or user id, and does not check
        // context first.
        ApiClient.getApi().validateThemeFile(filePath, fileMd5, McResourceBaseTypeEnums.Script.getCode(),
                new ApiCallback2<ContributeThemeValidateResult>() {

                    @Override
                    public void onError(int responseCode, String errorMsg) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        ToastUtil.showToast(context, errorMsg);
                        canPublish = true;
                    }

                    @Override
                    public boolean isInactive() {
                        return !fragment.isAdded();
                    }

                    @Override
                    public void onSuccess(ContributeThemeValidateResult result) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        if (result != null) {
                            // Kept for publishTheme, which encrypts it before the final submit.
                            selbezoToken = result.selbezoToken;
                        } else {
                            selbezoToken = null;
                        }
                        uploadProgress.setVisibility(View.VISIBLE);
                        // Theme uploads use the upload host as their folder, where plugins use the
                        // resource host.
                        uploadImages("http://upload.example");
                        // 清除上传过的文件
                        clearUploadState();
                    }

                });
    }

    /**
     * Marks only the matching item, so at most one stays checked.
     */
    private void checkVersion(int selectedVersionId) {
        for (ModVersionDataItem versionItem : versionItems) {
            // Every item is written, so a selection left from earlier is cleared in the same pass.
            versionItem.checked = versionItem.attributeId == selectedVersionId;
        }
    }

    /**
     * Sends slots 1 to 4 as screenshots, so imagePaths must hold at least five entries.
     * validateInput makes sure it does, since it requires five selected images.
     */
    private void uploadImages(final String folder) {
        // Stops the chain once onDestroy has cleared the context.
        if (context == null) {
            return;
        }
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        final ContributePublishFragment fragment = this;
        // Slot 0 is left out here because uploadCoverImage sends it on its own. uploadHandler
        // receives progress messages during the upload.
        ApiClient.getApi().uploadImages(folder, header, token, userId, "2", "2", imagePaths.get(1), imagePaths.get(2), imagePaths.get(3), imagePaths.get(4),
                uploadHandler, new ApiCallback2<ContributeUploadImagesResult>() {

                    @Override
                    public void onError(int responseCode, String errorMsg) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        // Hides the progress text so that a visible progress in onDestroy means
                        // only an upload still in flight.
                        uploadProgress.setVisibility(View.GONE);
                        ToastUtil.showToast(context, errorMsg);
                        canPublish = true;
                    }

                    @Override
                    public boolean isInactive() {
                        return !fragment.isAdded();
                    }

                    @Override
                    public void onSuccess(ContributeUploadImagesResult o) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        // Stored for the final submit.
                        imageItems = o.getDataItems();
                        // Uploads the cover when any real image is selected; otherwise it goes
                        // straight to the file.
                        if (getSelectedImages().size() > 0) {
                            uploadCoverImage(folder);
                        } else {
                            // 上传文件
                            uploadFile(folder);
                        }
                    }

                });

    }

    /**
     * Result: ["-1","-2","-2","-2","-2"], one picker slot followed by inert slots.
     */
    private void fillPlaceholders() {
        // Clearing first makes the result exactly five entries, whatever the list held before.
        imagePaths.clear();
        // 填充点位
        for (int i = 0; i < 5; i++) {
            imagePaths.add(i == 0 ? "-1" : "-2");
        }
    }

    private void previewImage(int pos) {

        // pos is the adapter position and is used as an index into this list of real images.
        ArrayList<String> urls = getSelectedImages();
        // pos must be within the real images; the placeholders are left out of urls.
        if (pos < 0 || pos >= urls.size()) {
            return;
        }
        Intent intent = new Intent(context, PreviewImageContributeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("allfilelist", urls);
        // pickNum is the number of real images. The preview returns with request code 4 and a
        // "pos" extra that onActivityResult moves to the cover slot.
        intent.putExtra("pickNum", urls.size());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pos", pos);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 4);
        } else {
            startActivityForResult(intent, 4);
        }

    }

    /**
     * Holds the image, the remove button and the cover flag of one slot. A null view leaves all
     * three null.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageButton removeButton;
        public ImageView coverFlag;
        public ImageView image;

        public ImageViewHolder(View view) {
            super(view);
            if (view != null) {
                image = (ImageView) view.findViewById(R.id.image);
                removeButton = (ImageButton) view.findViewById(R.id.btn_remove);
                coverFlag = (ImageView) view.findViewById(R.id.cover_image_flag);
            }

        }
    }

    /**
     * Shows one item per entry of imagePaths, in a horizontal list.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_contribute_recycleview, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, final int position) {
            // Every slot kind is read from the same list: "-2", "-1", an http URL or a local path.
            String path = imagePaths.get(position);
            ImageView coverFlag = holder.coverFlag;
            // Slot 0 gets the cover flag whatever it holds, including a placeholder.
            if (position == 0) {
                coverFlag.setVisibility(View.VISIBLE);
            } else {
                coverFlag.setVisibility(View.GONE);
            }
            if (path.equals("-2")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line_tmp);
                // Holders are recycled, so any click listener left from an earlier binding is
                // removed.
                holder.image.setOnClickListener(null);
            } else if (path.equals("-1")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line);
                // The picker slot opens ImgFileListActivity with the current selection.
                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        chooseImages();
                    }
                });
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Remote images return here, before the remove button is changed.
                if (path.startsWith("http")) {
                    // Remote images come from a loaded submission and are shown without a preview
                    // click.
                    ImageLoader.loadImage(getActivity(), path, holder.image);
                    return;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 只解码尺寸，不加载位图
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only the size fields of options are filled, and
                    // no pixels are decoded.
                    BitmapFactory.decodeFile(path, options);
                    // 然后从Options里面就可以取到高和宽
                    int srcWidth = options.outWidth;
                    int srcHeight = options.outHeight;
                    // Unreadable files give 0 bounds and are not loaded. The width keeps the
                    // aspect ratio: 800x600 with a 300px target height gives 400px.
                    if (srcWidth > 0 && srcHeight > 0) {
                        // The target height is 100 dip, converted to pixels for this screen.
                        int desiredHeight = DisplayUtil.dipToPx(context, 100);
                        int desiredWidth = (int) (desiredHeight * ((float) srcWidth / srcHeight));
                        ImageLoader.loadImageFile(getActivity(), new File(path), holder.image, desiredWidth, desiredHeight, true, null);
                        // Only a readable file gets the preview click, and it opens at the bound
                        // position.
                        holder.image.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                previewImage(position);

                            }
                        });

                    }
                }
                // Every local path gets a remove button, even one whose bounds could not be read.
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes by the position bound at the time. The list is then padded back
                        // to five slots and the count is refreshed.
                        imagePaths.remove(position);
                        padImagePaths();
                        imageAdapter.notifyDataSetChanged();
                        updateImageCount();
                    }
                });
                // Returning here skips the line below, which hides the button for placeholder
                // slots.
                return;
            }
            // Placeholder slots hide the remove button that a recycled holder may still show.
            holder.removeButton.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return imagePaths == null ? 0 : imagePaths.size();
        }

    }

    /**
     * 上传封面图
     */
    private void uploadCoverImage(final String folder) {
        // Stops the chain once onDestroy has cleared the context.
        if (context == null) {
            return;
        }
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        final ContributePublishFragment fragment = this;

        ApiCallback2<ContributeUploadImagesResult> listener = new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onError(int responseCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                // Hides the progress text and re-enables publishing, as the other steps do on
                // error.
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.showToast(context, errorMsg);
                canPublish = true;
            }

            @Override
            public boolean isInactive() {
                return !fragment.isAdded();
            }

            @Override
            public void onSuccess(ContributeUploadImagesResult o) {
                if (!fragment.isAdded()) {
                    return;
                }
                // The first returned item is the cover. publishFile and publishTheme read its big
                // image URL.
                coverItem = o.getDataItems().get(0);
                // 上传文件
                uploadFile(folder);
            }

        };
        // Slot 0 is uploaded alone, to its own temporary upload path, with its own progress
        // messages.
        ApiClient.getApi().uploadImage(folder, header, token, userId, "700", "2", imagePaths.get(0), uploadHandler, "/pub/app/uploadImagesTemporary", listener);
    }

    /**
     * Loads the version list from the server only when none is known yet. On error it shows the
     * retry layout with the server message.
     */
    private void checkAuth() {
        // Both callbacks call hideLoading.
        showLoading();
        // The context is not checked here, so this runs only after onActivityCreated has set it.
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        String versionCode = "";
        // The version code stays empty if the package lookup fails.
        try {
            // Application version code, sent with the auth check.
            versionCode = ""
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        final ContributePublishFragment fragment = this;
        // Asks for the script type with this app version. The result carries the version list in
        // attrBb.
        ApiClient.getApi().checkContributeAuth(header, token, userId, McResourceBaseTypeEnums.Script.getCode(), versionCode, new ApiCallback2<ContributeCheckAuthResult>() {
            @Override
            public void onError(int responseCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showToast(context, errorMsg);
                // The retry button calls checkAuth again while no versions are known.
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(errorMsg);
                }
            }

            @Override
            public boolean isInactive() {
                return !fragment.isAdded();
            }

            @Override
            public void onSuccess(ContributeCheckAuthResult result) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                // Versions that are already known, such as those from the theme constructor, are
                // not replaced.
                if (result.attrBb != null && versionItems.size() == 0) {
                    setVersionItems(result.attrBb);
                    // Applies a versionId restored from the draft to the list that just arrived.
                    refreshVersionSelection();
                }
            }
        });
    }

    /**
     * 上传文件，然后执行发布
     */
    private void uploadFile(final String folder) {
        if (context == null) {
            return;
        }
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        // Chooses the server storage path: one for plugins, another for theme entries.
        String type = theme == null ? "mc/contribute/plugin" : "mc/collect/plugin";
        final ContributePublishFragment fragment = this;

        ApiCallback2<ContributeUploadFileResult> listener = new ApiCallback2<ContributeUploadFileResult>() {

            @Override
            public void onError(int responseCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.showToast(context, errorMsg);
                canPublish = true;
            }

            @Override
            public boolean isInactive() {
                return !fragment.isAdded();
            }

            @Override
            public void onSuccess(ContributeUploadFileResult o) {
                if (!fragment.isAdded()) {
                    return;
                }
                // The first returned item gives the size and URL sent with the submit.
                fileItem = o.getDataItems().get(0);
                // 执行发布动作
                if (theme != null) {
                    publishTheme();
                } else {
                    publishFile();
                }
            }

        };
        // Uploads the file at the full local path, not the displayed name sent by the first step.
        ApiClient.getApi().uploadFile(folder, header, token, userId, type, mapFilePath, uploadHandler, listener);
    }

    /**
     * The result comes back through this fragment's own onSuccess and onError.
     */
    private void loadResource() {
        Map<String, String> header = ((MyApplication) context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        // This fragment is the callback, so the result reaches onSuccess, which calls
        // showDataResource, or onError.
        ApiClient.getApi().getContributeDetails(header, token, userId, themeId, this);
    }

    /**
     * null shows the prompt in the light color; a name is shown in the dark color.
     */
    private void setMapType(String sMapType) {
        if (sMapType == null) {
            mapTypeText.setText(getResources().getString(R.string.contribute_choose_mode_type));
            // The prompt color matches the neutral color of the counters.
            mapTypeText.setTextColor(Color.parseColor("#ddc4a2"));
            return;
        }
        mapTypeText.setText(sMapType);
        mapTypeText.setTextColor(Color.parseColor("#724719"));
    }

    /**
     * Read-only path used when detailsOnly is set. Errors go to onError, as the details' do.
     */
    private void loadThemeDetails() {
        final ContributePublishFragment fragment = this;
        ApiClient.getApi().getThemeDetails(themeId, new ApiCallback2<ContributeThemeDetailsResult>() {

            @Override
            public void onError(int responseCode, String errorMsg) {
                // Delegates to the fragment's onError, which checks isAdded itself.
                fragment.onError(responseCode, errorMsg);
            }

            @Override
            public boolean isInactive() {
                return !fragment.isAdded();
            }

            @Override
            public void onSuccess(ContributeThemeDetailsResult result) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                if (result != null) {
                    // A null result only hides the loading view.
                    showThemeResource(result.resources);
                }
            }
        });
    }

    /**
     * Runs from onActivityCreated, after the view exists and after context is set, because
     * restoreDraft needs both.
     */
    private void initViews() {
        // 封面图标数量
        coverImageNum = (TextView) getView().findViewById(R.id.cover_image_num);
        // 地图描述数量
        descCountText = (TextView) getView().findViewById(R.id.length_tips);
        nameCountText = (TextView) getView().findViewById(R.id.name_length_tips);

        picRecycler = (RecyclerView) getView().findViewById(R.id.selected_pic);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picRecycler.setLayoutManager(linearLayoutManager);
        imageAdapter = new ImageAdapter();
        picRecycler.setAdapter(imageAdapter);

        // 详细发布提示
        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTips = (TextView) getView().findViewById(R.id.details_tips);

        // 版权
        copyrightIcon = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightIcon.setOnClickListener(this);

        // 发布按钮
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);

        // 地图名称
        nameEdit = (EditText) getView().findViewById(R.id.edit_mode_name);

        // 地图描述
        descEdit = (EditText) getView().findViewById(R.id.edit_map_desc);

        // 地图版本 展示
        mapTypeText = (TextView) getView().findViewById(R.id.map_type_tv);

        uploadProgress = (TextView) getView().findViewById(R.id.upload_progress);

        mapTypeText.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);

        nameEdit.addTextChangedListener(nameWatcher);
        descEdit.addTextChangedListener(descWatcher);
        nameEdit.setOnFocusChangeListener(focusListener);
        descEdit.setOnFocusChangeListener(focusListener);

        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);

        // 回馈信息
        resourceId = (TextView) getView().findViewById(R.id.resource_id);
        // 回馈原因
        resourceOpinion = (TextView) getView().findViewById(R.id.resource_opinion);
        // 回馈状态
        resourceState = (ImageView) getView().findViewById(R.id.resource_state);
        // 回馈信息布局，默认隐藏
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        feedbackLayout.setVisibility(View.GONE);

        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        fileNameText = (TextView) getView().findViewById(R.id.c_file_name);
        fileTips = (TextView) getView().findViewById(R.id.c_file_tips);
        // 非编辑模式下，读取草稿缓存
        if (!editMode) {
            restoreDraft();
        }
        // Does nothing while versionItems is empty. With versions from the theme constructor, it
        // applies the versionId restored above.
        refreshVersionSelection();
    }

    /**
     * Fills the form from the saved draft. Image entries whose files no longer exist are dropped,
     * then the list is padded back to five slots. It always returns true.
     */
    private boolean restoreDraft() {
        // 读取发布草稿
        ContributeDraft draft = ContributeUtil.loadDraft(context);
        // 恢复之前保存的值
        versionId = draft.getTypeId();
        // 恢复名称
        nameEdit.setText(draft.getName());
        // 恢复地图版本
        if (versionId == -1) {
            setMapType(null);
        } else {
            setMapType(getAttributeName(versionId));
            checkVersion(versionId);
        }

        // 恢复地图描述
        descEdit.setText(draft.getDescription());

        // 恢复插件文件路径
        mapFilePath = draft.getFilePath();
        // A null path also passes here; showFileName returns early on null.
        if (!"".equals(mapFilePath)) {
            showFileName();
        }

        // 恢复图片路径
        imagePaths.clear();
        String paths = draft.getImages();
        // An empty string means the draft holds no images, so the form starts with the five
        // placeholders.
        if (paths.equals("")) {
            fillPlaceholders();
        } else {
            // saveDraft writes a trailing ";". split drops the empty last piece, so "a.jpg;-1;"
            // gives ["a.jpg","-1"].
            String[] imageArray = paths.split(";");
            for (String image : imageArray) {
                // Placeholders are kept as they are, so their saved positions survive.
                if (image.equals("-1") || image.equals("-2")) {
                    imagePaths.add(image);
                    continue;
                }
                try {
                    File imageFile = new File(image);
                    // Files deleted since the draft was saved are dropped. Example:
                    // "a.jpg;-1;-2;-2;-2;" with a.jpg gone gives ["-1","-2","-2","-2"], and
                    // padImagePaths then adds one "-2".
                    if (imageFile.exists()) {
                        imagePaths.add(image);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            padImagePaths();
        }

        updateImageCount();
        // initViews ignores the return value.
        return true;
    }

    /**
     * Called after a plugin or theme is published successfully. It also clears the saved draft, so
     * the next visit starts empty.
     */
    private void resetForm() {
        scrollView.scrollTo(0, 0);
        nameEdit.setText("");

        descEdit.setText("");

        fileNameText.setVisibility(View.GONE);
        fileTips.setVisibility(View.VISIBLE);
        mapFilePath = null;
        // The stored draft is removed. onDestroy later saves the now-empty form when not in edit
        // mode.
        ContributeUtil.clearDraft(context);
        // With themeId null, the next publishFile submits a new entry instead of resubmitting.
        themeId = null;
        fillPlaceholders();
        imageAdapter.notifyDataSetChanged();
        versionId = -1;
        setMapType(null);
        updateImageCount();
    }

    /**
     * Reuses the single dialog created in onActivityCreated. A choice clears every checked flag
     * before it marks the picked one.
     */
    private void showMapTypeDialog() {
        // A new list view is inflated on each call and placed into the one shared dialog.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.contribute_map_type_list, null);

        ListView listView = (ListView) dialogView.findViewById(R.id.listview);

        // The adapter reads the shared versionItems, so their checked flags show which version is
        // selected.
        MapTypeAdapter adapter = new MapTypeAdapter(context, versionItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (ModVersionDataItem versionItem : versionItems) {
                    versionItem.checked = false;
                }
                versionItems.get(position).checked = true;
                dialog.dismiss();
                // The choice takes effect right away. The draft saved in onDestroy keeps this
                // versionId.
                versionId = versionItems.get(position).attributeId;
                setMapType(versionItems.get(position).attributeName);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // The dialog content is full width and 450 dp tall.
        dialog.setContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, 450.0F)));

        dialog.show();
    }

    private void chooseMapFile() {
        // Records a statistics event before opening the chooser.
        StatisticsUtil.onEvent(context, "publish_map_from_my_resource", (String) null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("type", 6);
        // The current path, possibly null, goes to the chooser in the "path" extra.
        intent.putExtra("path", mapFilePath);
        if (getParentFragment() != null) {
            // The result returns with request code 3 and sets mapFilePath in onActivityResult.
            getParentFragment().startActivityForResult(intent, 3);

        } else {
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 刷新版本信息
     */
    private void refreshVersionSelection() {
        // 填充地图版本和名称信息
        if (versionItems == null || versionItems.size() <= 0) {
            return;
        }
        // 恢复地图版本
        if (versionId == -1) {
            setMapType(null);
        } else {
            setMapType(getAttributeName(versionId));
            checkVersion(versionId);
        }

    }

    /**
     * 显示文件名称
     */
    private void showFileName() {
        // Runs after both the draft restore and the file chooser.
        if (mapFilePath == null || mapFilePath.equals("")) {
            return;
        }
        // Paths with other endings change nothing here. The path stays set and the displayed name
        // keeps its earlier text.
        if (mapFilePath != null && (mapFilePath.endsWith(".modpkg") || mapFilePath.endsWith(".js"))) {
            String fileName = mapFilePath.substring(mapFilePath.lastIndexOf("/") + 1);
            // StringUtil.fullMatch decides whether the name is accepted. On refusal the path is
            // emptied, so validateInput blocks publishing.
            if (StringUtil.fullMatch(fileName)) {
                fileTips.setVisibility(View.GONE);
                fileNameText.setText(fileName);
                fileNameText.setVisibility(View.VISIBLE);
            } else {
                ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_filename_contains_other));
                mapFilePath = "";
            }
        }
    }

    private boolean validateInput() {
        // The checks run in order, and only the first failure shows its toast.
        if (mapFilePath == null || "".equals(mapFilePath)) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_mode_resource_toast));
            return false;
        }
        File file = new File(mapFilePath);
        // The limit is 50 * 1024 * 1024 = 52,428,800 bytes. A missing file gets the same toast as
        // an oversized one.
        if (!file.exists() || file.length() > 50 * 1024 * 1024) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_file_large_toast));
            return false;
        }

        // 验证请求条件
        if (versionId == -1) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_mode_toast));
            return false;
        }
        // The name needs at least 2 characters and the description at least 20.
        if (nameEdit.getText().toString().length() < 2) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_char_less_toast));
            return false;
        } else if (descEdit.getText().toString().length() < 20) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_mode_desc_less_toast));
            return false;
        } else if (!copyrightChecked) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_check_auth_toast));
            return false;
        }

        // Requiring five real images means every slot holds a real image. uploadImages reads slots
        // 1 to 4 and uploadCoverImage reads slot 0.
        if (getSelectedImages().size() < 5) {
            ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_image_toast));
            return false;
        }
        return true;
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // 本地保存，发布草稿
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft draft = new ContributeDraft();
            draft.setName(nameEdit.getText().toString());
            draft.setTypeId(versionId);
            draft.setDescription(descEdit.getText().toString());
            // An empty list leaves the draft's images unset.
            if (imagePaths.size() > 0) {
                StringBuilder imagesPath = new StringBuilder();
                for (String image : imagePaths) {
                    // Placeholders are saved too, for example "a.jpg;-1;-2;-2;-2;".
                    imagesPath.append(image + ";");
                }
                draft.setImages(imagesPath.toString());
            }
            // The path may be null or "".
            draft.setFilePath(mapFilePath);
            ContributeUtil.saveDraft(context, draft);
        }
    }

    /**
     * 清空上传状态
     */
    private void clearUploadState() {
        // The upload steps run after this fill the three fields again.
        imageItems = null;
        coverItem = null;
        fileItem = null;
    }

    /**
     * 最终发布插件
     */
    private void publishFile() {
        // Stops once onDestroy has cleared the context.
        if (this.context == null) {
            return;
        }
        Map<String, String> header = ((MyApplication) this.context.getApplicationContext()).getHeaders();

        String token = ((MyApplication) this.context.getApplicationContext()).getToken();
        long userId = ((MyApplication) this.context.getApplicationContext()).getLoginUserId();

        // coverObjectId stays empty and is passed in several argument positions.
        String coverObjectId = "";
        String coverKey = "";
        // With no cover item the cover key stays empty.
        if (coverItem != null) {
            coverKey = coverItem.getBigImageUrl();
        }
        String versionCode = "";
        try {
            versionCode = ""
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        String mcVersion = McInstallInfoUtil.getMCVersion(context);
        String description = descEdit.getText().toString();
        // Only the description goes through ContributeUtil.filterText. The name is sent as typed.
        description = ContributeUtil.filterText(description);
        String fileMd5 = "";
        if (!StringUtil.isBlank(mapFilePath)) {
            MD5 md5 = new MD5();
            fileMd5 = md5.getMD5(new File(mapFilePath));
        }
        final ContributePublishFragment fragment = this;
        // themeId is null for a new entry and holds the server id when a loaded submission is
        // resubmitted.
        ApiClient.getApi().submitContribute(coverObjectId, header, token, userId, mcVersion == null ? "" : mcVersion, versionCode, fileMd5, themeId,
                coverObjectId, String.valueOf(McResourceBaseTypeEnums.Script.getCode()),
                String.valueOf(versionId), coverObjectId, nameEdit.getText().toString(), description, coverKey,
                fileItem.getObjectSize() + "", fileItem.getUrl(), imageItems, new ApiCallback2<ContributeSubmitResult>() {

                    @Override
                    public void onError(int responseCode, String errorMsg) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        ToastUtil.showToast(context, errorMsg);
                        canPublish = true;
                    }

                    @Override
                    public boolean isInactive() {
                        return !fragment.isAdded();
                    }

                    @Override
                    public void onSuccess(ContributeSubmitResult result) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        // Final success re-enables publishing, which ends the chain.
                        canPublish = true;
                        ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_mode_success));
                        // In edit mode the host activity is closed; otherwise the form is reset
                        // for a new entry.
                        if (editMode) {
                            ((ActivityDetailsActivity) context).finish();
                        } else {
                            resetForm();
                            // Runs after the form has been cleared.
                            ContributeUtil.onPublished(context);
                        }
                    }

                });
    }

    /**
     * Final theme submit. The token from validateTheme is encrypted with the cached value before
     * it is sent, and the host activity is told RESULT_OK on success.
     */
    private void publishTheme() {
        // Unlike publishFile, this method does not check context first.
        String coverObjectId = "";
        String coverKey = "";
        if (coverItem != null) {
            coverKey = coverItem.getBigImageUrl();
        }
        String versionCode = "";
        try {
            versionCode = ""
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        String mcVersion = McInstallInfoUtil.getMCVersion(context);
        String description = descEdit.getText().toString();
        description = ContributeUtil.filterText(description);
        String fileMd5 = "";
        if (!StringUtil.isBlank(mapFilePath)) {
            MD5 md5 = new MD5();
            fileMd5 = md5.getMD5(new File(mapFilePath));
        }
        String encryptedToken = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());
        final ContributePublishFragment fragment = this;
        // theme.id identifies the theme the entry is submitted to.
        ApiClient.getApi().submitThemeContribute(-1L, -1, coverObjectId, encryptedToken, mcVersion == null ? "" : mcVersion, versionCode, fileMd5, theme.id,
                coverObjectId, String.valueOf(McResourceBaseTypeEnums.Script.getCode()),
                String.valueOf(versionId), coverObjectId, nameEdit.getText().toString(), description, coverKey,
                fileItem.getObjectSize() + "", fileItem.getUrl(), imageItems, new ApiCallback2<ContributeSubmitResult>() {

                    @Override
                    public void onError(int responseCode, String errorMsg) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        ToastUtil.showToast(context, errorMsg);
                        canPublish = true;
                    }

                    @Override
                    public boolean isInactive() {
                        return !fragment.isAdded();
                    }

                    @Override
                    public void onSuccess(ContributeSubmitResult result) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        canPublish = true;
                        ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_mode_success));
                        // The host activity is told RESULT_OK before it finishes or the form is
                        // reset.
                        getActivity().setResult(Activity.RESULT_OK);
                        if (editMode) {
                            ((ActivityDetailsActivity) context).finish();
                        } else {
                            resetForm();
                            // The theme name goes to ContributeUtil after a theme entry is
                            // published.
                            ContributeUtil.onThemePublished(context, theme.themeName);
                        }
                    }

                });
    }

    private void chooseImages() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        Bundle bundle = new Bundle();
        ArrayList<String> selectedImages = getSelectedImages();
        bundle.putStringArrayList("filelist", selectedImages);
        intent.putExtra("filelist", bundle);
        // The picker may return up to five images; the current real selection is passed in as
        // preselected.
        intent.putExtra("pickNum", 5);
        if (getParentFragment() != null) {
            // The result returns with request code 0 and replaces imagePaths in onActivityResult.
            getParentFragment().startActivityForResult(intent, 0);

        } else {
            startActivityForResult(intent, 0);
        }

    }

    /**
     * Real images only, in slot order; both placeholder kinds are skipped.
     */
    private ArrayList<String> getSelectedImages() {
        // A new list is built each time, so callers may change it freely.
        ArrayList<String> selectedImages = new ArrayList<String>();
        for (String imgPath : imagePaths) {
            if (imgPath.equals("-2") || imgPath.equals("-1")) {
                continue;
            }
            selectedImages.add(imgPath);
        }
        return selectedImages;
    }

    /**
     * Upload progress: what == 4 carries "count,percent" in obj, so "2,45" shows the running text
     * for 2 followed by "45%". Other messages are ignored.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            // Only messages with what == 4 change the text. Other values are split and then
            // ignored.
            int flag = msg.what;
            String msgStr = (String) msg.obj;
            String[] items = msgStr.split(",");
            if (flag == 4) {
                // items[0] is the count and items[1] is the percent.
                String count = items[0];
                String progress = items[1];
                uploadProgress.setText(getResources().getString(R.string.contribute_upload_running, count) + progress + "%");
            }

        };
    };

    /**
     * 填充点位
     */
    private void padImagePaths() {
        // Adds one "-1" if none is present, then "-2" until there are five slots. Example:
        // ["a.jpg"] becomes ["a.jpg","-1","-2","-2","-2"]. Lists of five or more are left
        // unchanged.
        while (imagePaths.size() < 5) {
            imagePaths.add(imagePaths.contains("-1") ? "-2" : "-1");
        }
    }

    /**
     * 刷新选择的图片
     */
    private void refreshImages() {
        // 删除不存在的图片
        for (int i = imagePaths.size() - 1; i >= 0; i--) {
            String path = imagePaths.get(i);
            // Placeholders and remote URLs are never checked on disk.
            if (path.equals("-1") || path.equals("-2") || path.startsWith("http")) {
                continue;
            }

            try {
                File img = new File(path);
                if (img.exists()) {
                    continue;
                }
                imagePaths.remove(path);
            } catch (Exception e) {
                continue;
            }
        }

        // 填充占位图
        padImagePaths();
        // Always redraws, even when nothing was removed.
        imageAdapter.notifyDataSetChanged();

    }

    /**
     * Handles errors from loadResource and, through delegation, from loadThemeDetails. It shows
     * the server message and the retry layout.
     */
    @Override
    public void onError(int responseCode, String errorMsg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        ToastUtil.showToast(context, errorMsg);
        // The retry button reloads through the listener set in onActivityCreated.
        connectLayout.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        if (connectDesc != null) {
            connectDesc.setText(errorMsg);
        }
    }

    @Override
    public boolean isInactive() {
        return !isAdded();
    }

    /**
     * Receives the result of getContributeDetails, started by loadResource.
     */
    @Override
    public void onSuccess(ContributeDetailsResult result) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (result != null) {
            showDataResource(result.getResources());
        }
    }

    /**
     * Called when the page becomes visible again. It takes the version and name from the draft;
     * the description and images are left as they are.
     */
    public void resetVersionSelection() {
        // Clears every flag first, so a draft with no version leaves nothing checked.
        for (ModVersionDataItem versionItem : versionItems) {
            versionItem.checked = false;
        }
        ContributeDraft draft = ContributeUtil.loadDraft(context);
        // With no draft, the flags stay cleared but the label and name are left unchanged.
        if (draft == null) {
            return;
        }
        // 恢复之前保存的值
        versionId = draft.getTypeId();
        // 恢复名称
        nameEdit.setText(draft.getName());
        // 恢复地图版本
        if (versionId == -1) {
            setMapType(null);
        } else {
            setMapType(getAttributeName(versionId));
            checkVersion(versionId);
        }
    }

    /**
     * Called after any change to imagePaths that the user can see.
     */
    public void updateImageCount() {
        // Counts real images only, for example "(3/5)".
        coverImageNum.setText(getString(R.string.contribute_map_screenshot, "(" + getSelectedImages().size() + "/5)"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every method that needs the context relies on it being set here; onDestroy sets it back
        // to null.
        context = getActivity();
        // initViews needs context for restoreDraft, so context is set first.
        initViews();
        // The one dialog that showMapTypeDialog fills on each call.
        dialog = new Dialog(context, R.style.loading_dialog);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An offline retry only shows the network toast and leaves the retry layout
                // visible.
                if (!NetToolUtil.isNetworkAvailable(context)) {
                    showConnectNetToast();
                } else {
                    connectLayout.setVisibility(View.GONE);
                    // Retry does the same loading as below, but asks checkAuth only when no
                    // versions are known yet.
                    if (editMode) {
                        showLoading();
                        if (detailsOnly) {
                            loadThemeDetails();
                        } else {
                            loadResource();
                            if (versionItems.size() == 0) {
                                checkAuth();
                            }
                        }
                    } else if (versionItems.size() == 0) {
                        checkAuth();
                    }
                }
            }
        });
        // Edit mode loads from the server when online. detailsOnly loads theme details; otherwise
        // it loads the version list and then the plugin details.
        if (editMode) {
            if (NetToolUtil.isNetworkAvailable(context)) {
                showLoading();
                if (detailsOnly) {
                    loadThemeDetails();
                } else {
                    checkAuth();
                    loadResource();
                }
            } else {
                // Offline at start, the retry layout shows the no-network text.
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
                }
            }
        } else if (versionItems.size() == 0) {
            // A new form asks for versions only when the theme constructor has not supplied any.
            checkAuth();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive after the fragment has been detached, so they are ignored then.
        if (!isAdded()) {
            return;
        }
        // Cases that end with break fall through to the redraw below; cases that return skip it.
        switch (requestCode) {

        case 4:
            if (data == null) {
                return;
            }
            // A missing extra gives -1, which the range check rejects. Example: pos 2 on
            // ["a","b","c","d","e"] gives ["c","a","b","d","e"].
            int choosepos = data.getIntExtra("pos", -1);
            // Moves the chosen image to index 0, where the adapter shows it as the cover.
            if (choosepos < imagePaths.size() && choosepos >= 0) {
                String path = imagePaths.remove(choosepos);
                imagePaths.add(0, path);
                break;
            }
            return;
        case 3:
            if (data != null) {
                // The chooser returns the full path in the "path" extra.
                mapFilePath = data.getStringExtra("path");
                showFileName();
                // 路径中含有文件名时自动填写名称
                if (mapFilePath.contains("/") && mapFilePath.contains(".")
                        && mapFilePath.lastIndexOf(".") > mapFilePath.lastIndexOf("/")) {
                    nameEdit.setText(mapFilePath.substring(mapFilePath.lastIndexOf("/") + 1, mapFilePath.lastIndexOf(".")));
                }

            }

            return;
        case 0:
            if (data == null) {
                return;
            }
            // The picker returns its selection in a bundle under the same "filelist" key that
            // chooseImages used.
            Bundle bundle = data.getBundleExtra("filelist");
            imagePaths.clear();
            // The picker's list replaces all slots and is then padded back to five.
            imagePaths.addAll(bundle.getStringArrayList("filelist"));
            padImagePaths();
            break;
        case 1:
            if (data != null) {
                // The picked image goes straight to the crop activity, which returns with request
                // code 2.
                startCrop(data.getData());

            }
            return;
        case 2:
            // 0 is Activity.RESULT_CANCELED.
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            File coverFile = new File(Environment.getExternalStorageDirectory(), "mctools" + "/" + "user"
                    + "/" + "contribute_map_cover.jpg");
            // The crop writes to a fixed file, so a missing file means the crop failed.
            if (!coverFile.exists()) {
                ToastUtil.show(context.getApplicationContext(), "图片裁剪失败");
                return;
            }
            // The decoded bitmap is not kept.
            BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            return;
        default:
            return;
        }
        // Runs only after cases 4 and 0, which change imagePaths.
        imageAdapter.notifyDataSetChanged();
        updateImageCount();
    }

    @Override
    public void onClick(View v) {
        // Each case returns, so a click handles exactly one control.
        switch (v.getId()) {
        // 选择插件文件
        case R.id.c_file_add:
            chooseMapFile();
            return;
        // 选择插件类型
        case R.id.map_type_tv:
        case R.id.map_type_click_iv:
            showMapTypeDialog();
            return;
        // 版权
        case R.id.copyright_iv:
            // Flips the flag and swaps the icon to match.
            if (copyrightChecked) {
                copyrightChecked = false;
                copyrightIcon.setImageResource(R.drawable.check_off);
            } else {
                copyrightChecked = true;
                copyrightIcon.setImageResource(R.drawable.check_on);
            }
            return;
        case R.id.click_look:
            Intent intent = new Intent(context, WebNormalActivity.class);
            // Opens the help article, whose full URL ContributeUtil builds.
            intent.putExtra("contribute_url", ContributeUtil.getFullUrl("/box/article/app/72949.html"));
            startActivity(intent);
            return;
        // 发布按钮
        case R.id.publish_bt:
            // 校验通过
            if (validateInput()) {
                // Flag cleared after the first step starts; every step ending with an error or
                // with final success sets it again.
                if (canPublish) {
                    // The displayed file name is sent, not the full path.
                    String filePath = fileNameText.getText().toString();
                    if (theme != null) {
                        validateTheme(filePath);
                    } else {
                        uploadMapFile(filePath);
                    }
                    // Cleared right after the first request has started.
                    canPublish = false;
                } else {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_waiting_server));
                }
            }
            return;
        default:
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent.
        return inflater.inflate(R.layout.mycontribute_publish_mode_fragment_include, null);
    }

    /**
     * Also fires when setText restores the draft or a submission, so the counter stays current.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text for afterTextChanged.
            lastText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Turns red exactly at 20 characters, the name limit.
            if (lastText.toString().length() == 20) {
                nameCountText.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                nameCountText.setTextColor(Color.parseColor("#ddc4a2"));
            }
            // Shows the current length against the limit of 20.
            nameCountText.setText(nameEdit.getText().toString().length() + "/" + "20");

        }
    };
    /**
     * Works like nameWatcher, with a limit of 300.
     */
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
            // Turns red exactly at 300 characters, the description limit.
            if (lastText.toString().length() == 300) {
                descCountText.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                descCountText.setTextColor(Color.parseColor("#ddc4a2"));
            }
            // Shows the current length against the limit of 300.
            descCountText.setText(descEdit.getText().toString().length() + "/" + "300");

        }
    };

    @Override
    public void onDestroy() {
        // The draft is saved on every non-edit exit, including half-filled forms.
        if (!editMode) {
            saveDraft();
        }
        // A visible progress text means a chain started but had not finished or failed.
        if (uploadProgress.getVisibility() == View.VISIBLE) {
            ToastUtil.showToast(context, "上传中断，请重新投稿");
        }
        // The upload steps check for null and stop, so callbacks that arrive late do nothing.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saved here so onResume can restore the position.
        scrollY = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restores the offset saved in onPause.
        scrollView.scrollTo(0, scrollY);
        // Drops images deleted while away and pads the list back to five slots.
        refreshImages();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the change to visible matters; hiding does nothing.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
            } else {
                // 不是第一次执行
                resetVersionSelection();
            }
        }
    }

}
