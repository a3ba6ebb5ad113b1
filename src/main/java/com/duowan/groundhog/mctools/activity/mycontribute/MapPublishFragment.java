/*
 * Drives a form for submitting a zipped map with five screenshots, either as a normal
 * contribution, as a theme contribution (editTheme set) or as a view of an earlier submission
 * (fromDetails). imagePaths holds the screenshot slots, with index 0 as cover and the strings "-1"
 * and "-2" marking empty slots; the adapter, the draft code and the upload code all read it.
 * Publishing runs a chain of callbacks: a validate call, uploadCoverImages for slots 1 to 4,
 * uploadTempCover for slot 0, uploadMapArchive, then submitPublish. canPublish blocks a second
 * chain until a step fails or the submit succeeds.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ContributeFileItem;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeResource;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.DataImages;
import com.selbezo.model.entity.DataResource;
import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeCheckAuthResult;
import com.selbezo.model.result.ContributeDetailsResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeThemeDetailsResult;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.pesdk.archive.Level;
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
 * Also serves as the ApiCallback2 for loadDetails, so its own onApiFailure, onApiSuccess and
 * isCanceled handle the details request; loadThemeDetails forwards its failures to the same
 * onApiFailure.
 */
public class MapPublishFragment extends BaseLoadingFragment implements View.OnClickListener, ApiCallback2<ContributeDetailsResult> {
    /**
     * Request codes for startActivityForResult; onActivityResult also handles the literal codes 1
     * and 2, and cropImage starts its activity with 2.
     */
    private final static int FILE_PICKER_BTN_CLICK = 3;
    private final static int IMAGE_PICKER_BTN_CLICK = 0;
    private final static int IMAGE_PREVIEW = 4;
    private TextView mapNameView;
    private TextView coverImageNumView;
    private TextView mapTypeView;
    private TextView uploadProgressView;
    private EditText descEdit;
    private TextView lengthTipsView;
    private ImageView copyrightView;
    private ImageView resourceStateView;
    private ScrollView scrollView;
    private TextView resourceIdView;
    private TextView resourceOpinionView;
    /**
     * Types shown in the type dialog; filled by the theme constructor or by checkPublishAuth, and
     * searched by id in getMapTypeName and checkMapType.
     */
    private ArrayList<MapTypeDataItem> mapTypes = new ArrayList<MapTypeDataItem>();
    private Dialog mapTypeDialog;
    private boolean agreedCopyright = true;
    /**
     * -1 means no type chosen: validateInput rejects it, clearForm and the draft code restore it,
     * and the type label then shows its prompt.
     */
    private int mapTypeId = -1;
    Context context;
    /**
     * Set from the folder picker's isAddon extra; submitPublish sends addonId only when this and
     * canAddon are both true.
     */
    private boolean isAddon;
    private RecyclerView selectedPicList;
    private ImageAdapter imageAdapter;
    /**
     * Screenshot slots as the adapter shows them: index 0 is the cover, real entries are local
     * paths or http URLs, "-1" is the tappable add slot and "-2" an inert filler. fillImageSlots
     * and fillEmptySlots pad it to five entries, and uploadCoverImages and uploadTempCover read
     * indices 0 to 4.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private View detailsTipsLayout;
    private TextView detailsTipsView;
    private View feedbackLayout;
    private TextView fileNameView;
    private ImageView fileAddView;
    /**
     * Id of the viewed submission; showThemeResult and showResourceResult overwrite it from the
     * loaded result, submitPublish sends it on a normal submit, and clearForm resets it to null.
     */
    private String resourceId;
    /**
     * True when showing an existing submission: the draft is neither loaded nor saved, the details
     * are fetched in onActivityCreated, and a successful submit finishes the hosting activity.
     */
    private boolean fromDetails;
    /**
     * Passed through FileSizeUtil.roundUpBucket into the waiting-position text shown for status 10
     * and 1.
     */
    private int queueIndex;
    /**
     * Hides the waiting-position rows, and in onActivityCreated and the retry button it selects
     * loadThemeDetails over loadDetails.
     */
    private boolean hideWaiting;
    /**
     * Guard against a second publish chain: cleared when publish starts, and set back to true by
     * each failure callback in the chain and by a successful submit.
     */
    private boolean canPublish = true;
    /**
     * Lets setUserVisibleHint skip refreshFromDraft the first time the page becomes visible.
     */
    private boolean firstVisible = true;
    /**
     * Non-null switches the publish path to theme mode: validateThemeResource, the
     * upload.contribute.example host, the mc/collect/map upload path and submitThemeContribute.
     */
    private ContributeTheme editTheme;
    private boolean canAddon;
    private int addonId = -1;
    private long sourceId = -1;
    private TextView connectDescView;
    private LinearLayout connectLayout;
    /**
     * True while a picked local zip is attached; the file button then removes the file instead of
     * opening the folder picker.
     */
    private boolean hasLocalFile;
    /**
     * Outputs of the upload chain that submitPublish reads: the items for screenshots 1 to 4, the
     * uploaded cover and the uploaded map file.
     */
    private List<ContributeImageItem> uploadedImages;
    private ContributeImageItem coverImageItem;
    private ContributeFileItem mapFileItem;
    private Bitmap coverBitmap;
    /**
     * Path of the chosen zip, null or empty when there is none; applyZipFile sets it to an empty
     * string when the file name fails its check.
     */
    private String filePath;
    /**
     * Token returned by validateThemeResource; submitPublish passes it through XorCipher.encrypt
     * with the cached value before the theme submit.
     */
    private String selbezoToken;
    /**
     * Set only when a file arrives from the folder picker; it lets deleteSourceFile remove that
     * file after a successful submit or when the user detaches it.
     */
    private boolean shouldDeleteSource;

    /**
     * Linear search of mapTypes by id; returns null when the id is absent, which setMapTypeText
     * turns into the choose-type prompt, for example when a draft holds type id 7 but no types
     * have loaded yet.
     */
    private String getMapTypeName(int id) {
        for (MapTypeDataItem mapType : mapTypes) {
            if (mapType.getId() == id) {
                return mapType.getTypeName();
            }
        }
        return null;

    }

    /**
     * Public no-argument constructor, which Android uses when it re-creates the fragment; every
     * optional field keeps its default, which is the plain new-map mode.
     */
    public MapPublishFragment() {
    }

    /**
     * Details mode: shows the existing submission resourceId, with queueIndex for the waiting text
     * and hideWaiting choosing theme details over normal details.
     */
    public MapPublishFragment(PublishCallback callback, String resourceId, int queueIndex, boolean fromDetails, boolean hideWaiting) {
        this.callback = callback;
        this.resourceId = resourceId;
        this.fromDetails = fromDetails;
        this.queueIndex = queueIndex;
        this.hideWaiting = hideWaiting;
    }

    /**
     * Starts the system crop action on the picked image, asking for a 430:242 aspect and a 430x242
     * output written to mctools/user/contribute_map_cover.jpg on external storage; request code 2
     * routes the result to onActivityResult.
     */
    private void cropImage(Uri originalUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(originalUri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);
        // The crop output file lives in this folder, so the folder has to exist before the crop
        // activity writes there.
        File path = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!path.exists()) {
            path.mkdirs();
        }
        Uri uri = Uri.fromFile(new File(
                Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // With return-data false the picture is not carried in the result intent; the result is
        // the EXTRA_OUTPUT file, which onActivityResult checks under code 2.
        intent.putExtra("return-data", false);
        try {
            // startActivityForResult delivers the result to the fragment that called it, so when
            // nested the parent fragment receives the crop result.
            if (getParentFragment() != null) {
                getParentFragment().startActivityForResult(intent, 2);
            } else {
                this.startActivityForResult(intent, 2);
            }
        } catch (ActivityNotFoundException e) {
            // no crop app available
        }
    }


    /**
     * Theme mode: copies the given types into mapTypes, turns canAddon 1 into true and keeps
     * addonId and sourceId for submitPublish.
     */
    public MapPublishFragment(ContributeTheme theme, List<MapTypeDataItem> mcTypes, int canAddon,
                              int addonId, long sourceId) {
        this.editTheme = theme;
        if (mcTypes != null) {
            setMapTypes(mcTypes);
        }
        this.canAddon = canAddon == 1;
        this.addonId = addonId;
        this.sourceId = sourceId;
    }

    /**
     * Fills the form from a theme submission: shows the feedback block and id, stores resourceId,
     * hides the waiting rows, then chooses the state drawable and image prefix by verifyStatus.
     * Showing feedbackLayout also stops saveDraft from storing this content. A status not listed
     * only sets the drawable, so the file label and images stay as they were.
     */
    private void showThemeResult(ContributeThemeResource resource) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String opinion = resource.verifyOpinion;
        // A blank or missing review opinion falls back to the standard state tip.
        if (opinion == null || opinion.trim().equals("")) opinion = getResources().getString(R.string.contribute_auth_state_tips);
        resourceOpinionView.setText(opinion);
        resourceIdView.setText(getResources().getString(R.string.contribute_id) + resource.id);
        resourceId = String.valueOf(resource.id);
        getView().findViewById(R.id.waiting_pos).setVisibility(View.GONE);
        getView().findViewById(R.id.last_line).setVisibility(View.GONE);
        int drawable;
        // Only status 8 uses the img host as prefix for relative image URLs; -1, 10, 1 and 9 use
        // the temp upload prefix.
        switch (resource.verifyStatus) {
            case -1:
                drawable = R.drawable.contribute_result_nopass;
                showThemeImages(resource, "http://upload.contribute.example/temp");
                break;
            case 10:
                drawable = R.drawable.contribute_review;
                showThemeImages(resource, "http://upload.contribute.example/temp");
                break;
            case 1:
                drawable = R.drawable.contribute_preview;
                showThemeImages(resource, "http://upload.contribute.example/temp");
                break;
            case 8:
                drawable = R.drawable.contribute_result_pass;
                showThemeImages(resource, "http://img.contribute.example");
                break;
            case 9:
                drawable = R.drawable.contribute_result_lock;
                showThemeImages(resource, "http://upload.contribute.example/temp");
                break;
            default:
                drawable = R.drawable.contribute_preview;
                break;
        }
        resourceStateView.setImageResource(drawable);
        resourceStateView.setVisibility(View.GONE);
        // Selects the returned type in the label and in the dialog list, so reopening the dialog
        // shows it checked; checkMapType leaves everything unchecked if the type is not in
        // mapTypes.
        mapTypeId = resource.mcType.getId();
        setMapTypeText(resource.mcType.getTypeName());
        checkMapType(resource.mcType.getId());
        descEdit.setText(resource.description);
        updateImageCount();
    }

    /**
     * Shows the file name (the text after the last '/' of address, or the prompt when address is
     * blank) and the title, then rebuilds imagePaths from the server images with no placeholders.
     * An http smallImageUrl is kept as is and any other is appended to prefix, e.g. "/a.jpg"
     * becomes prefix + "/a.jpg". A non-blank cover URL is inserted at index 0 so the adapter flags
     * it as cover.
     */
    private void showThemeImages(ContributeThemeResource resource, String prefix) {
        detailsTipsView.setText(R.string.contribute_theme_can_not_edit_tips);
        detailsTipsLayout.setEnabled(true);
        detailsTipsLayout.setVisibility(View.VISIBLE);
        String address = resource.address;
        String fileName = null;
        if (!StringUtil.isBlank(address)) {
            fileName = address.substring(address.lastIndexOf("/") + 1);
        }
        updateFileAndName(fileName, resource.title);
        imagePaths.clear();
        List<DataImages> images = resource.resourcesImages;
        if (images != null)
            for (DataImages imgs : images) {
                if (imgs.getSmallImageUrl() != null && imgs.getSmallImageUrl().startsWith("http")) {
                    imagePaths.add(imgs.getSmallImageUrl());
                } else {
                    imagePaths.add(prefix + imgs.getSmallImageUrl());
                }
            }
        String cover = resource.coverImage;
        if (!StringUtil.isBlank(cover)) {
            imagePaths.add(0, cover);
        }
        imageAdapter.notifyDataSetChanged();
        fileAddView.setImageResource(R.drawable.contribute_file_delect);
        fileNameView.setVisibility(View.VISIBLE);
    }

    /**
     * Normal-submission counterpart of showThemeResult with more cases: status 10 and 1 fill the
     * waiting-position text unless hideWaiting, status 1 reports submitCount to the callback, and
     * status -1 empties the file and screenshots so the map can be uploaded again.
     */
    private void showResourceResult(DataResource resource) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String opinion = resource.getVerifyOpinion();

        if (opinion == null || opinion.trim().equals("")) opinion = getResources().getString(R.string.contribute_auth_state_tips);
        resourceOpinionView.setText(opinion);
        resourceIdView.setText(getResources().getString(R.string.contribute_id) + resource.getId());

        resourceId = String.valueOf(resource.getId());
        int drawable;
        int submitCount = resource.submitCount;
        switch (resource.getVerifyStatus()) {
            case -1:
                drawable = R.drawable.contribute_result_nopass;
                showResourceImages(resource, true, "http://res.contribute.example/temp");
                break;
            case 10:
                showResourceImages(resource, false, "http://res.contribute.example/temp");
                TextView waitingPos = (TextView) getView().findViewById(R.id.waiting_pos);
                // The text is built from FileSizeUtil.roundUpBucket(queueIndex) and the map label;
                // the last_line divider follows the same visibility as the waiting row.
                waitingPos.setText(context.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(queueIndex),getResources().getString(R.string.label_map)));
                waitingPos.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                drawable = R.drawable.contribute_review;
                break;
            case 1:
                // callback stays null when the no-argument or theme constructor was used, so the
                // count is then not reported.
                if (callback != null) callback.onSubmitCount(submitCount);
                showResourceImages(resource, false, "http://res.contribute.example/temp");
                TextView previewWaitingPos = (TextView) getView().findViewById(R.id.waiting_pos);
                previewWaitingPos.setText(context.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(queueIndex),getResources().getString(R.string.label_map)));
                previewWaitingPos.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                drawable = R.drawable.contribute_preview;
                break;
            case 8:
                drawable = R.drawable.contribute_result_pass;
                showResourceImages(resource, false, "http://img.contribute.example");
                break;
            case 9:
                drawable = R.drawable.contribute_result_lock;
                showResourceImages(resource, false, "http://res.contribute.example/temp");
                break;
            default:
                drawable = R.drawable.contribute_preview;
                break;
        }
        resourceStateView.setImageResource(drawable);
        resourceStateView.setVisibility(View.GONE);
        mapTypeId = resource.getMcType().getId();
        setMapTypeText(resource.getMcType().getTypeName());
        checkMapType(resource.getMcType().getId());
        descEdit.setText(resource.getDescription());
        updateImageCount();
    }

    /**
     * With empty true, as for a rejected submission, the form is reset for a new upload: no file,
     * the title prompt and the five default slots. Otherwise the server file name, title and
     * images are shown, with relative image URLs prefixed and the cover placed first, as in
     * showThemeImages.
     */
    private void showResourceImages(DataResource resource, boolean empty, String prefix) {
        if (empty) {
            detailsTipsLayout.setVisibility(View.GONE);
            imagePaths.clear();
            fileAddView.setImageResource(R.drawable.contribute_file_add);
            hasLocalFile = false;
            filePath = null;
            updateFileAndName((String) null, (String) null);
            fillImageSlots();
            imageAdapter.notifyDataSetChanged();
        } else {
            detailsTipsView.setText(R.string.contribute_can_not_edit_tips);
            detailsTipsLayout.setEnabled(true);
            detailsTipsLayout.setVisibility(View.VISIBLE);
            String address = resource.getAddress();
            if (!StringUtil.isBlank(address)) {
                // The file name is the text after the last '/', e.g. an address ending in
                // "/maps/x.zip" gives "x.zip".
                updateFileAndName(address.substring(address.lastIndexOf("/") + 1), resource.getTitle());
            } else {
                updateFileAndName((String) null, resource.getTitle());
            }
            imagePaths.clear();
            List<DataImages> images = resource.getDataItems();
            if (images != null)
                for (DataImages imgs : images) {
                    if (imgs.getSmallImageUrl() != null && imgs.getSmallImageUrl().startsWith("http")) {
                        imagePaths.add(imgs.getSmallImageUrl());
                    } else {
                        imagePaths.add(prefix + imgs.getSmallImageUrl());
                    }
                }
            String cover = resource.getCoverImage();
            if (!StringUtil.isBlank(cover)) {
                imagePaths.add(0, cover);
            }
            imageAdapter.notifyDataSetChanged();
            fileAddView.setImageResource(R.drawable.contribute_file_delect);
            fileNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed to the three upload calls for progress; only what == 4 is shown. The obj string is
     * split at the comma, e.g. "cover.jpg,42" shows the running text with "cover.jpg" followed by
     * "42%". Messages arriving after onDestroy cleared context are ignored.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            int type = msg.what;
            // progress messages carry "name,percent"
            String message = (String) msg.obj;
            String[] attrs = message.split(",");
            if (type == 4) {
                uploadProgressView.setText(getResources().getString(R.string.contribute_upload_running, attrs[0]) + attrs[1] + "%");
            }
        }
    };
    /**
     * Receives onSubmitCount from showResourceResult; only the details constructor sets it.
     */
    private PublishCallback callback;

    /**
     * First step of a normal publish: asks the server to validate the title for the map type.
     * Success shows the progress text and starts the upload chain on the res host; failure shows
     * the server message and re-enables publishing. The context check ends the call once onDestroy
     * has run.
     */
    private void submitResource(String title) {
        if(context==null){
            return;
        }

        ApiCallback2<JSONObject> callback = new ApiCallback2<JSONObject>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(JSONObject result) {
                if (!isAdded()) {
                    return;
                }
                // The progress text stays visible until a later step fails or the submit finishes,
                // and onDestroy reads it to detect an interrupted upload.
                uploadProgressView.setVisibility(View.VISIBLE);
                uploadCoverImages("http://res.contribute.example");
                clearUploadState();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };
        // Header map, ticket and user id come from the application object; each authenticated
        // request in this class reads them the same way.
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();

        ApiClient.getInstance().validateResource(header, ticket, userId, title, "", McResourceBaseTypeEnums.Map.getCode(), callback);
    }

    /**
     * Sets the file label and the title label: null for either shows its prompt in the light
     * colour, a value is shown in the active colour, with the title prefixed by "标题：".
     */
    private void updateFileAndName(String fileName, String mapName) {
        if (fileName == null) {
            fileNameView.setText(getString(R.string.contribute_map_file_tips));
            fileNameView.setTextColor(Color.parseColor("#ddc4a2"));
        } else {
            fileNameView.setText(fileName);
            fileNameView.setTextColor(Color.parseColor("#e99e29"));
        }
        if (mapName == null) {
            mapNameView.setText(getResources().getString(R.string.contribute_map_name_tips));
            mapNameView.setTextColor(Color.parseColor("#ddc4a2"));
        } else {
            mapNameView.setText("标题：" + mapName);
            mapNameView.setTextColor(Color.parseColor("#724719"));
        }
    }

    /**
     * Copies into the existing list rather than replacing it, so mapTypes keeps the same list
     * object.
     */
    private void setMapTypes(List<MapTypeDataItem> types) {
        mapTypes.clear();
        for (MapTypeDataItem t : types) {
            mapTypes.add(t);
        }
    }

    /**
     * First step of a theme publish: validates the title, keeps the returned selbezoToken (null
     * when the result is null) and starts the upload chain on the upload host.
     */
    private void validateThemeResource(String title) {
        ApiCallback2<ContributeThemeValidateResult> callback = new ApiCallback2<ContributeThemeValidateResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeThemeValidateResult result) {
                if (!isAdded()) {
                    return;
                }
                if (result != null) {
                    selbezoToken = result.selbezoToken;
                } else {
                    selbezoToken = null;
                }
                uploadProgressView.setVisibility(View.VISIBLE);
                uploadCoverImages("http://upload.contribute.example");
                clearUploadState();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };
        ApiClient.getInstance().validateThemeContribute(title, "", McResourceBaseTypeEnums.Map.getCode(), callback);
    }

    /**
     * Checks the items whose id equals mapTypeId and unchecks the rest; with no match every item
     * ends unchecked.
     */
    private void checkMapType(int mapTypeId) {
        for (MapTypeDataItem mapType : mapTypes) {
            if (mapType.getId() == mapTypeId) {
                mapType.setChecked(true);
            } else {
                mapType.setChecked(false);
            }
        }
    }

    /**
     * Updates the n/300 counter under the description, turning it red when the text is exactly 300
     * characters long.
     */
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Keeps the latest text so afterTextChanged can measure it.
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.toString().length() == 300) {
                lengthTipsView.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                lengthTipsView.setTextColor(Color.parseColor("#ddc4a2"));
            }
            lengthTipsView.setText(descEdit.getText().toString().length() + "/" + "300");

        }
    };

    /**
     * Null shows the choose-type prompt in the light colour; a name is shown in the dark colour.
     */
    private void setMapTypeText(String text) {
        if (text == null) {
            mapTypeView.setText(getResources().getString(R.string.contribute_choose_map_type));
            mapTypeView.setTextColor(Color.parseColor("#ddc4a2"));
        } else {
            mapTypeView.setText(text);
            mapTypeView.setTextColor(Color.parseColor("#724719"));
        }
    }

    /**
     * Scroll position stored in onPause and restored in onResume.
     */
    private int scrollY;

    /**
     * Uploads screenshot slots 1 to 4 to hostUrl, leaving slot 0 for uploadTempCover. On success
     * the returned items go to uploadedImages, then the cover upload follows if any real image is
     * selected, else the map archive upload. A failure hides the progress text, shows the message
     * and re-enables publishing.
     */
    private void uploadCoverImages(final String hostUrl) {
        if(context==null){
            return;
        }
        final ApiCallback2<ContributeUploadImagesResult> callback = new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                uploadProgressView.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeUploadImagesResult result) {
                if (!isAdded()) {
                    return;
                }
                uploadedImages = result.getDataItems();
                // With the five real images that validateInput requires, this takes the cover
                // branch.
                if (getSelectedImages().size() > 0) {
                    uploadTempCover(hostUrl);
                } else {
                    uploadMapArchive(hostUrl);
                }

            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
        // The paths at indices 1 to 4 are sent; validateInput requires at least five real images,
        // so those indices exist when this runs from publish.
        ApiClient.getInstance().uploadImages(hostUrl, header, ticket, userId, "2", "2", imagePaths.get(1), imagePaths.get(2), imagePaths.get(3), imagePaths.get(4), uploadHandler, callback);
    }

    /**
     * Resets imagePaths to the empty layout: "-1" (the add slot) at index 0 followed by four "-2"
     * fillers.
     */
    private void fillImageSlots() {
        imagePaths.clear();
        for (int i = 0; i < 5; i++) {
            // 第一张为封面
            String image = "-2";
            if (i == 0) {
                image = "-1";
            }
            imagePaths.add(image);
        }
    }


    /**
     * Opens the preview at indexInList among the real images and ignores positions outside that
     * list; the chosen index comes back as pos under IMAGE_PREVIEW.
     */
    private void previewImage(int indexInList) {
        ArrayList<String> list = getSelectedImages();
        int pos = indexInList;
        if (pos < 0 || indexInList >= list.size()) return;
        Intent intent = new Intent(context, PreviewImageContributeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("allfilelist", list);
        intent.putExtra("pickNum", list.size());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pos", pos);
        startActivityForResult(intent, IMAGE_PREVIEW);
    }


    /**
     * Uploads the cover at imagePaths index 0 through the temporary-image path, keeps the first
     * returned item as coverImageItem, then runs uploadMapArchive on the same host.
     */
    private void uploadTempCover(final String hostUrl) {
        if(context==null){
            return;
        }
        ApiCallback2<ContributeUploadImagesResult> callback = new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                uploadProgressView.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeUploadImagesResult result) {
                if (!isAdded()) {
                    return;
                }
                // One image was sent, so the first returned item is the cover.
                coverImageItem = result.getDataItems().get(0);
                uploadMapArchive(hostUrl);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
        ApiClient.getInstance().uploadTempImage(hostUrl, header, ticket, userId, "700", "2", imagePaths.get(0), uploadHandler, "/pub/app/uploadImagesTemporary", callback);
    }

    /**
     * Shows loading and asks whether the user may contribute maps, sending the app versionCode, or
     * an empty string if the package lookup throws. A failure shows the retry layout with the
     * server message; on success the returned types are copied only while mapTypes is still empty,
     * so types given to the theme constructor stay.
     */
    private void checkPublishAuth() {
        showLoading();
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
        String version = "";
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = String.valueOf(pinfo.versionCode);
        } catch (Exception ex) {

        }
        ApiClient.getInstance().checkContributeAuth(header, ticket, userId, McResourceBaseTypeEnums.Map.getCode(), version, new ApiCallback2<ContributeCheckAuthResult>() {
            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showToast(context, msg);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if(connectDescView!=null)connectDescView.setText(msg);
            }

            @Override
            public void onApiSuccess(ContributeCheckAuthResult result) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                // The size check stops this from replacing a list that is already filled.
                if (result.getTypes() != null && mapTypes.size() == 0) {
                    setMapTypes(result.getTypes());
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Theme submissions upload to a different server path than normal ones. The final submit step
     * follows for both.
     */
    private void uploadMapArchive(String hostUrl) {
        if(context==null){
            return;
        }
        // On success the first returned file item becomes mapFileItem and submitPublish runs; a
        // failure behaves like the other chain steps.
        ApiCallback2<ContributeUploadFileResult> callback = new ApiCallback2<ContributeUploadFileResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                uploadProgressView.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeUploadFileResult result) {
                if (!isAdded()) {
                    return;
                }
                mapFileItem = result.getDataItems().get(0);
                submitPublish();
            }


            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
        String uploadPath = "mc/contribute/map";
        if (editTheme != null) uploadPath = "mc/collect/map";

        ApiClient.getInstance().uploadFile(hostUrl, header, ticket, userId, uploadPath, filePath, uploadHandler, callback);
    }

    /**
     * Fetches the saved submission for resourceId with this fragment as the callback, so the
     * result arrives in onApiSuccess and is shown by showResourceResult.
     */
    private void loadDetails() {
        Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
        String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
        long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
        ApiClient.getInstance().getContributeDetails(header, ticket, userId, resourceId, this);
    }

    /**
     * Theme counterpart of loadDetails: failures go to the fragment's onApiFailure, which shows
     * the retry layout, and a non-null result is shown by showThemeResult.
     */
    private void loadThemeDetails() {

        ApiClient.getInstance().getThemeContributeDetails(resourceId, new ApiCallback2<ContributeThemeDetailsResult>() {


            @Override
            public void onApiFailure(int code, String msg) {
                MapPublishFragment.this.onApiFailure(code, msg);
            }

            @Override
            public void onApiSuccess(ContributeThemeDetailsResult result) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                if (result != null) {
                    showThemeResult(result.resources);
                }

            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });

    }

    View.OnFocusChangeListener focusListener = new FocusKeyboardListener(this);

    /**
     * Looks up the views and wires listeners, so it needs the fragment's view, which exists by
     * onActivityCreated. Outside details mode the draft is loaded, then refreshMapType labels the
     * type if types are already loaded.
     */
    private void initViews() {
        coverImageNumView = (TextView) getView().findViewById(R.id.cover_image_num);
        lengthTipsView = (TextView) getView().findViewById(R.id.length_tips);
        selectedPicList = (RecyclerView) getView().findViewById(R.id.selected_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedPicList.setLayoutManager(layoutManager);
        imageAdapter = new ImageAdapter();
        selectedPicList.setAdapter(imageAdapter);
        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTipsView = (TextView) getView().findViewById(R.id.details_tips);
        copyrightView = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightView.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        mapNameView = (TextView) getView().findViewById(R.id.edit_map_name);
        descEdit = (EditText) getView().findViewById(R.id.edit_map_desc);
        mapTypeView = (TextView) getView().findViewById(R.id.map_type_tv);
        uploadProgressView = (TextView) getView().findViewById(R.id.upload_progress);
        mapTypeView.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        descEdit.addTextChangedListener(textWatcher);
        descEdit.setOnFocusChangeListener(focusListener);
        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        resourceIdView = (TextView) getView().findViewById(R.id.resource_id);
        resourceOpinionView = (TextView) getView().findViewById(R.id.resource_opinion);
        resourceStateView = (ImageView) getView().findViewById(R.id.resource_state);
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        // Hidden until a server result is shown; saveDraft treats a hidden feedbackLayout as an
        // editable form.
        feedbackLayout.setVisibility(View.GONE);
        fileAddView = (ImageView) getView().findViewById(R.id.c_file_add);
        fileNameView = (TextView) getView().findViewById(R.id.c_file_name);
        fileAddView.setOnClickListener(this);
        if (!fromDetails) {
            loadDraft();
        }
        refreshMapType();
    }

    /**
     * Restores the saved form: type id, description, zip file and screenshot slots. The images
     * come as one ';'-joined string such as "a.jpg;-1;-2;-2;-2;", whose trailing empty part
     * String.split drops. Placeholders are kept, local paths only while their file exists, and
     * fillEmptySlots pads back to five; an empty string gives the default layout.
     */
    private boolean loadDraft() {
        ContributeDraft bean = ContributeUtil.loadDraft(context);
        mapTypeId = bean.getTypeId();
        if (StringUtil.isBlank(bean.getName())) {
            updateFileAndName((String) null, (String) null);
        }
        if (mapTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(getMapTypeName(mapTypeId));
            checkMapType(mapTypeId);
        }
        descEdit.setText(bean.getDescription());
        filePath = bean.getFilePath();
        // applyZipFile itself ignores null, empty and non-zip paths.
        if (!"".equals(filePath)) {
            applyZipFile();
        }
        imagePaths.clear();
        String images = bean.getImages();
        if (!images.equals("")) {
            String[] pathList = images.split(";");
            for (String p : pathList) {
                // Placeholders are kept as they are; any other entry is kept only if its file
                // still exists.
                if (p.equals("-1") || p.equals("-2")) {
                    imagePaths.add(p);
                } else {
                    try {
                        File file = new File(p);
                        if (file.exists()) {
                            imagePaths.add(p);
                        }
                    } catch (Exception ex) {
                    }

                }
            }
            fillEmptySlots();
        } else {
            fillImageSlots();
        }
        updateImageCount();
        return true;
    }

    /**
     * Resets the form after a successful publish, including the stored draft and resourceId, so
     * the next publish starts from an empty form.
     */
    private void clearForm() {
        scrollView.scrollTo(0, 0);
        updateFileAndName((String) null, (String) null);
        descEdit.setText("");
        fileAddView.setImageResource(R.drawable.contribute_file_add);
        hasLocalFile = false;
        filePath = null;
        ContributeUtil.clearDraft(context);
        resourceId = null;
        imagePaths.clear();
        fillImageSlots();
        imageAdapter.notifyDataSetChanged();
        mapTypeId = -1;
        setMapTypeText(null);
        updateImageCount();
    }

    /**
     * Builds the type list each time it opens; tapping an item checks only that item, closes the
     * dialog and stores its id and name. mapTypeDialog is created in onActivityCreated, so this
     * relies on that having run.
     */
    private void showMapTypeDialog(){
        LayoutInflater factory = LayoutInflater.from(context);
        View v = factory.inflate(R.layout.contribute_map_type_list, null);
        ListView lv = (ListView) v.findViewById(R.id.listview);
        lv.setAdapter(new MapTypeAdapter2(context, mapTypes));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (MapTypeDataItem item : mapTypes) {
                    item.setChecked(false);
                }
                mapTypes.get(position).setChecked(true);
                mapTypeDialog.dismiss();
                mapTypeId = mapTypes.get(position).getId();
                setMapTypeText(mapTypes.get(position).getTypeName());
            }

        });
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.setCancelable(true);
        mapTypeDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450)));
        mapTypeDialog.show();
    }
    /**
     * Logs a statistics event and opens FolderSelectActivity with the canAddon flag; the chosen
     * path and isAddon flag come back under FILE_PICKER_BTN_CLICK, routed through the parent
     * fragment as in cropImage.
     */
    private void openFolderPicker(){
        StatisticsUtil.onEvent(context, "publish_map_from_my_resource", null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("canAddon", canAddon);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, FILE_PICKER_BTN_CLICK);
        } else {
            startActivityForResult(intent, FILE_PICKER_BTN_CLICK);
        }
    }
    /**
     * Updates the type label only when types are loaded; with none loaded it leaves the label
     * unchanged.
     */
    private void refreshMapType() {
        if (mapTypes != null && mapTypes.size() > 0) {
            if (mapTypeId == -1) {
                setMapTypeText(null);
            } else {
                setMapTypeText(getMapTypeName(mapTypeId));
                checkMapType(mapTypeId);
            }
        }
    }
    /**
     * Accepts only a path ending in .zip whose file name passes StringUtil.fullMatch; on a failed
     * check it shows a toast and sets filePath to "". On success the title is the file name
     * without extension, e.g. "/sdcard/maps/Castle.zip" shows file "Castle.zip" and title
     * "Castle".
     */
    private void applyZipFile() {
        if (filePath != null && !filePath.equals("") && filePath.endsWith(".zip")) {
            String validateFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            if (!StringUtil.fullMatch(validateFileName)) {
                ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_filename_contains_other));
                filePath = "";
            } else {
                fileAddView.setImageResource(R.drawable.contribute_file_delect);
                fileNameView.setVisibility(View.VISIBLE);
                hasLocalFile = true;
                updateFileAndName(validateFileName, filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
            }
        }
    }
    private boolean validateInput() {
        int msg = 0;
        if (filePath !=null && !"".equals(filePath)) {
            File mapFile = new File(filePath);
            if (!mapFile.exists()) {
                msg = R.string.contribute_file_has_delete_toast;
            } else if (mapFile.length() > 50 * 1024 * 1024) {
                msg = R.string.contribute_file_large_toast;
            } else if (mapTypeId == -1) {
                msg = R.string.contribute_no_choose_map_toast;
            } else if (descEdit.getText().toString().trim().equals("")) {
                msg = R.string.contribute_no_desc_toast;
            } else if (descEdit.getText().toString().length() < 20) {
                msg = R.string.contribute_desc_less_toast;
            } else if (!agreedCopyright) {
                msg = R.string.contribute_no_check_auth_toast;
            } else if (getSelectedImages().size() < 5) {
                msg = R.string.contribute_no_choose_image_toast;
            }else return true;

        }else{
            msg=R.string.contribute_no_choose_map_resource_toast;
        }
        ToastUtil.showToast(context, context.getResources().getString(msg));
        return false;
    }


    /**
     * Stores the title label text, type, description, ';'-joined slots and file path through
     * ContributeUtil, but only while feedbackLayout is hidden, that is, while the form is not
     * showing a loaded submission. Placeholders are saved too, so loadDraft restores the same slot
     * layout.
     */
    private void saveDraft() {
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft bean = new ContributeDraft();
            bean.setName(mapNameView.getText().toString());
            bean.setTypeId(mapTypeId);
            bean.setDescription(descEdit.getText().toString());
            if (imagePaths.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String image : imagePaths) {
                    sb.append(image + ";");
                }
                bean.setImages(sb.toString());
            }
            bean.setFilePath(filePath);
            ContributeUtil.saveDraft(context, bean);
        }
    }

    /**
     * Drops the outputs of an upload chain: uploaded images, cover and file item.
     */
    private void clearUploadState() {
        uploadedImages = null;
        coverImageItem = null;
        mapFileItem = null;
    }

    /**
     * Last step of both chains; a theme submission goes to the theme, a normal one to resourceId.
     * It needs mapFileItem from uploadMapArchive, and coverImageItem when a cover was uploaded;
     * without a cover an empty string is sent.
     */
    private void submitPublish() {
        // Success re-enables publishing, sets RESULT_OK on the activity and deletes the picked
        // source file if it came from the folder picker; in details mode ActivityDetailsActivity
        // then finishes, otherwise the form and draft are cleared and ContributeUtil is told of
        // the publish.
        ApiCallback2<ContributeSubmitResult> callback = new ApiCallback2<ContributeSubmitResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                uploadProgressView.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
                canPublish = true;
            }

            @Override
            public void onApiSuccess(ContributeSubmitResult result) {
                if (!isAdded()) {
                    return;
                }
                uploadProgressView.setVisibility(View.GONE);
                canPublish = true;
                ToastUtil.showToast(context, getResources().getString(R.string.contribute_publish_success));
                getActivity().setResult(Activity.RESULT_OK);
                deleteSourceFile();
                if (fromDetails) {
                    ((ActivityDetailsActivity) context).finish();
                } else {
                    clearForm();
                    if (editTheme != null) ContributeUtil.onThemePublished(context, editTheme.themeName);
                    else ContributeUtil.onPublished(context);
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        };

        // Without an uploaded cover the submit carries an empty cover string.
        String cover = "";
        if (coverImageItem != null) {
            cover = coverImageItem.getBigImageUrl();
        }
        String clientVersion = "";
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            clientVersion = String.valueOf(pinfo.versionCode);
        } catch (Exception ex) {

        }
        // The title label is the fallback; with a file path the name is the file name without
        // extension, e.g. "Castle" for ".../Castle.zip".
        String resourceName = mapNameView.getText().toString();

        if (filePath != null) {
            resourceName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
        }
        String gameVersion = McInstallInfoUtil.getMCVersion(context);

        String desc = ContributeUtil.filterText(descEdit.getText().toString());
        String mcmcToken = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());
        // Reads level.dat from the folder under ResourceCache.getMapDir() named after the zip and
        // sends its network version, or an empty string when no level loads.
        final String uri = ResourceCache.getMapDir() + File.separator + resourceName ;
        Level level = GameWorldManager.loadLevel(new File(uri,"level.dat"));
        String networkVersion = "";
        if (level != null)
            networkVersion = String.valueOf(level.getNetworkVersion());
        // addonId is sent only when the map is an addon and addons are allowed, else -1; the field
        // sourceId is sent only when GameWorldManager.getInstallType() returns 2, else -1.
        int addon = canAddon && isAddon ? addonId : -1;
        long sourceId = GameWorldManager.getInstallType() == 2 ? this.sourceId : -1;
        // A normal submit authenticates with header, ticket and user id and targets resourceId; a
        // theme submit sends the encoded token and targets editTheme.id instead.
        if (editTheme == null) {
            Map<String, String> header = ((MyApplication) (context.getApplicationContext())).getHeaderMap();
            String ticket = ((MyApplication) (context.getApplicationContext())).getTicket();
            long userId = ((MyApplication) (context.getApplicationContext())).getLoginUserId();
            ApiClient.getInstance().submitContribute(networkVersion, header, ticket, userId, gameVersion == null ? "" : gameVersion, clientVersion, "", resourceId,
                    String.valueOf(mapTypeId), "1", "", "", resourceName, desc, cover,
                    Long.toString(mapFileItem.getObjectSize()), mapFileItem.getUrl(), uploadedImages, callback);
            return;
        }
        ApiClient.getInstance().submitThemeContribute(sourceId, addon, networkVersion, mcmcToken, gameVersion == null ? "" : gameVersion, clientVersion, "", editTheme.id,
                String.valueOf(mapTypeId), "1", "", "", resourceName, desc, cover,
                Long.toString(mapFileItem.getObjectSize()), mapFileItem.getUrl(), uploadedImages, callback);
    }


    /**
     * Removes the picked zip only when it came from the folder picker; errors are printed and
     * ignored.
     */
    private void deleteSourceFile() {
        if (shouldDeleteSource) {
            try {
                if (!StringUtil.isBlank(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
    }

    /**
     * Opens the image chooser with the real images already chosen and a limit of five; the
     * returned selection replaces imagePaths under IMAGE_PICKER_BTN_CLICK. This picker is started
     * from this fragment itself, not through the parent.
     */
    private void openImagePicker() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist", getSelectedImages());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pickNum", 5);
        startActivityForResult(intent, IMAGE_PICKER_BTN_CLICK);
    }

    /**
     * Returns the real images in slot order, skipping "-1" and "-2"; e.g. [a, b, -1, -2, -2] gives
     * [a, b]. Its size drives the counter and validateInput.
     */
    private ArrayList<String> getSelectedImages() {
        ArrayList<String> images = new ArrayList<String>();
        for (String image : imagePaths) {
            if (image.equals("-2") || image.equals("-1")) continue;
            images.add(image);
        }
        return images;
    }

    /**
     * Pads imagePaths to five entries, adding one "-1" add slot if none is present and "-2" for
     * the rest; e.g. [a, b] becomes [a, b, -1, -2, -2]. A list of five or more is left as it is,
     * so a full list has no add slot.
     */
    private void fillEmptySlots() {
        while (imagePaths.size() < 5) {
            // 第一张为封面
            String image = "-2";
            if (!imagePaths.contains("-1")) {
                image = "-1";
            }
            imagePaths.add(image);
        }
    }

    /**
     * Runs on resume: drops local images whose file has gone, keeping placeholders and http URLs,
     * then pads and redraws. It walks from the end so removals don't shift the indices still to be
     * visited.
     */
    private void removeMissingImages() {
        for (int i = imagePaths.size() - 1; i >= 0; i--) {
            String image =imagePaths.get(i);
            if (image.equals("-2") || image.equals("-1") || image.startsWith("http")) continue;
            try {

                File file = new File(image);
                if (!file.exists()) {
                    imagePaths.remove(image);
                }
            } catch (Exception ex) {
            }
        }
        fillEmptySlots();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Reapplies the draft's title and type when the page is shown again. Every type is unchecked
     * first, so a draft type missing from the list leaves nothing checked. A saved name equal to
     * the title prompt counts as no name, since saveDraft stores whatever the label shows.
     */
    public void refreshFromDraft() {
        for (MapTypeDataItem item : mapTypes) {
            item.setChecked(false);
        }
        ContributeDraft bean = ContributeUtil.loadDraft(context);
        if (bean == null) return;
        mapTypeId = bean.getTypeId();
        if (!StringUtil.isBlank(bean.getName())&&!bean.getName().equals(getString(R.string.contribute_map_name_tips))) {
            updateFileAndName( null, bean.getName());
        } else {
            updateFileAndName((String) null, (String) null);
        }
        if (mapTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(getMapTypeName(mapTypeId));
            checkMapType(mapTypeId);
        }

    }

    /**
     * Shows the number of real images out of five, e.g. "(3/5)".
     */
    public void updateImageCount() {
        coverImageNumView.setText(getString(R.string.contribute_map_screenshot, "(" + getSelectedImages().size() + "/5)"));
    }

    /**
     * Sets context first, since initViews, loadDraft and the callbacks read it, then builds the
     * views and the type dialog. In details mode it loads the submission (theme details when
     * hideWaiting, else the auth check plus details) or, offline, shows the retry layout with the
     * no-network text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = this.getActivity();
        initViews();
        mapTypeDialog = new Dialog(context,
                R.style.loading_dialog);
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);

        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // Retry button: offline it only shows a toast; online it hides the retry layout and
        // repeats the details load in details mode, asking for auth only while no types are
        // loaded.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!NetToolUtil.isNetworkAvailable(context)){
                    MapPublishFragment.this.showConnectNetToast();
                }else{
                    connectLayout.setVisibility(View.GONE);
                    if (fromDetails) {
                        showLoading();
                        if (hideWaiting) {
                            loadThemeDetails();
                        } else {
                            loadDetails();
                            if (mapTypes.size() == 0) {
                                checkPublishAuth();
                            }
                        }
                    }
                }
            }
        });
        if (fromDetails) {
            if(NetToolUtil.isNetworkAvailable(context)) {
                showLoading();
                if (hideWaiting) {
                    loadThemeDetails();
                } else {
                    checkPublishAuth();
                    loadDetails();
                }
            }else{
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if(connectDescView!=null)connectDescView.setText(context.getResources().getString(R.string.no_wifi_map));
            }
        }


    }


    /**
     * Handles each picker result; the isAdded check stops work once the fragment is detached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(!isAdded()){
            return;
        }
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Uri uri = data.getData();
                    cropImage(uri);
                }
                break;
            // Code 2 is the crop result: a cancel returns quietly and a missing output file shows
            // a failure toast.
            case 2:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg");
                if (!file.exists()) {
                    ToastUtil.showAppToast(context.getApplicationContext(), "图片裁剪失败");
                    return;
                }
                BitmapFactory.decodeFile(file.getAbsolutePath());
                break;
            // A picked map: keeps its path and addon flag, marks it for deletion after publishing
            // and checks it with applyZipFile.
            case FILE_PICKER_BTN_CLICK:
                if (data != null) {
                    filePath = data.getStringExtra("path");
                    isAddon = data.getBooleanExtra("isAddon", false);
                    shouldDeleteSource = true;
                    applyZipFile();

                }
                break;
            // The chooser returns the full new selection, which replaces every slot before padding
            // back to five.
            case IMAGE_PICKER_BTN_CLICK:
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("filelist");
                    imagePaths.clear();
                    imagePaths.addAll(bundle.getStringArrayList("filelist"));
                    fillEmptySlots();
                    imageAdapter.notifyDataSetChanged();
                    updateImageCount();
                }
                break;
            // Moves the previewed image to index 0 so it becomes the cover, e.g. pos 2 in [a, b,
            // c, -1, -2] gives [c, a, b, -1, -2]; an invalid pos or missing data changes nothing.
            case IMAGE_PREVIEW:
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos < imagePaths.size() && pos >= 0) {
                        String path = imagePaths.remove(pos);
                        imagePaths.add(0, path);
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                imageAdapter.notifyDataSetChanged();
                updateImageCount();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copyright_iv:
                if (agreedCopyright) {
                    agreedCopyright = false;
                    copyrightView.setImageResource(R.drawable.check_off);
                } else {
                    agreedCopyright = true;
                    copyrightView.setImageResource(R.drawable.check_on);
                }
                break;
            case R.id.click_look:
                Intent intent = new Intent(context, WebNormalActivity.class);
                // Opens the guide article in the in-app web page, with its path made absolute by
                // ContributeUtil.getFullUrl.
                intent.putExtra("contribute_url", ContributeUtil.getFullUrl("/box/article/app/72949.html"));
                startActivity(intent);
                break;
            // With a file attached it is removed (the picked source is deleted if flagged) and the
            // labels reset; otherwise the folder picker opens.
            case R.id.c_file_add:
                if (hasLocalFile) {
                    fileAddView.setImageResource(R.drawable.contribute_file_add);
                    hasLocalFile = false;
                    deleteSourceFile();
                    filePath = null;
                    updateFileAndName((String) null, (String) null);
                } else {
                    openFolderPicker();
                }
                break;
            case R.id.map_type_tv:
            case R.id.map_type_click_iv:
                showMapTypeDialog();
                break;

            // After validateInput passes, canPublish decides whether a new chain starts; while one
            // runs the user only gets the waiting toast. The title sent is the file label text.
            case R.id.publish_bt:
                if (validateInput()) {
                    if (canPublish) {
                        String title = fileNameView.getText().toString();
                        title.length();
                        if (editTheme != null) {
                            validateThemeResource(title);
                        } else {
                            submitResource(title);
                        }
                        // Cleared right after the chain starts, so further taps are refused until
                        // a callback sets it again.
                        canPublish = false;
                    } else {
                        ToastUtil.showToast(context, context.getResources().getString(R.string.contribute_waiting_server));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates with no parent, so the layout's root is not attached to a container here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mycontribute_publish_fragment_include, null);
    }

    /**
     * Saves the draft unless in details mode, warns if the progress text shows an upload still
     * running, then clears context so the upload handler and the upload steps return early.
     */
    @Override
    public void onDestroy() {
        if (!fromDetails) {
            saveDraft();
        }
        if (coverBitmap != null) {
            coverBitmap.recycle();
        }
        if (uploadProgressView.getVisibility() == View.VISIBLE) {
            ToastUtil.showToast(context, "上传中断，请重新投稿");
        }
        context = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stores the scroll offset so onResume can restore it.
        scrollY = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restores the scroll offset, then drops images whose files vanished while paused.
        scrollView.scrollTo(0, scrollY);
        removeMissingImages();
        super.onResume();
    }

    /**
     * On each later visibility after the first, title and type are reloaded from the draft.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
            } else {
                refreshFromDraft();
            }
        }
    }

    /**
     * Failure of the details request, and through loadThemeDetails of the theme request: hides
     * loading, shows a toast and shows the retry layout with the message.
     */
    @Override
    public void onApiFailure(int code, String msg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        ToastUtil.showToast(context, msg);
        connectLayout.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        if(connectDescView!=null)connectDescView.setText(msg);
    }

    /**
     * A non-null details result fills the form through showResourceResult.
     */
    @Override
    public void onApiSuccess(ContributeDetailsResult result) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (result != null) {
            showResourceResult(result.getResources());
        }
    }

    /**
     * Lets ApiCallback2 drop results once the fragment is detached.
     */
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * Shows one imagePaths entry per item; holders are recycled, so state set for one slot can
     * carry into another unless the bind code resets it.
     */
    private class ImageAdapter extends RecyclerView.Adapter {

        public ImageViewHolder createItemHolder(ViewGroup parent, int pos) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_contribute_recycleview, parent, false);
            return new ImageViewHolder(view);
        }


        public void bindItemHolder(final ImageViewHolder holder, final int pos) {
            final String path = imagePaths.get(pos);
            ImageView coverLabel = holder.coverFlag;
            // Only slot 0 shows the cover flag.
            if (pos == 0) {
                coverLabel.setVisibility(View.VISIBLE);
            } else {
                coverLabel.setVisibility(View.GONE);
            }
            // "-2" is a plain filler: a line image with no click listener, which also clears a
            // listener left by a recycled holder.
            if (path.equals("-2")) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.imageView.setImageResource(R.drawable.contribute_cover_line_tmp);
                holder.imageView.setOnClickListener(null);
            } else if (path.equals("-1")) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.imageView.setImageResource(R.drawable.contribute_cover_line);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImagePicker();
                    }
                });
            } else {
                //显示预览

                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Server URLs are loaded by ImageLoader and get no preview click.
                if(path.startsWith("http")){
                    ImageLoader.displayImage(getActivity(), path, holder.imageView);
                    return;
                }else{
                    // Decodes only the bounds to get the aspect ratio without loading pixels; the
                    // thumbnail is 100dp high and its width scales with it, e.g. a 1600x900 image
                    // at 300px height gets about 533px width. A file whose bounds can't be read
                    // gets no image and no preview click.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int originW = options.outWidth;
                    int originH = options.outHeight;
                    if(originW>0&&originH>0){
                        int m = DisplayUtil.dip2px(context, 100);
                        float ratio = originW / (float) originH;
                        ImageLoader.displayLocalImage(getActivity(), new File(path), holder.imageView, (int) (m * ratio), m, true, null);
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewImage(pos);
                            }
                        });
                    }
                }

                // Each real image gets a remove button that deletes this slot, pads back to five
                // and refreshes the counter.
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imagePaths.remove(pos);
                        fillEmptySlots();
                        imageAdapter.notifyDataSetChanged();
                        updateImageCount();
                    }
                });
                return;
            }
            holder.removeButton.setVisibility(View.GONE);
            return;
        }

        @Override
        public int getItemCount() {

            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindItemHolder((ImageViewHolder) vh, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }
    }

    /**
     * Holds the image, the remove button and the cover flag of one slot item.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton removeButton;
        public ImageView coverFlag;

        public ImageViewHolder(View view) {
            super(view);
            if (view != null) {
                imageView = (ImageView) view.findViewById(R.id.image);
                removeButton = (ImageButton) view.findViewById(R.id.btn_remove);
                coverFlag = (ImageView) view.findViewById(R.id.cover_image_flag);
            }
        }

    }




}
