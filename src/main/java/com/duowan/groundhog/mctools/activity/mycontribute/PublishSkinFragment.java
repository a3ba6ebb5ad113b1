/*
 * Builds and sends one skin contribution: the user picks a skin PNG, an optional cover, a type, a
 * title and a description, and the form is then uploaded and submitted to the server. A new
 * contribution is restored from and saved to a draft through ContributeUtil; in edit mode the form
 * is filled from the server by fetchDetails or fetchThemeDetails and the two bind methods.
 * Publishing is a chain of callbacks: a direct post or a theme validate call, then an optional
 * cover upload, then the file upload, then a final submit. publishEnabled blocks a second start
 * while a chain runs, and uploadHandler feeds progress into uploadProgressView. Picker results
 * come back through onActivityResult under request codes 1 to 4, which must match the codes the
 * pickers start with. activityContext is set in onActivityCreated and cleared in onDestroy, and
 * the async callbacks return early once the fragment is no longer added.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinImageLoader;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeFileItem;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeResource;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.DataResource;
import com.selbezo.model.entity.MapTypeDataItem;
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
 * 皮肤发布
 */
public class PublishSkinFragment extends BaseLoadingFragment implements OnClickListener, ApiCallback2<ContributeDetailsResult> {

    /**
     * The views in these fields are looked up in initViews and onActivityCreated, so they stay
     * null until onActivityCreated has run. Any method that touches them must not run before that.
     */
    private TextView resourceIdView;
    private TextView resourceOpinionView;
    private ImageView resourceStateView;
    private View feedbackLayout;
    private EditText titleEdit;
    private EditText descEdit;
    private TextView coverCountView;
    private TextView titleLengthView;
    private TextView descLengthView;
    private ImageView coverImageView;
    private ImageView coverDeleteView;
    private ScrollView scrollView;
    private boolean copyrightChecked = true;
    private ImageView copyrightView;
    /**
     * This is one list object for the fragment's whole life, assigned only here. setMapTypes
     * refills it in place, so MapTypeAdapter2, checkMapType and findMapTypeName all see the same
     * items. It is filled from the theme constructor or from the checkAuth result.
     */
    private ArrayList<MapTypeDataItem> mapTypes = new ArrayList<MapTypeDataItem>();
    /**
     * -1 means no type is chosen. validateInput refuses to publish on -1, and restoreDraft,
     * reloadMapType and refreshMapType show the placeholder label for it.
     */
    private int mapTypeId = -1;
    private TextView mapTypeView;
    private TextView fileNameView;
    private TextView fileTipsView;
    private TextView detailsTipsView;
    private View detailsTipsLayout;
    private Dialog pickerDialog;
    /**
     * Local path of the chosen skin PNG. It is null when nothing was picked or after clearForm,
     * and "" after checkSkinFile rejects a file. validateInput and the MD5 steps treat both values
     * as no file.
     */
    private String filePath;
    /**
     * Package-private so that FocusChangeListener can read it to get the input method service.
     */
    Context activityContext;
    private int scrollY;
    /**
     * Set only by restoreDraft when it decodes the draft cover, and recycled in onDestroy. Bitmaps
     * that come from crop or skin results are not kept in this field.
     */
    private Bitmap coverBitmap;
    /**
     * Local path of the cover image to upload. Crop results, the skin-derived cover and the draft
     * set it. The cover delete button, clearForm and both bind methods reset it to "".
     */
    private String coverPath;
    /**
     * Set only by the five-argument constructor. When true, the form comes from the server, and no
     * draft is read or saved.
     */
    private boolean editMode;
    /**
     * Null for a new contribution and passed as the resource id to submitSkinResource. In
     * read-only edit mode fetchThemeDetails uses it as the theme resource id.
     */
    private String resourceId;
    /**
     * Set by the cover upload's success callback. publishSkin and publishTheme read its big image
     * URL and send "" when it is null.
     */
    private ContributeImageItem coverImageItem;
    /**
     * Set by uploadSkinFile's success callback. Both final submit methods read its size and URL
     * without a null check, so they must only run after that callback.
     */
    private ContributeFileItem fileItem;
    private TextView uploadProgressView;
    private LinearLayout connectLayout;
    private TextView connectDescView;
    /**
     * Passed through FileSizeUtil.roundUpBucket before it is shown as the queue position for
     * statuses 1 and 10.
     */
    private int queueIndex;
    /**
     * Chooses the theme details request in edit mode and hides the queue position lines in
     * bindDataResource.
     */
    private boolean readOnly;
    /**
     * Notified only from status 1 in bindDataResource, with the resource's submit count. Null is
     * allowed.
     */
    private PublishCallback listener;
    /**
     * Non-null only through the theme constructor. It switches publishing to the validate call,
     * the collect upload directory and submitSkinToTheme.
     */
    private ContributeTheme theme;
    /**
     * Written by publishWithValidate's success callback and read by publishTheme. The theme path
     * sends this value, encrypted, as its token.
     */
    private String selbezoToken;
    /**
     * Cleared when a publish chain starts in onClick. Every failure callback and both final
     * success callbacks set it back to true.
     */
    private boolean publishEnabled = true;
    /**
     * Lets setUserVisibleHint skip its first visible call, when initViews has just filled the
     * form.
     */
    private boolean initialHintPending = true;

    /**
     * Android recreates fragments through this constructor. Listener, resourceId, theme and the
     * flags set by the other constructors then keep their defaults.
     */
    public PublishSkinFragment() {
        super();
    }

    /**
     * Edit or list constructor. With editMode true, onActivityCreated loads the resource from the
     * server, and readOnly selects the theme details call instead of the normal one.
     */
    public PublishSkinFragment(PublishCallback listener, String resourceId, int queueIndex, boolean editMode, boolean readOnly) {
        this.listener = listener;
        this.resourceId = resourceId;
        this.editMode = editMode;
        this.queueIndex = queueIndex;
        this.readOnly = readOnly;
    }
    
    /**
     * Theme contribution. editMode stays false, so the draft is restored and saved.
     */
    public PublishSkinFragment(ContributeTheme theme, List<MapTypeDataItem> mapTypes) {
        this.theme = theme;
        // A null list leaves mapTypes empty. This constructor keeps editMode false, so
        // loadAuthState never runs and the type picker then shows an empty list.
        if (mapTypes != null) {
            setMapTypes(mapTypes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. All view lookups happen later in onActivityCreated through
        // getView, so no view is touched here.
        return inflater.inflate(R.layout.mycontribute_publish_skin_fragment_include, null);
    }

    /**
     * Returns null when the id is not in the list; setMapTypeText then shows the placeholder.
     */
    private String findMapTypeName(int mapTypeId) {
        // A linear search in list order where the first matching id wins. With duplicate ids the
        // later items are never returned.
        for (MapTypeDataItem mapType : mapTypes) {
            if (mapType.getId().intValue() == mapTypeId) {
                return mapType.getTypeName();
            }
        }
        return null;
    }

    /**
     * Shows "(1/1)" when a cover path is set, otherwise "(0/1)".
     */
    public void updateCoverCount() {
        String text = "(0/1)";
        if (!StringUtil.isBlank(coverPath)) {
            text = "(1/1)";
            coverCountView.setText(getString(R.string.contribute_skin_cover, text));
        } else {
            coverCountView.setText(getString(R.string.contribute_skin_cover, text));
        }
    }

    /**
     * Runs once from onActivityCreated, before pickerDialog and the connect views are created. The
     * listener and watcher fields are initialized at construction, so they are non-null here.
     * Draft restoring comes after every lookup because restoreDraft writes into the edits and
     * cover views.
     */
    private void initViews() {
        coverCountView = (TextView) getView().findViewById(R.id.cover_image_num);
        descLengthView = (TextView) getView().findViewById(R.id.length_tips);
        titleLengthView = (TextView) getView().findViewById(R.id.name_length_tips);
        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTipsView = (TextView) getView().findViewById(R.id.details_tips);
        copyrightView = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightView.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        titleEdit = (EditText) getView().findViewById(R.id.edit_skin_title);
        descEdit = (EditText) getView().findViewById(R.id.edit_map_desc);
        mapTypeView = (TextView) getView().findViewById(R.id.map_type_tv);
        uploadProgressView = (TextView) getView().findViewById(R.id.upload_progress);
        mapTypeView.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        // The watchers are attached before restoreDraft or the bind methods set any text, so the
        // length counters also show restored and loaded text.
        titleEdit.addTextChangedListener(titleWatcher);
        titleEdit.setOnFocusChangeListener(focusListener);
        descEdit.addTextChangedListener(descWatcher);
        descEdit.setOnFocusChangeListener(focusListener);
        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        resourceIdView = (TextView) getView().findViewById(R.id.resource_id);
        resourceOpinionView = (TextView) getView().findViewById(R.id.resource_opinion);
        resourceStateView = (ImageView) getView().findViewById(R.id.resource_state);
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        // Hidden at start. Both bind methods show it, and saveDraft uses this visibility to tell a
        // new form from one loaded from the server.
        feedbackLayout.setVisibility(View.GONE);
        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        fileNameView = (TextView) getView().findViewById(R.id.c_file_name);
        fileTipsView = (TextView) getView().findViewById(R.id.c_file_tips);
        coverImageView = (ImageView) getView().findViewById(R.id.image_cover);
        coverDeleteView = (ImageView) getView().findViewById(R.id.image_cover_del);
        coverImageView.setOnClickListener(this);
        coverDeleteView.setOnClickListener(this);
        if (!editMode) {
            restoreDraft();
        }
        // refreshMapType changes nothing while mapTypes is empty. The type label then stays as
        // restoreDraft left it.
        refreshMapType();
    }
    
    /**
     * One listener instance serves both edits. It keeps each edit's hint in that view's tag while
     * the view has focus.
     */
    OnFocusChangeListener focusListener = new FocusChangeListener(this);
    
    /**
     * Used only for new contributions. A non-empty file path from the draft is checked again and
     * may be cleared with a toast.
     */
    private boolean restoreDraft() {
        // The draft carries the same five values saveDraft writes: type id, name, description,
        // cover path and file path.
        ContributeDraft draft = ContributeUtil.loadDraft(activityContext);
        mapTypeId = draft.getTypeId();
        titleEdit.setText(draft.getName());
        // -1 shows the placeholder label. Any other id looks up its name in mapTypes and marks the
        // matching item as checked.
        if (mapTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findMapTypeName(mapTypeId));
            checkMapType(mapTypeId);
        }
        descEdit.setText(draft.getDescription());
        coverPath = draft.getCoverPath();
        filePath = draft.getFilePath();
        // Decode errors are ignored. coverBitmap may stay null, and the image view is then set to
        // that null bitmap.
        if (!"".equals(coverPath)) {
            
            try {
                File coverFile = new File(coverPath);
                if (coverFile.exists()) {
                    coverBitmap = BitmapFactory.decodeFile(coverPath);
                }
            } catch (Exception e) {
            }
            coverImageView.setImageBitmap(coverBitmap);
            coverDeleteView.setVisibility(View.VISIBLE);
        }
        if (!"".equals(filePath)) {
            checkSkinFile();
        }
        updateCoverCount();
        return true;
    }
    
    /**
     * Afterwards filePath is null and coverPath is "", and the checks treat both as empty. The
     * saved draft is cleared too.
     */
    private void clearForm() {
        scrollView.scrollTo(0, 0);
        titleEdit.setText("");
        descEdit.setText("");
        fileNameView.setVisibility(View.GONE);
        fileTipsView.setVisibility(View.VISIBLE);
        filePath = null;
        // The stored draft is cleared too, so a later restoreDraft starts from an empty draft
        // instead of the published form.
        ContributeUtil.clearDraft(activityContext);
        // Without this, the next submit would send the old id and resubmit that resource instead
        // of creating a new one.
        resourceId = null;

        coverPath = "";
        // Resetting the type to -1 makes validateInput ask for a new type choice before the next
        // publish.
        mapTypeId = -1;
        setMapTypeText(null);
        // Shows the same empty cover drawable that the delete button and bindResourceCover use.
        coverImageView.setImageResource(R.drawable.contribute_cover_line);
        coverDeleteView.setVisibility(View.GONE);
        updateCoverCount();
    }

    /**
     * Validates the chosen skin file and shows its name.
     */
    private void checkSkinFile() {
        // The file must end in ".png" and also pass ContributeUtil.isSkinImage. On any rejection
        // filePath becomes "", never null, and the callers in onActivityResult then call contains
        // on it.
        if (filePath == null || filePath.equals("") || !filePath.endsWith(".png") || !ContributeUtil.isSkinImage(filePath)) {
            filePath = "";
            ToastUtil.showToast(activityContext, getResources().getString(R.string.contribute_skin_pic_error_tips));
            return;
        }
        // The name is the part after the last slash. For "/sdcard/skins/steve.png" it is
        // "steve.png". A path with no slash gives the whole path, because lastIndexOf returns -1
        // and the substring starts at 0.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        // StringUtil.fullMatch is applied to the bare file name. A failing name clears the path as
        // well.
        if (!StringUtil.fullMatch(fileName)) {
            ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.contribute_filename_contains_other));
            filePath = "";
        } else {
            // On success the file tip is hidden and the name is shown. onClick later reads this
            // text back from fileNameView as skinName.
            fileTipsView.setVisibility(View.GONE);
            fileNameView.setText(fileName);
            fileNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in this order, and only the first failing message is shown. The title needs at
     * least 2 characters and the description at least 20, both counted untrimmed. The file may be
     * at most 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    boolean validateInput() {
        // msg holds the message of the first check that fails in the else-if chain. It is shown
        // only when no branch returned true.
        String msg = "";
        if (titleEdit.getText().toString().trim().equals("")) {
            msg = getResources().getString(R.string.contribute_no_name_toast);
        } else if (filePath != null && !"".equals(filePath) && (!(new File(filePath).exists()) || new File(filePath).length() > 50 * 1024 * 1024)) {
            msg = getResources().getString(R.string.contribute_file_large_toast);
        } else if (titleEdit.getText().toString().length() < 2) {
            msg = getResources().getString(R.string.contribute_char_less_toast);
        } else if (mapTypeId == -1) {
            msg = getResources().getString(R.string.contribute_no_choose_skin_toast);
        } else if (descEdit.getText().toString().trim().equals("")) {
            msg = getResources().getString(R.string.contribute_no_desc_toast);
        } else if (descEdit.getText().toString().length() < 20) {
            msg = getResources().getString(R.string.contribute_skin_desc_less_toast);
        } else if (!copyrightChecked) {
            msg = getResources().getString(R.string.contribute_no_check_auth_toast);
        } else if (coverPath == null || "".equals(coverPath)) {
            msg = "您还没有上传封面";
        } else if (filePath == null || "".equals(filePath)) {
            msg = getResources().getString(R.string.contribute_no_choose_resource_toast);
        } else {
            return true;
        }
        ToastUtil.showToast(activityContext, msg);
        return false;
    }

    /**
     * Uploads the skin file under mc/collect/skin for a theme and mc/contribute/skin otherwise.
     * The first returned item then feeds the submit call.
     */
    private void uploadSkinFile(String imgUrl) {
        // activityContext is null after onDestroy. The chain then stops here without touching any
        // view.
        if (activityContext == null) {
            return;
        }
        // Common parameters, token and user id are read from MyApplication on each call, so they
        // match the login at the moment of the upload.
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        String dirName = theme == null ? "mc/contribute/skin" : "mc/collect/skin";
        
        // uploadHandler receives this upload's progress messages on its own looper while the
        // callback below waits for the result.
        ApiClient.getContributeApi().uploadFile(imgUrl, params, token, userId, dirName, filePath, uploadHandler, new ApiCallback2<ContributeUploadFileResult>() {

            @Override
            public void onSuccess(ContributeUploadFileResult obj) {
                if (!isAdded()) {
                    return;
                }
                // The result must hold at least one data item. Only the first is kept, and its
                // size and URL go into the final submit.
                fileItem = obj.getDataItems().get(0);
                // theme decides the final submit in the same way it decided the first call in
                // onClick.
                if (theme != null) {
                    publishTheme();
                } else {
                    publishSkin();
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                if (!isAdded()) {
                    return;
                }
                // On failure the progress view is hidden and publishEnabled is reset. A new tap on
                // publish then restarts the whole chain from its first call.
                uploadProgressView.setVisibility(View.GONE);
                ToastUtil.showToast(activityContext, msg);
                publishEnabled = true;
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * Progress messages. Only what == 4 is handled, and obj must be a comma-separated string with
     * at least two parts. For "x,45" the text ends with "45%".
     */
    private Handler uploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Progress can still arrive after onDestroy. Returning here keeps it away from the
            // views.
            if (activityContext == null) {
                return;
            }
            int file = msg.what;
            String d = (String) msg.obj;
            // The split runs for every message whatever its what value, so every message sent here
            // needs a String obj.
            String[] aa = d.split(",");
            switch (file) {
            case 4:
                uploadProgressView.setText(getResources().getString(R.string.contribute_upload_running, aa[0]) + aa[1] + "%");
                break;
            }
        }
    };

    /**
     * Path for normal contributions. The MD5 is "" when no file path is set.
     */
    private void publishSkinDirect(String skinName) {
        // Returns without any request after onDestroy. publishEnabled, which onClick clears, is
        // then not set back.
        if (activityContext == null) {
            return;
        }
        
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        // The MD5 is computed from the file contents, here and again in publishSkin for the
        // submit. A blank path sends "".
        String md5 = "";
        if(!StringUtil.isBlank(filePath)){
            MD5 md = new MD5();
            md5 = md.getMD5(new File(filePath));
        }
        // The shown file name, the MD5 and the skin type code are sent. Only success or failure
        // matters, because the returned JSON is not read.
        ApiClient.getContributeApi().postSkinDirect(params, token, userId, skinName, md5,McResourceBaseTypeEnums.Skin.getCode(), new ApiCallback2<JSONObject>() {

            @Override
            public void onSuccess(JSONObject obj) {
                if (!isAdded()) {
                    return;
                }
                // The progress view stays visible until a later upload or submit callback hides
                // it. onDestroy uses this visibility to detect an upload that was cut off.
                uploadProgressView.setVisibility(View.VISIBLE);

                // Without a cover the skin file is uploaded directly. With one, the cover goes
                // first, and uploadCover then uploads the file to the same host.
                if (coverPath == null || "".equals(coverPath.trim())) {
                    uploadSkinFile("http://res.contribute.example");
                } else {
                    uploadCover("http://res.contribute.example");
                }
                clearPendingUpload();
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.showToast(activityContext, msg);
                // Nothing has been uploaded yet, so only publishEnabled is reset. The progress
                // view was never shown for this step.
                publishEnabled = true;
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }
    
    /**
     * Theme path. The server checks name and MD5 first and returns selbezoToken, which publishTheme
     * encrypts. A null result leaves selbezoToken null.
     */
    private void publishWithValidate(String skinName) {
        String md5 = "";
        if(!StringUtil.isBlank(filePath)){
            MD5 md = new MD5();
            md5 = md.getMD5(new File(filePath));
        }
        // Only the name, the MD5 and the type code are sent, without common params, token or user
        // id. The token returned here is what publishTheme sends later.
        ApiClient.getContributeApi().validateSkinUpload(skinName, md5, McResourceBaseTypeEnums.Skin.getCode(), new ApiCallback2<ContributeThemeValidateResult>() {

            @Override
            public void onSuccess(ContributeThemeValidateResult obj) {
                if (!isAdded()) {
                    return;
                }
                if (obj != null)
                    selbezoToken = obj.selbezoToken;
                else
                    selbezoToken = null;
                uploadProgressView.setVisibility(View.VISIBLE);

                // Same ordering as publishSkinDirect, but against the theme host.
                if (coverPath == null || "".equals(coverPath.trim())) {
                    uploadSkinFile("http://upload.contribute.example");
                } else {
                    uploadCover("http://upload.contribute.example");
                }
                clearPendingUpload();
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.showToast(activityContext, msg);
                publishEnabled = true;
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * The cover upload comes first; only the first returned item is kept, and its big image URL
     * goes into the submit.
     */
    private void uploadCover(String imgUrl) {
        // Returns without uploading after onDestroy, in the same way as the other chain steps.
        if (activityContext == null) {
            return;
        }
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();

        // The cover goes through uploadImagesTemporary with fixed arguments and the shared
        // uploadHandler, so uploadProgressView shows the cover progress first and the file
        // progress after it.
        ApiClient.getContributeApi().uploadImagesTemporary(imgUrl, params, token, userId, "701", "2", coverPath, uploadHandler,
                "/pub/app/uploadImagesTemporary",
                new ApiCallback2<ContributeUploadImagesResult>() {

                    @Override
                    public void onSuccess(ContributeUploadImagesResult obj) {
                        if (!isAdded()) {
                            return;
                        }
                        coverImageItem = obj.getDataItems().get(0);
                        // The file upload starts only after the cover upload succeeds, against the
                        // same host. A cover failure stops the chain before the skin file is sent.
                        uploadSkinFile(imgUrl);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        ToastUtil.showToast(activityContext, msg);
                        publishEnabled = true;
                    }

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Runs right after the upload chain is started, not when it ends. It drops the cover and file
     * items of an earlier attempt; the upload callbacks set both fields again.
     */
    private void clearPendingUpload() {
        coverImageItem = null;
        fileItem = null;
    }

    /**
     * Final step for normal contributions. resourceId is null for a new one and the server id
     * after bindDataResource, so the same call handles resubmission. A missing cover is sent as
     * "".
     */
    private void publishSkin() {
        // publishSkin is called only from uploadSkinFile's success callback, so fileItem is set by
        // the time it runs.
        if (activityContext == null) {
            return;
        }
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();

        String coverUrl = coverImageItem != null ? coverImageItem.getBigImageUrl() : "";
        // The description passes through ContributeUtil.filterText before it is sent. The title is
        // sent as typed.
        String desc = ContributeUtil.filterText(descEdit.getText().toString());
        String md5 = "";
        if(!StringUtil.isBlank(filePath)){
            MD5 md = new MD5();
            md5 = md.getMD5(new File(filePath));
        }
        // A null game version becomes "", so the request always gets a string in that position.
        String csdk_version = McInstallInfoUtil.getMCVersion(activityContext);
        if (csdk_version == null) {
            csdk_version = "";
        }

        // resourceId is null for a new contribution. After bindDataResource it holds the loaded
        // id, so the server receives a resubmission.
        ApiClient.getContributeApi().submitSkinResource("", params, token, userId, csdk_version, "", md5, resourceId,
                String.valueOf(mapTypeId), String.valueOf(McResourceBaseTypeEnums.Skin.getCode()), "", "", titleEdit.getText().toString(),
                desc, coverUrl, Long.toString(fileItem.getObjectSize()), fileItem.getUrl(), null, new ApiCallback2<ContributeSubmitResult>() {

                    @Override
                    public void onSuccess(ContributeSubmitResult obj) {
                        if (!isAdded()) {
                            return;
                        }
                        // Hiding the progress view here keeps onDestroy from showing its
                        // interrupted-upload toast after a completed submit.
                        uploadProgressView.setVisibility(View.GONE);
                        publishEnabled = true;
                        ToastUtil.showToast(activityContext, getResources().getString(R.string.contribute_publish_skin_success));
                        // In edit mode the host activity must be an ActivityDetailsActivity.
                        // Otherwise form and draft are cleared for the next contribution.
                        if (editMode) {
                            ((ActivityDetailsActivity) activityContext).finish();
                        } else {
                            clearForm();
                            // clearForm runs first, so the form and the stored draft are already
                            // empty when onPublished is called.
                            ContributeUtil.onPublished(activityContext);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        ToastUtil.showToast(activityContext, msg);
                        publishEnabled = true;
                    }

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }
                });
    }
    
    /**
     * Final step for themes. It needs theme to be set, and selbezoToken from publishWithValidate.
     */
    private void publishTheme() {
        // Like publishSkin, this method is reached only from uploadSkinFile's success callback. It
        // does not check activityContext.
        String coverUrl = coverImageItem != null ? coverImageItem.getBigImageUrl() : "";
        String desc = ContributeUtil.filterText(descEdit.getText().toString());
        String md5 = "";
        if(!StringUtil.isBlank(filePath)){
            MD5 md = new MD5();
            md5 = md.getMD5(new File(filePath));
        }
        String csdk_version = McInstallInfoUtil.getMCVersion(activityContext);
        if (csdk_version == null) {
            csdk_version = "";
        }
        // The validate token is combined by XorCipher with CachedValueHolder's cached value. That
        // result replaces the login token that publishSkin sends.
        String token = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());
        // The login fields are sent as -1L, -1 and "". theme.id stands in the position where
        // publishSkin passes resourceId.
        ApiClient.getContributeApi().submitSkinToTheme(-1L , -1, "", token, csdk_version, "", md5, theme.id,
                String.valueOf(mapTypeId), String.valueOf(McResourceBaseTypeEnums.Skin.getCode()), "", "", titleEdit.getText().toString(),
                desc, coverUrl, Long.toString(fileItem.getObjectSize()), fileItem.getUrl(), null, new ApiCallback2<ContributeSubmitResult>() {

                    @Override
                    public void onSuccess(ContributeSubmitResult obj) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        publishEnabled = true;
                        ToastUtil.showToast(activityContext, getResources().getString(R.string.contribute_publish_skin_success));
                        // The result is reported to the calling activity before the form is
                        // cleared or the activity finishes.
                        getActivity().setResult(Activity.RESULT_OK);
                        if (editMode) {
                            ((ActivityDetailsActivity) activityContext).finish();
                        } else {
                            clearForm();
                            // The theme's name is passed on with the publish notice. clearForm has
                            // already emptied the form by then.
                            ContributeUtil.onThemePublished(activityContext, theme.themeName);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        ToastUtil.showToast(activityContext, msg);
                        publishEnabled = true;
                    }

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * check map type unique select
     */
    private void checkMapType(int mapTypeId) {
        // Leaves exactly one item checked, or none when no id matches.
        for (MapTypeDataItem map : mapTypes) {
            // getId is unboxed for the == comparison, so ids are compared by value, not by object
            // identity.
            map.setChecked(map.getId() == mapTypeId);
        }
    }

    /**
     * The counter turns red only at exactly 20 characters. It shows the full text length, e.g.
     * "7/20".
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        // onTextChanged always runs before afterTextChanged for the same edit, so temp is set by
        // the time afterTextChanged reads it.
        private CharSequence temp;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            if (temp.toString().length() == 20) {
                titleLengthView.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                titleLengthView.setTextColor(Color.parseColor("#ddc4a2"));
            }
            // The counter text and the colour check both use the full current length. A pasted
            // text longer than 20 shows, for example, "23/20" in the normal colour.
            titleLengthView.setText(titleEdit.getText().toString().length() + "/20");
        }
    };

    /**
     * Same rule as the title counter, with 300 as the limit, e.g. "120/300".
     */
    private TextWatcher descWatcher = new TextWatcher() {
        private CharSequence temp;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            if (temp.toString().length() == 300) {
                descLengthView.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                descLengthView.setTextColor(Color.parseColor("#ddc4a2"));
            }
            // As with the title, any length other than exactly 300 gets the normal colour.
            descLengthView.setText(descEdit.getText().toString().length() + "/300");
        }
    };

    /**
     * Starts the system crop action on the picked image and asks for a square 224 by 224 result.
     * The result comes back under request code 2.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 224);
        intent.putExtra("aspectY", 224);
        // outputX,outputY 是剪切的图片的宽高
        intent.putExtra("outputX", 224);
        intent.putExtra("outputY", 224);
        // Up to SDK 21 the cropped bitmap comes back inside the result extras as "data", and
        // onActivityResult case 2 reads it there.
        boolean returnData = true;
        // Above SDK 21 the result goes to a file instead of the intent. onActivityResult case 2
        // reads the same path, so the path and this condition must change together there too.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            returnData = false;
            File imgDir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
            if (!imgDir.exists()) {
                // The directory is created before its file URI is handed to the crop activity as
                // the output location.
                imgDir.mkdirs();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                    "mctools/user/" + "contribute_skin_cover.jpg")));
        }
        intent.putExtra("return-data", returnData);
        // Request code 2 must match the crop case in onActivityResult. Inside a parent fragment
        // the request is started from the parent.
        try {
            // If no activity handles the crop action, the catch below swallows the error. The
            // cover then stays unchanged and no message is shown.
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
     * Runs the permission check for the skin type, with the app's version code. Here its result
     * only fills mapTypes. It runs only in edit mode without readOnly.
     */
    private void loadAuthState() {
        showLoading();
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        String versionCode = "";
        try {
            // If the package lookup throws, versionCode stays "" and the request is still sent.
            versionCode = "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        ApiClient.getContributeApi().checkAuth(params, token, userId, McResourceBaseTypeEnums.Skin.getCode(), versionCode,
                new ApiCallback2<ContributeCheckAuthResult>() {

                    @Override
                    public void onSuccess(ContributeCheckAuthResult obj) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        // The list is filled only when empty, so a list given to the constructor
                        // is kept.
                        if (obj.getTypes() != null) {
                            if (mapTypes.size() == 0)
                                setMapTypes(obj.getTypes());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        ToastUtil.showToast(activityContext, msg);
                        // loadAuthState runs only after onActivityCreated has created
                        // connectLayout, so the retry layout exists here.
                        connectLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                        if (connectDescView != null) {
                            connectDescView.setText(msg);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return !isAdded();
                    }
                });
    }
    
    /**
     * Replaces the contents in place; showMapTypePicker hands this same list to MapTypeAdapter2.
     */
    private void setMapTypes(List<MapTypeDataItem> types) {
        // Both callers check types for null first, since addAll on a null list would throw.
        mapTypes.clear();
        mapTypes.addAll(types);
    }

    /**
     * request resource detail's data
     */
    private void loadResourceDetails() {
        // The fragment itself is the callback, so the result arrives in onSuccess or onFailure
        // below. These bind the resource or show the retry layout.
        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        ApiClient.getContributeApi().fetchDetails(params, token, userId, resourceId, this);
    }
    
    /**
     * Used in read-only edit mode; resourceId names the theme resource.
     */
    private void loadThemeDetails() {
        // Used instead of loadResourceDetails when readOnly is set. Failures go through the
        // fragment's onFailure, so both paths show the same retry layout.
        ApiClient.getContributeApi().fetchThemeDetails(resourceId, new ApiCallback2<ContributeThemeDetailsResult>() {

            @Override
            public void onSuccess(ContributeThemeDetailsResult obj) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                if (obj != null) {
                    // A null result leaves the form as it is after the loading view is hidden.
                    // bindThemeResource reads its fields without null checks.
                    bindThemeResource(obj.resources);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                PublishSkinFragment.this.onFailure(errorCode, msg);
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * Null gives the placeholder text in the same light colour the counters use under their limit.
     * A real name gets the darker colour.
     */
    private void setMapTypeText(String typeName) {
        if (typeName == null) {
            mapTypeView.setText(getResources().getString(R.string.contribute_choose_skin_type));
            mapTypeView.setTextColor(Color.parseColor("#ddc4a2"));
        } else {
            mapTypeView.setText(typeName);
            mapTypeView.setTextColor(Color.parseColor("#724719"));
        }
    }

    /**
     * Fills the form from a server resource and records its id. Cover and file handling depend on
     * the verify status through bindResourceCover.
     */
    private void bindDataResource(DataResource res) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String row = res.getVerifyOpinion();
        // A blank or missing opinion falls back to the default state tips, so the opinion line is
        // never empty.
        String verifyOpinion = (row == null || row.trim().equals("")) ? getResources().getString(R.string.contribute_auth_state_tips)
                : row;
        resourceOpinionView.setText(verifyOpinion);
        
        // The id label is the prefix string followed by the numeric id, for example prefix +
        // "12345".
        resourceIdView.setText(getResources().getString(R.string.contribute_id) + res.getId());
        // Later submits send this id, so they resubmit this resource.
        resourceId = String.valueOf(res.getId());
        int submitCount = res.submitCount;
        int vStatus = res.getVerifyStatus();
        // The preview drawable is the default, so a status outside the switch keeps it and skips
        // bindResourceCover entirely.
        int resId = R.drawable.contribute_preview;
        TextView waitingView = null;
        // Statuses 1 and 10 show the queue position unless readOnly, and only status 1 notifies
        // the listener. Status -1 clears cover and file so new ones must be chosen. Unlisted
        // values keep the preview drawable.
        switch (vStatus) {
        case 1:
            // 等待审核
            if (listener != null) {
                listener.onSubmitCount(submitCount);
            }
            bindResourceCover(res, false, "http://res.contribute.example/temp");
            resId = R.drawable.contribute_preview;
            waitingView = ((TextView) getView().findViewById(R.id.waiting_pos));
            // The shown position is FileSizeUtil.roundUpBucket(queueIndex), not the raw index,
            // formatted together with the skin label.
            waitingView.setText(activityContext.getResources().getString(R.string.contribute_waiting_pos,
                    FileSizeUtil.roundUpBucket(queueIndex), getResources().getString(R.string.label_skin)));
            waitingView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.last_line).setVisibility(readOnly ? View.GONE : View.VISIBLE);
            break;
        case 10:
            // 审核中
            bindResourceCover(res, false, "http://res.contribute.example/temp");
            resId = R.drawable.contribute_review;
            waitingView = ((TextView) getView().findViewById(R.id.waiting_pos));
            waitingView.setText(activityContext.getResources().getString(R.string.contribute_waiting_pos,
                    FileSizeUtil.roundUpBucket(queueIndex), getResources().getString(R.string.label_skin)));
            waitingView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.last_line).setVisibility(readOnly ? View.GONE : View.VISIBLE);
            break;
        case 8:
            // 审核通过
            bindResourceCover(res, false, "http://img.contribute.example");
            resId = R.drawable.contribute_result_pass;
            break;
        case 9:
            bindResourceCover(res, false, "http://res.contribute.example/temp");
            resId = R.drawable.contribute_result_lock;
            break;
        case -1:
            // 审核不通过
            bindResourceCover(res, true, "http://res.contribute.example/temp");
            resId = R.drawable.contribute_result_nopass;
            break;
        }

        resourceStateView.setImageResource(resId);
        resourceStateView.setVisibility(View.GONE);
        // Setting the title and description fires the watchers, so the counters update to the
        // loaded text.
        titleEdit.setText(res.getTitle());
        // getMcType must not be null here.
        mapTypeId = res.getMcType().getId();
        setMapTypeText(res.getMcType().getTypeName());
        checkMapType(res.getMcType().getId());
        descEdit.setText(res.getDescription());
        updateCoverCount();
    }
    
    /**
     * Theme counterpart of bindDataResource for read-only mode. It never shows the queue position,
     * never notifies the listener, and keeps the file and cover display for every status.
     */
    private void bindThemeResource(ContributeThemeResource res) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String row = res.verifyOpinion;
        String verifyOpinion = (row == null || row.trim().equals("")) ? getResources().getString(R.string.contribute_auth_state_tips)
                : row;
        resourceOpinionView.setText(verifyOpinion);
        
        resourceIdView.setText(getResources().getString(R.string.contribute_id) + res.id);
        // resourceId now holds the theme resource id. In read-only mode the form does not lead to
        // a submit.
        resourceId = String.valueOf(res.id);
        getView().findViewById(R.id.waiting_pos).setVisibility(View.GONE);
        getView().findViewById(R.id.last_line).setVisibility(View.GONE);
        int vStatus = res.verifyStatus;
        int resId = R.drawable.contribute_preview;
        switch (vStatus) {
        case 1:
            // 等待审核
            bindThemeCover(res, "http://upload.contribute.example/temp");
            resId = R.drawable.contribute_preview;
            break;
        case 10:
            // 审核中
            bindThemeCover(res, "http://upload.contribute.example/temp");
            resId = R.drawable.contribute_review;
            break;
        case 8:
            // 审核通过
            bindThemeCover(res, "http://img.contribute.example");
            resId = R.drawable.contribute_result_pass;
            break;
        case 9:
            bindThemeCover(res, "http://upload.contribute.example/temp");
            resId = R.drawable.contribute_result_lock;
            break;
        case -1:
            // 审核不通过
            bindThemeCover(res, "http://upload.contribute.example/temp");
            resId = R.drawable.contribute_result_nopass;
            break;
        }

        resourceStateView.setImageResource(resId);
        resourceStateView.setVisibility(View.GONE);
        titleEdit.setText(res.title);
        // mcType must not be null. Its id and name fill the type label and set the check mark in
        // mapTypes.
        mapTypeId = res.mcType.getId();
        setMapTypeText(res.mcType.getTypeName());
        checkMapType(res.mcType.getId());
        descEdit.setText(res.description);
        updateCoverCount();
    }

    /**
     * Same cover and file name handling as bindResourceCover, but always shows the theme's
     * cannot-edit tip.
     */
    private void bindThemeCover(ContributeThemeResource res, String prefix) {
        detailsTipsView.setText(R.string.contribute_theme_can_not_edit_tips);
        detailsTipsLayout.setEnabled(true);
        detailsTipsLayout.setVisibility(View.VISIBLE);
        // coverPath is "", so the count reads (0/1) while the server cover is shown.
        coverPath = "";
        String coverImage = res.coverImage;
        if (coverImage != null && !coverImage.trim().equals("")) {
            if (coverImage.startsWith("http")) {
                ImageLoader.display(activityContext, coverImage, coverImageView);
            } else {
                ImageLoader.display(activityContext, prefix + coverImage, coverImageView);
            }
            coverDeleteView.setVisibility(View.VISIBLE);
        } else {
            coverImageView.setImageResource(R.drawable.contribute_cover_line);
            coverDeleteView.setVisibility(View.GONE);
        }
        fileTipsView.setVisibility(View.GONE);
        String address = res.address;
        if (address != null && !address.trim().equals("")) {
            // Only the name after the last slash is shown, for example "steve.png" from
            // ".../skins/steve.png". A blank address keeps the previous text, and the view is
            // still made visible.
            fileNameView.setText(address.substring(address.lastIndexOf("/") + 1));
        }
        fileNameView.setVisibility(View.VISIBLE);
    }

    /**
     * A coverImage that starts with "http" is used as is; any other value is appended to prefix,
     * as prefix + "a.png". coverPath is set to "" even while a server cover shows, so the count
     * reads (0/1) and validateInput asks for a new cover.
     */
    private void bindResourceCover(DataResource res, boolean isNoPass, String prefix) {
        // The rejected branch hides the cannot-edit tip and resets the file and cover views to
        // their empty state, like clearForm does.
        if (isNoPass) {
            detailsTipsLayout.setVisibility(View.GONE);
            fileNameView.setVisibility(View.GONE);
            fileTipsView.setVisibility(View.VISIBLE);
            filePath = null;

            coverPath = "";
            coverImageView.setImageResource(R.drawable.contribute_cover_line);
            coverDeleteView.setVisibility(View.GONE);

        } else {
            // Every other status shows the cannot-edit tip and the server's cover and file name,
            // while the local paths stay empty.
            detailsTipsView.setText(R.string.contribute_can_not_edit_tips);
            detailsTipsLayout.setEnabled(true);
            detailsTipsLayout.setVisibility(View.VISIBLE);
            coverPath = "";
            String coverImage = res.getCoverImage();
            if (coverImage != null && !coverImage.trim().equals("")) {
                if (coverImage.startsWith("http")) {
                    ImageLoader.display(activityContext, coverImage, coverImageView);
                } else {
                    ImageLoader.display(activityContext, prefix + coverImage, coverImageView);
                }
                coverDeleteView.setVisibility(View.VISIBLE);
            } else {
                coverImageView.setImageResource(R.drawable.contribute_cover_line);
                coverDeleteView.setVisibility(View.GONE);
            }
            fileTipsView.setVisibility(View.GONE);
            String address = res.getAddress();
            if (address != null && !address.trim().equals("")) {
                fileNameView.setText(address.substring(address.lastIndexOf("/") + 1));
            }
            fileNameView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The first time the page becomes visible is skipped, because initViews has just
            // filled the form. Later visits re-read map type and title from the saved draft, not
            // from the live form.
            if (initialHintPending) {
                initialHintPending = false;
            } else {
                reloadMapType();
            }
        } else if (!editMode && feedbackLayout != null && activityContext != null) {
            saveDraft();
        }
    }
    
    /**
     * All check marks are cleared first, so a draft with -1 or an unknown id leaves no item
     * checked. Only the type and title are reloaded, not the description, cover or file.
     */
    public void reloadMapType() {
        for (MapTypeDataItem map : mapTypes) {
            map.setChecked(false);
        }
        ContributeDraft draft = ContributeUtil.loadDraft(activityContext);
        // When there is no draft, the check marks stay cleared and mapTypeId keeps its current
        // value.
        if (draft == null)
            return;
        mapTypeId = draft.getTypeId();
        titleEdit.setText(draft.getName());
        if (mapTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findMapTypeName(mapTypeId));
            checkMapType(mapTypeId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activityContext is set here and nulled in onDestroy; methods that may run later check it for
        // null.
        activityContext = getActivity();
        initViews();
        // One dialog object is reused by the source picker and the type picker. Each replaces its
        // content before showing it.
        pickerDialog = new Dialog(activityContext, R.style.loading_dialog);
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // The retry button repeats the edit-mode loads. Outside edit mode it only hides the retry
        // layout once a network is available.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(activityContext)) {
                    connectLayout.setVisibility(View.GONE);
                    if (editMode) {
                        showLoading();
                        if (readOnly) {
                            loadThemeDetails();
                        } else {
                            loadResourceDetails();
                            // The type list is requested only while still empty.
                            if (mapTypes.size() == 0)
                                loadAuthState();
                        }
                    }
                } else {
                    showConnectNetToast();
                }
            }
        });
        if (editMode) {
            // Without a network the retry layout is shown. btn_conect repeats the same loads once
            // a network is available.
            if (NetToolUtil.isNetworkAvailable(activityContext)) {
                showLoading();
                if (readOnly) {
                    loadThemeDetails();
                } else {
                    // Both requests run at once; their success callbacks each hide the loading
                    // view.
                    loadAuthState();
                    loadResourceDetails();
                }
            } else {
                // Without a network nothing is requested. The retry layout shows the no-network
                // text until btn_conect succeeds.
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDescView != null) {
                    connectDescView.setText(activityContext.getResources().getString(R.string.no_wifi_map));
                }
            }
        }
    }

    /**
     * Request codes: 1 is the gallery pick, 2 the crop, 3 the two folder choosers and 4 the image
     * list. They match the codes used in onClick, startCrop and showSourceDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the fragment was removed. Returning here keeps it from using
        // views or activityContext.
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
        case 1:
            // 从相册返回的数据
            if (data != null) {
                Uri uri = data.getData();
                // A gallery result goes straight on to cropping. The return skips
                // updateCoverCount, because the cover has not changed yet.
                startCrop(uri);
            }
            return;
        case 2:
            // 从剪切图片返回的数据
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                File cropCoverFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/" + "contribute_skin_cover.jpg");
                if (!cropCoverFile.exists()) {
                    ToastUtil.showErrorToast(activityContext.getApplicationContext(), "图片裁剪失败");
                    return;
                }
                // The file is decoded to check that it can be read and to show it. If decoding
                // gives null, the previous cover and coverPath stay as they were.
                Bitmap bmp = BitmapFactory.decodeFile(cropCoverFile.getAbsolutePath());
                if (bmp==null) return;
                // The crop output file becomes the cover path, and a later upload sends this file.
                coverPath = cropCoverFile.getAbsolutePath();
                coverImageView.setImageBitmap(bmp);
                coverDeleteView.setVisibility(View.VISIBLE);
            } else {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bmp = extras.getParcelable("data");
                        if (bmp==null) return;
                        // Before SDK 22 the cropped bitmap is saved as contribute_skin_cover.jpg
                        // and its path becomes the cover.
                        coverPath = UiUtil.saveBitmapToUserDir(bmp, "contribute_skin_cover.jpg").getAbsolutePath();
                        coverImageView.setImageBitmap(bmp);
                        coverDeleteView.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
        case 3:
            if (data != null) {
                filePath = data.getStringExtra("path");
                checkSkinFile();
                // checkSkinFile has already turned a null or rejected path into "", so this test
                // fails and the method returns before updateCoverCount. For
                // "/sdcard/skins/steve.png" the title becomes "steve".
                if (filePath.contains("/") && filePath.contains(".") && filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
                    titleEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
                    // SkinImageLoader builds a bitmap from the skin file. When it returns null,
                    // the earlier cover and coverPath stay unchanged.
                    Bitmap tmp = SkinImageLoader.getInstance().loadSkinBitmap(filePath, activityContext);
                    if (tmp != null) {
                        // A cover made from the skin file is saved as contribute_skin_cover.png
                        // and replaces any cover chosen earlier.
                        coverPath = UiUtil.saveAvatarPng(tmp, "contribute_skin_cover.png").getAbsolutePath();
                        coverImageView.setImageBitmap(BitmapFactory.decodeFile(coverPath));
                        coverDeleteView.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }
            }
            break;
        case 4:
            if (data != null) {
                // The image list returns its choice inside a "filelist" bundle. A missing or empty
                // list leaves filePath as it was and skips updateCoverCount.
                Bundle bundle = data.getBundleExtra("filelist");
                if (bundle == null || bundle.getStringArrayList("filelist") == null
                        || bundle.getStringArrayList("filelist").size() < 1)
                    return;
                filePath = bundle.getStringArrayList("filelist").get(0);
                checkSkinFile();
                // Same handling as request 3. Only the first entry of "filelist" is read, since
                // the picker is opened with pickNum 1.
                if (filePath.contains("/") && filePath.contains(".") && filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
                    titleEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
                    Bitmap tmp = SkinImageLoader.getInstance().loadSkinBitmap(filePath, activityContext);
                    if (tmp != null) {
                        coverPath = UiUtil.saveAvatarPng(tmp, "contribute_skin_cover.png").getAbsolutePath();
                        coverImageView.setImageBitmap(BitmapFactory.decodeFile(coverPath));
                        coverDeleteView.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }
            }
            break;
        default:
            return;
        }
        // Only results that reach this line update the cover count.
        updateCoverCount();
    }

    /**
     * All pickers share pickerDialog, and setContentView replaces its content each time. Both file
     * choosers answer with request 3, the image list with request 4.
     */
    private void showSourceDialog() {
        // Fills pickerDialog with the three source choices. Each choice starts its picker from the
        // parent fragment when there is one, then dismisses the dialog.
        View cDilog = LayoutInflater.from(activityContext).inflate(R.layout.contribute_choose_map_type_dialog, null);
        cDilog.findViewById(R.id.from_game).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsUtil.recordEvent(activityContext, "publish_skin_from_my_resource", (String) null);
                Intent intent = new Intent(activityContext, FolderSelectActivity.class);
                // Both folder choosers receive type 1. Their result comes back as a "path" extra
                // under request 3.
                intent.putExtra("type", 1);
                // Only this chooser receives the current path.
                intent.putExtra("path", filePath);
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(intent, 3);
                } else {
                    startActivityForResult(intent, 3);
                }
                // The dialog closes only after the picker has been started, so a tap launches one
                // picker per dialog.
                pickerDialog.dismiss();
            }
        });
        ((TextView) cDilog.findViewById(R.id.from_folder)).setText(getResources().getString(R.string.contribute_file_choose_skin_png));
        cDilog.findViewById(R.id.from_folder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsUtil.recordEvent(activityContext, "publish_skin_from_others", (String) null);
                Intent intent = new Intent(activityContext, FolderSelectNativeActivity.class);
                intent.putExtra("type", 1);
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(intent, 3);
                } else {
                    startActivityForResult(intent, 3);
                }
                pickerDialog.dismiss();
            }
        });
        cDilog.findViewById(R.id.from_gallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery list records the same event name as the native folder chooser.
                StatisticsUtil.recordEvent(activityContext, "publish_skin_from_others", (String) null);
                Intent intent = new Intent(activityContext, ImgFileListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("filelist", new ArrayList<String>());
                intent.putExtra("filelist", bundle);
                // pickNum is 1 and the list starts empty; request 4 reads only the first entry.
                intent.putExtra("pickNum", 1);
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(intent, 4);
                } else {
                    startActivityForResult(intent, 4);
                }
                pickerDialog.dismiss();
            }
        });
        pickerDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
        // The source dialog fills the screen in both directions, unlike the type picker's fixed
        // height.
        pickerDialog.setContentView(cDilog, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pickerDialog.show();
    }

    /**
     * Tapping a row checks only that row and stores its id. The dialog height is 450 passed
     * through DensityUtil.dpToPx.
     */
    private void showMapTypePicker() {
        View cDilog = LayoutInflater.from(activityContext).inflate(R.layout.contribute_map_type_list, null);
        ListView v = (ListView) cDilog.findViewById(R.id.listview);
        // The adapter gets the live mapTypes list, so check flags changed below show up in this
        // adapter's rows.
        MapTypeAdapter2 adapter = new MapTypeAdapter2(activityContext, mapTypes);
        v.setAdapter(adapter);
        v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (MapTypeDataItem mapType : mapTypes) {
                    mapType.setChecked(false);
                }
                // position indexes mapTypes directly, so the adapter must keep the list order.
                mapTypes.get(position).setChecked(true);
                pickerDialog.dismiss();
                // The chosen id is unboxed into mapTypeId. validateInput and saveDraft read that
                // field, not the check flags.
                mapTypeId = mapTypes.get(position).getId();
                setMapTypeText(mapTypes.get(position).getTypeName());
            }
        });
        pickerDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
        pickerDialog.setCancelable(true);
        // The height is 450 converted by DensityUtil.dpToPx for the current screen.
        pickerDialog.setContentView(cDilog, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(activityContext, 450)));
        pickerDialog.show();
    }

    /** 刷新地图类型 **/
    private void refreshMapType() {
        // Runs only when types are already known. With an empty list the label is left to
        // restoreDraft.
        if (mapTypes != null && mapTypes.size() > 0) {
            if (mapTypeId == -1) {
                setMapTypeText(null);
            } else {
                setMapTypeText(findMapTypeName(mapTypeId));
                checkMapType(mapTypeId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Deleting only clears the path and the view. The saved cover file on disk is left in
        // place.
        case R.id.image_cover_del:
            coverImageView.setImageResource(R.drawable.contribute_cover_line);
            coverDeleteView.setVisibility(View.GONE);
            coverPath = "";
            updateCoverCount();
            break;
        // Publishing starts only when every form check in validateInput passes. A failed check
        // shows its own toast and starts nothing.
        case R.id.publish_bt:
            if (validateInput()) {
                // publishEnabled stops a second request while one is running. Every failure
                // callback and both final success callbacks set it back to true. A tap in between
                // shows the waiting toast instead.
                if (publishEnabled) {
                    // The shown file name, not the title, is sent to the validate and direct-post
                    // calls.
                    String skinName = fileNameView.getText().toString();
                    if (theme != null)
                        publishWithValidate(skinName);
                    else
                        publishSkinDirect(skinName);
                    publishEnabled = false;
                } else
                    ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.contribute_waiting_server));
            }
            break;
        case R.id.copyright_iv:
            // The box starts checked; unchecking it makes validateInput refuse to publish.
            if (copyrightChecked) {
                copyrightChecked = false;
                copyrightView.setImageResource(R.drawable.check_off);
            } else {
                copyrightChecked = true;
                copyrightView.setImageResource(R.drawable.check_on);
            }
            break;
        case R.id.map_type_tv:
        case R.id.map_type_click_iv:
            showMapTypePicker();
            break;
        case R.id.c_file_add:
            showSourceDialog();
            break;
        case R.id.image_cover:
            // The gallery pick comes back under request 1 and is then passed to startCrop.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (getParentFragment() != null) {
                getParentFragment().startActivityForResult(intent, 1);
            } else {
                startActivityForResult(intent, 1);
            }
            break;
        case R.id.click_look:
            Intent rulesIntent = new Intent(activityContext, WebNormalActivity.class);
            // The rules page address is built by ContributeUtil.getFullUrl and opened in
            // WebNormalActivity.
            String url = ContributeUtil.getFullUrl("/box/article/app/72949.html");
            rulesIntent.putExtra("contribute_url", url);
            startActivity(rulesIntent);
            break;
        }
    }

    /**
     * Failure callback for fetchDetails, also reached from loadThemeDetails. It hides loading and
     * shows the retry layout with the server message.
     */
    @Override
    public void onFailure(int errorCode, String msg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        ToastUtil.showToast(activityContext, msg);
        // The retry layout lets the user repeat the edit-mode loads through btn_conect.
        connectLayout.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        if (connectDescView != null) {
            connectDescView.setText(msg);
        }
    }

    /**
     * Result of fetchDetails, started by loadResourceDetails.
     */
    @Override
    public void onSuccess(ContributeDetailsResult obj) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        // A null result only hides the loading view. Otherwise the resource fills the form through
        // bindDataResource.
        if (obj != null) {
            bindDataResource(obj.getResources());
        }
    }

    @Override
    public boolean isCancelled() {
        return !isAdded();
    }

    @Override
    public void onDestroy() {
        // Drafts are kept only for new contributions; edit mode loads its data from the server.
        if (!editMode) {
            // saveDraft runs before activityContext is cleared below, because it passes
            // activityContext to ContributeUtil.
            saveDraft();
        }
        if (coverBitmap != null) {
            // Only the bitmap decoded by restoreDraft is recycled. Bitmaps shown from crop or skin
            // results are not kept here.
            coverBitmap.recycle();
        }
        // The progress view stays visible from the start of an upload until success or failure. If
        // it is still visible here, the upload was cut off.
        if (uploadProgressView.getVisibility() == View.VISIBLE) {
            ToastUtil.showToast(activityContext, "上传中断，请重新投稿");
        }
        // Callbacks that arrive later check activityContext or isAdded and return without touching the
        // views.
        activityContext = null;
        super.onDestroy();
    }
    
    private void saveDraft() {
        // Both bind methods show feedbackLayout, so a form filled from a server resource is never
        // saved as a draft.
        if (feedbackLayout.getVisibility() == View.GONE) {
            // The values are stored as they are, including a null or "" file path and a "" cover
            // path, and restoreDraft reads them back.
            ContributeDraft draft = new ContributeDraft();
            draft.setName(titleEdit.getText().toString());
            draft.setTypeId(mapTypeId);
            draft.setDescription(descEdit.getText().toString());
            draft.setCoverPath(coverPath);
            draft.setFilePath(filePath);
            ContributeUtil.saveDraft(activityContext, draft);
        }
    }

    @Override
    public void onPause() {
        // onResume scrolls back to this offset.
        scrollY = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The scroll is restored before super.onResume, using the offset saved in onPause, or 0 on
        // the first resume.
        scrollView.scrollTo(0, scrollY);
        super.onResume();
    }
}
