/*
 * Lets the user fill in a contribution form (name, short and long descriptions, a type, one file
 * picked from storage and five screenshots), keeps it as a local draft and publishes it. On
 * creation it fetches the type list from the server and then restores the draft. Publishing runs
 * validateInput, then a server validation call that returns a token, then uploads the screenshots
 * one at a time through the uploader's progress callback, then the picked file, and finally calls
 * submitContribute with the collected URLs. imagePaths is shared by the screenshot strip, the
 * draft and the upload chain, and publishReady blocks a second publish while one is running.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageContributeActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.YYCloudUploader;
import com.selbezo.apiutil.MD5;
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
 * All clicks registered in initViews come to the single onClick below, which dispatches on the
 * view id.
 */
public class PublishModeFragment extends BaseLoadingFragment implements
        OnClickListener {

    /**
     * Set in onActivityCreated and set to null in onDestroy; the progress handler and
     * submitPublish check it so that callbacks arriving after destruction do nothing.
     */
    Context context;
    private Dialog typeDialog;
    private LinearLayout connectLayout;
    private TextView connectDescTv;
    /**
     * Sent to the server as 1 when true and 0 when false by submitPublish.
     */
    private boolean canContribute = true;

    private EditText subDescEt;

    private TextView screenshotCountTv;
    private EditText mapDescEt;
    private TextView mapTypeTv;

    private TextView descLengthTv;
    private TextView nameLengthTv;
    private TextView resourceIdTv;
    private TextView resourceOpinionTv;
    private ImageView resourceStateIv;
    private View feedbackLayout;

    private TextView coverFileNameTv;
    private TextView coverFileTipsTv;
    /**
     * Path of the file picked through FolderSelectActivity (request 3) or restored from the draft.
     * validateInput checks that it exists and is at most 30 MB, its MD5 goes to both server calls,
     * and it is uploaded last, after all screenshots.
     */
    private String coverFilePath;
    private String pendingPath;

    private ImageView copyrightIv;
    private EditText modeNameEt;
    private View detailsTipsLayout;
    private TextView detailsTipsTv;
    private boolean copyrightAgreed = true;

    private View officialRuleLayout;
    private ImageView ruleIv;
    private TextView subDescLengthTv;

    /**
     * Types offered in the type dialog, filled from loadEditInfo. Each item's checked flag marks
     * the current choice for the dialog's adapter.
     */
    private ArrayList<ModVersionDataItem> modVersions = new ArrayList<ModVersionDataItem>();
    /**
     * Each entry is either a real image path or a slot marker, and removeMissingImages pads the
     * list to five entries. Index 0 is drawn with the cover flag and is uploaded first, into
     * bigImageItem.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private RecyclerView selectedPicList;
    /**
     * -1 means no type is chosen; validateInput rejects that value and showModeType then shows the
     * prompt text.
     */
    private int modeId = -1;
    /**
     * Set to false when a publish starts, and back to true on a validation failure, an upload
     * failure, or either submit outcome.
     */
    private boolean publishReady = true;
    /**
     * Token returned by validateContribute. submitPublish passes it through XorCipher before
     * sending it.
     */
    private String selbezoToken;
    /**
     * The first visible hint is skipped because onActivityCreated already loads the draft; later
     * hints call reloadDraft.
     */
    private boolean firstVisible = true;

    /**
     * Saved in onPause and restored in onResume so the form keeps its scroll position.
     */
    private int scrollY;
    private ScrollView scrollView;

    View.OnFocusChangeListener focusListener = new FocusHintListener(this);

    private TextView uploadProgressTv;

    /**
     * Set to "/" plus the full storage key as soon as the picked file's upload starts, and sent as
     * coverUrl on submit.
     */
    private String coverUrl;
    /**
     * Size entries for the screenshots after the first. It is created or cleared when validation
     * succeeds, so a retried publish starts from an empty list.
     */
    private List<ContributeImageItem> bigImageItems;
    /**
     * Created on the first upload and reused afterwards; the progress callback reads its current
     * task to get the percentage.
     */
    private YYCloudUploader uploader;

    /**
     * Size entry for the first screenshot; submitPublish sends its URL as the big image URL.
     */
    private ContributeImageItem bigImageItem;

    /**
     * Linear search by id. It returns null when no type matches, and showModeType then shows the
     * choose-type prompt.
     */
    private String findAttributeName(int attributeId) {
        for (ModVersionDataItem item : modVersions) {
            if (item.attributeId == attributeId)
                return item.attributeName;
        }
        return null;
    }

    /**
     * Index into imagePaths of the screenshot being uploaded. Each completed transfer increments
     * it, and it is reset to 0 at the start of a run and after the picked file's upload.
     */
    private int uploadIndex = 0;
    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates the
     * fragment, so progress text posted from the upload callback is applied on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            int what = msg.what;
            // msg.obj has the form "name,percent". For example, "shot.jpg,42" gives parts[0]
            // "shot.jpg" and parts[1] "42", which are put into the progress string followed by
            // "%".
            String obj = (String) msg.obj;
            String parts[] = obj.split(",");
            // Only message code 4, the upload-progress update, is handled.
            switch (what) {
                case 4:
                    uploadProgressTv.setText(getResources().getString(R.string.contribute_upload_running, parts[0])
                            + parts[1] + "%");
                    break;
            }

        }
    };

    /**
     * Uploads one file and, from its completion event, starts the next one, so the steps run
     * strictly in sequence: every imagePaths entry as type 0, then the picked file as type 1, then
     * submitPublish. Any other type passes a null file.
     */
    private void uploadFile(final int type, final String fileName,
                            final String filePath) {
        // Both keys begin with the current time in milliseconds, so repeated uploads of the same
        // file name get distinct keys. Screenshots use the short fileKey, and the picked file uses
        // the full key.
        String key = "mcresource/common/contribute/mod/"
                + System.currentTimeMillis() + "/" + fileName;
        String fileKey = System.currentTimeMillis() + "/" + fileName;
        File uploadFile;
        // Screenshots are compressed into the cache path built from fileKey before upload, and the
        // compressed file's dimensions are read into a ContributeImageItem whose URL is "/" plus
        // fileKey.
        if (type == 0) {
            // 地图预览图
            if (uploadIndex == 0) {
                //首图为一张
                uploadFile = ImageUtil.compressFileToSize(filePath, ContributeUtil.getImageCachePath(fileKey), 1024);
                //获取大图的宽和高
                bigImageItem = new ContributeImageItem();
                bigImageItem.setBigImageUrl("/" + fileKey);
                BitmapUtil.readImageSize(uploadFile, bigImageItem);
            } else {
                //otherimage为多张
                uploadFile = ImageUtil.compressFileToSize(filePath, ContributeUtil.getImageCachePath(fileKey), 1024);

                ContributeImageItem item = new ContributeImageItem();
                item.setBigImageUrl("/" + fileKey);
                //获取大图的宽和高
                BitmapUtil.readImageSize(uploadFile, item);
                bigImageItems.add(item);
            }
        } else if (type == 1) {
            // The picked file is uploaded as is, without compression; fileKey is switched to the
            // full key so the stored object matches coverUrl.
            coverUrl = "/" + key;
            uploadFile = new File(filePath);
            fileKey = key;
        } else {
            uploadFile = null;
        }

        final int tempType = type;
        final String curFileName = fileName;
        uploader.upload(uploadFile, fileKey, filePath,
                new UiProgressListener() {

                    @Override
                    public void HandlePersistableTransfer(
                            PersistableTransfer persistableTransfer) {
                    }

                    @Override
                    public void HandleProgressChanged(ProgressEvent progressEvent) {
                        // A new Message is built for every progress event. The percentage is the
                        // task's transferred value times 100 cast to int, which truncates it, so
                        // 0.427 would show as 42.
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = curFileName
                                + ","
                                + (int) (uploader.getUploadTask().getProgress()
                                .getPercentTransferred() * 100);
                        handler.sendMessage(msg);
                        // Example trace with five entries: the completions at indices 0 to 4 raise
                        // uploadIndex to 5, which equals the list size, so the picked file is
                        // uploaded next. Its completion takes the else branch, which resets the
                        // index and submits.
                        if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
                            uploadIndex += 1;
                            if (tempType == 0) {
                                if (uploadIndex < imagePaths.size()) {
                                    String nextImagePath = imagePaths.get(uploadIndex);
                                    String nextImageName = ContributeUtil.getUploadFileName(true, nextImagePath);
                                    uploadFile(0, nextImageName, nextImagePath);
                                } else {
                                    uploadFile(1, ContributeUtil.getUploadFileName(false, coverFilePath), coverFilePath);
                                }
                            } else {
                                uploadIndex = 0;
                                submitPublish();
                            }
                        } else if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT && isAdded()) {
                            uploadProgressTv.setVisibility(View.GONE);
                            ToastUtil.showToast(context, "上传中断，请重新投稿");
                            publishReady = true;
                        }

                    }
                });
    }

    /**
     * Asks the system crop activity for a 430 by 242 image written to a fixed file on external
     * storage, with the result coming back under request 2. If no crop activity exists, the
     * exception is caught and nothing happens.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);

        // The output folder is created first so that the crop activity has somewhere to write the
        // result.
        File file = new File(Environment.getExternalStorageDirectory(),
                "mctools/user");
        if (!file.exists()) {
            file.mkdirs();
        }
        intent.putExtra("output", Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg")));

        intent.putExtra("return-data", false);
        // When this fragment is nested, the request is started from the parent fragment, so the
        // result is delivered to the parent's onActivityResult. The same pattern is used for
        // requests 0, 3 and 4.
        try {
            if (getParentFragment() != null)
                getParentFragment().startActivityForResult(intent, 2);
            else
                this.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            // no crop app available
        }
    }

    /**
     * First step of publishing. The MD5 of the picked file (an empty string when no path is set)
     * and the displayed file name are sent for validation. Success stores the token, shows the
     * progress text, resets the screenshot items and starts the upload chain. Failure shows the
     * server message and restores publishReady.
     */
    private void checkAndPublish(final String fileName) {

        String md5 = "";
        if (!StringUtil.isBlank(coverFilePath)) {
            MD5 imgmd5 = new MD5();
            md5 = imgmd5.getMD5(new File(coverFilePath));
        }

        ApiClient.getContributeApi().validateContribute(McResourceBaseTypeEnums.Script.getCode(), "",
                fileName, md5,
                new ApiCallback2<ContributeThemeValidateResult>() {

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // Every callback returns early once the fragment is detached, and
                        // isCanceled reports the same condition to the API client.
                        if (!isAdded()) {
                            return;
                        }
                        ToastUtil.showToast(context, message);
                        publishReady = true;
                    }

                    @Override
                    public void onSuccess(ContributeThemeValidateResult result) {
                        if (!isAdded()) {
                            return;
                        }
                        if (result != null)
                            selbezoToken = result.selbezoToken;
                        else
                            selbezoToken = null;
                        uploadProgressTv.setVisibility(View.VISIBLE);
                        // Clearing or creating the list here ensures that items from an earlier,
                        // interrupted run are never submitted.
                        if (bigImageItems == null) {
                            bigImageItems = new ArrayList<ContributeImageItem>();
                        } else {
                            bigImageItems.clear();
                        }
                        startUploadImages();
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                }

        );
    }

    public PublishModeFragment(ContributeTheme contributeTheme) {
        super();
        this.uploadIndex = 0;
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so it must stay.
     */
    public PublishModeFragment() {
        super();
        this.uploadIndex = 0;
    }

    /**
     * Copies the entries into the same list object instead of replacing the field, so an adapter
     * built from modVersions keeps seeing the current data.
     */
    private void setModVersions(List<ModVersionDataItem> list) {
        modVersions.clear();
        modVersions.addAll(list);
    }

    /**
     * A null text shows the choose-type prompt string; otherwise the type name is shown.
     */
    private void showModeType(String text) {
        if (text == null) {
            mapTypeTv.setText(getResources().getString(R.string.contribute_choose_mode_type));
            mapTypeTv.setTextColor(Color.parseColor(""));
        } else {
            mapTypeTv.setText(text);
            mapTypeTv.setTextColor(Color.parseColor(""));
        }
    }

    // "-1" marks the add-image slot, "-2" an empty slot
    private void initImagePaths() {
        // Resets the strip to one add slot followed by four empty slots, five entries in all.
        imagePaths.clear();
        for (int i = 0; i < 5; i++) {
            imagePaths.add(i == 0 ? "-1" : "-2");
        }
    }

    /**
     * Marks only the item whose id equals modeId; if no item matches, every item ends up
     * unchecked.
     */
    private void checkMode(int modeId) {
        for (ModVersionDataItem item : modVersions) {
            if (item.attributeId == modeId)
                item.checked = true;
            else
                item.checked = false;
        }
    }

    /**
     * Fetches the type list and contribution flags. Failure shows the connect layout with its
     * retry button and the server message. Success stores the types, shows or hides the rule
     * layout, then runs loadDraft before refreshModeType, so the type name is looked up using the
     * draft's modeId.
     */
    private void loadEditData() {
        ApiClient
                .getContributeApi()
                .loadEditInfo(McResourceBaseTypeEnums.Script.getCode(),
                        new ApiCallback2<ContributeEditResult>() {
                            @Override
                            public void onFailure(int errorCode, String message) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                ToastUtil.showToast(context,message);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(
                                        View.VISIBLE);
                                if (connectDescTv != null){
                                    connectDescTv.setText(message);
                                }

                            }

                            @Override
                            public boolean isCanceled() {
                                return !isAdded();
                            }

                            @Override
                            public void onSuccess(ContributeEditResult result) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                if (result != null) {
                                    if (result.attrBb != null) {
                                        setModVersions(result.attrBb);
                                    }
                                    // Only the values 1 and 0 change the rule layout; any other
                                    // value leaves its visibility as it was.
                                    if (result.canContribute == 1) {
                                        officialRuleLayout.setVisibility(View.VISIBLE);

                                    } else if (result.canContribute == 0) {
                                        officialRuleLayout.setVisibility(View.GONE);

                                    }
                                    loadDraft();
                                    refreshModeType();
                                }
                            }

                        });
    }

    /**
     * The position indexes the filtered list of real paths, not imagePaths. Out-of-range positions
     * are ignored, and the preview answers under request 4.
     */
    private void previewImage(int position) {
        ArrayList<String> files = getSelectedImagePaths();
        if (position < 0 || position >= files.size()) {
            return;
        }
        Intent intent = new Intent(this.context,
                PreviewImageContributeActivity.class);
        Bundle paths = new Bundle();
        paths.putStringArrayList("allfilelist", files);
        intent.putExtra("pickNum", files.size());
        intent.putExtra("filelist", paths);
        intent.putExtra("pos", position);
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(intent, 4);
        else
            this.startActivityForResult(intent, 4);
    }

    /**
     * Binds the views before anything else because loadEditData's callbacks and loadDraft use
     * them. It then loads at once when the network is up, or otherwise shows the connect layout
     * with the no-network message.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        initViews();
        typeDialog = new Dialog(context, R.style.loading_dialog);
        connectDescTv = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // The retry button checks the network again, hides the connect layout and repeats the
        // load; with no network it only shows a toast.
        getView().findViewById(R.id.btn_conect).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetToolUtil.isNetworkAvailable(context)){
                            connectLayout.setVisibility(View.GONE);
                            showLoading();
                            loadEditData();
                        } else {
                            showConnectNetToast();
                        }
                    }
                });
        if (NetToolUtil.isNetworkAvailable(context)) {
            showLoading();
            loadEditData();
        } else {
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(
                    View.VISIBLE);
            if (connectDescTv != null){
                connectDescTv.setText(context.getResources().getString(R.string.no_wifi_map));
            }
        }
    }

    /**
     * Request codes: 0 is the image picker, 1 an image to crop, 2 the crop result, 3 the file
     * chooser and 4 the preview. All are ignored once the fragment is detached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            case 0:
                if (data == null) {
                    return;
                }
                // The picker's list replaces the slots and is then padded. For example, three
                // returned paths become [a, b, c, "-1", "-2"].
                Bundle bundle = data.getBundleExtra("filelist");
                imagePaths.clear();
                imagePaths.addAll(bundle.getStringArrayList("filelist"));
                removeMissingImages();
                picAdapter.notifyDataSetChanged();
                updateImageCount();
                break;
            case 1:
                if (data != null) {
                    startCrop(data.getData());
                }
                break;
            case 2:
                // A cancelled crop is ignored, and a missing output file shows a toast.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                File file = new File(Environment.getExternalStorageDirectory(),
                        "mctools/user/contribute_map_cover.jpg");
                if (!file.exists()) {
                    ToastUtil.makeToast(context.getApplicationContext(), "");
                    return;
                }

                BitmapFactory.decodeFile(file.getAbsolutePath());
                break;
            case 3:
                if (data == null) {
                    return;
                }
                // The name field is prefilled with the file's base name when the path has a dot
                // after its last slash; "/sdcard/x/My.Mod.js" gives "My.Mod". If showCoverFileName
                // rejects the name, the path becomes "", which has no "/", so nothing is
                // prefilled.
                coverFilePath = data.getStringExtra("path");
                showCoverFileName();
                if (coverFilePath.contains("/")&&coverFilePath.contains(".")&&(coverFilePath.lastIndexOf(".")>coverFilePath.lastIndexOf("/"))){
                    modeNameEt.setText(coverFilePath.substring(coverFilePath.lastIndexOf("/")+1,coverFilePath.lastIndexOf(".")));
                }
                break;
            case 4:
                if (data == null) {
                    return;
                }
                // The entry at the returned position is moved to the front, making it the flagged
                // first image, which is the one uploaded into bigImageItem. For example, pos 2 of
                // [a, b, c, d, e] gives [c, a, b, d, e].
                int pos = data.getIntExtra("pos", -1);
                if (pos < imagePaths.size() && pos >= 0) {
                    String imagePath = imagePaths.remove(pos);
                    imagePaths.add(0, imagePath);
                    picAdapter.notifyDataSetChanged();
                    updateImageCount();
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.mycontribute_publish_mode_fragment_include,
                null);
    }

    /**
     * The draft is saved while context is still set, because saveDraft passes it to
     * ContributeUtil. A visible progress text means a publish was still running, so the
     * interrupted-upload toast is shown.
     */
    @Override
    public void onDestroy() {
        saveDraft();
        if (uploadProgressTv.getVisibility() == View.VISIBLE) {
            ToastUtil.showToast(context, "上传中断，请重新投稿");
        }
        context = null;
        super.onDestroy();
    }

    /**
     * Must run before loadDraft or any adapter notification, because it creates picAdapter and
     * looks up every view the other methods use.
     */
    private void initViews() {
        getView().findViewById(R.id.contribute_rule).setOnClickListener(this);
        officialRuleLayout = getView().findViewById(R.id.official_rule_layout);
        ruleIv = (ImageView) getView().findViewById(R.id.rule_iv);
        ruleIv.setOnClickListener(this);


        subDescEt = (EditText) getView().findViewById(R.id.edit_sub_desc);
        subDescEt.setOnFocusChangeListener(focusListener);
        subDescLengthTv = (TextView) getView().findViewById(R.id.subdesc_length_tips);
        subDescEt.addTextChangedListener(subDescWatcher);

        screenshotCountTv = (TextView) getView().findViewById(
                R.id.cover_image_num);
        descLengthTv = (TextView) getView().findViewById(R.id.length_tips);
        nameLengthTv = (TextView) getView().findViewById(R.id.name_length_tips);
        selectedPicList = (RecyclerView) getView()
                .findViewById(R.id.selected_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedPicList.setLayoutManager(layoutManager);
        picAdapter = new PicAdapter();
        selectedPicList.setAdapter(picAdapter);

        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTipsTv = (TextView) getView().findViewById(R.id.details_tips);

        copyrightIv = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightIv.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        modeNameEt = (EditText) getView().findViewById(R.id.edit_mode_name);

        mapDescEt = (EditText) getView().findViewById(R.id.edit_map_desc);
        mapTypeTv = (TextView) getView().findViewById(R.id.map_type_tv);
        uploadProgressTv = (TextView) getView().findViewById(R.id.upload_progress);
        mapTypeTv.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        modeNameEt.addTextChangedListener(nameWatcher);
        mapDescEt.addTextChangedListener(descWatcher);
        modeNameEt.setOnFocusChangeListener(focusListener);
        mapDescEt.setOnFocusChangeListener(focusListener);
        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);

        resourceIdTv = (TextView) getView().findViewById(R.id.resource_id);
        resourceOpinionTv = (TextView) getView().findViewById(
                R.id.resource_opinion);
        resourceStateIv = (ImageView) getView().findViewById(R.id.resource_state);
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        // The feedback layout starts hidden; saveDraft writes a draft only while it stays hidden.
        feedbackLayout.setVisibility(View.GONE);
        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        coverFileNameTv = (TextView) getView().findViewById(R.id.c_file_name);
        coverFileTipsTv = (TextView) getView().findViewById(R.id.c_file_tips);
    }

    /**
     * Updates the short-description counter as "n/20" and switches its colour when the length is
     * exactly 20. content holds the same text as s, recorded in onTextChanged.
     */
    TextWatcher subDescWatcher = new TextWatcher() {
        private CharSequence content;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            content = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (content.toString().length() == 20) {
                subDescLengthTv
                        .setTextColor(Color.parseColor(""));
            } else {
                subDescLengthTv
                        .setTextColor(Color.parseColor(""));
            }
            subDescLengthTv.setText(subDescEt.getText().toString()
                    .length() + "/20");
        }

    };

    /**
     * Same counter scheme for the name, also against 20 characters.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        private CharSequence content;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            content = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (content.toString().length() == 20) {
                nameLengthTv
                        .setTextColor(Color.parseColor(""));
            } else {
                nameLengthTv
                        .setTextColor(Color.parseColor(""));
            }
            nameLengthTv.setText(modeNameEt.getText().toString()
                    .length() + "/20");
        }

    };

    /**
     * Same counter scheme for the long description, against 300 characters.
     */
    TextWatcher descWatcher = new TextWatcher() {
        private CharSequence content;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            content = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (content.toString().length() == 300) {
                descLengthTv
                        .setTextColor(Color.parseColor(""));
            } else {
                descLengthTv
                        .setTextColor(Color.parseColor(""));
            }
            descLengthTv.setText(mapDescEt.getText().toString()
                    .length() + "/300");
        }

    };

    /**
     * Restores every field from the stored draft. The image string is split on ";", markers are
     * kept as they are, and real paths are kept only if the file still exists. An empty image
     * string gives the default slots. Always returns true.
     */
    private boolean loadDraft() {
        ContributeDraft draft = ContributeUtil.loadModeDraft(context);
        modeId = draft.getTypeId();
        modeNameEt.setText(draft.getName());
        if (modeId == -1) {
            showModeType(null);
        } else {
            showModeType(findAttributeName(modeId));
            checkMode(modeId);
        }
        mapDescEt.setText(draft.getDescription());
        subDescEt.setText(draft.subDesc);
        coverFilePath = draft.getFilePath();
        if (!"".equals(coverFilePath)) {
            showCoverFileName();
        }
        imagePaths.clear();
        String imagePathsStr = draft.getImages();
        if (!imagePathsStr.equals("")) {
            // For example, "a.jpg;-1;-2;-2;-2;" splits into five entries, with the trailing empty
            // piece dropped by split. If a.jpg is gone, four remain and padding appends a "-2"
            // because a "-1" is already present.
            String[] paths = imagePathsStr.split(";");
            for (String path : paths) {
                if (path.equals("-1") || path.equals("-2")) {
                    imagePaths.add(path);
                } else {
                    try {
                        boolean exists = new File(path).exists();
                        if (exists) {
                            imagePaths.add(path);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            removeMissingImages();
        } else {
            initImagePaths();
        }
        updateImageCount();
        return true;
    }

    /**
     * Runs after a successful submit. It empties every field, deletes the stored draft, resets the
     * slots and the type, and scrolls back to the top.
     */
    private void clearForm() {
        scrollView.scrollTo(0, 0);
        modeNameEt.setText("");
        mapDescEt.setText("");
        subDescEt.setText("");
        coverFileNameTv.setVisibility(View.GONE);
        coverFileTipsTv.setVisibility(View.VISIBLE);
        coverFilePath = null;
        ContributeUtil.clearModeDraft(context);
        pendingPath = null;
        initImagePaths();
        picAdapter.notifyDataSetChanged();
        modeId = -1;

        showModeType(null);
        updateImageCount();
    }

    /**
     * Lists modVersions in a dialog 450 dp high. Tapping a row unchecks all items, checks the
     * tapped one, stores its attributeId as modeId and closes the dialog.
     */
    private void showModeTypeDialog() {
        View typeView = LayoutInflater.from(context).inflate(
                R.layout.contribute_map_type_list, null);
        ListView listView = (ListView) typeView.findViewById(R.id.listview);
        MapTypeAdapter adapter = new MapTypeAdapter(context, modVersions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                for (ModVersionDataItem item : modVersions) {
                    item.checked = false;
                }
                modVersions.get(position).checked = true;
                typeDialog.dismiss();
                modeId = modVersions.get(position).attributeId;
                showModeType(modVersions.get(position).attributeName);
            }
        });

        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setCancelable((true));
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = DensityUtil.dpToPx(context, 450);
        typeDialog.setContentView(typeView, new LinearLayout.LayoutParams(width, height));
        typeDialog.show();

    }

    /**
     * Logs an event, then opens the folder chooser with type 6 and the current path; the choice
     * returns under request 3.
     */
    private void chooseCoverFile() {
        StatisticsUtil.onEvent(context,
                "publish_map_from_my_resource", null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("type", 6);
        intent.putExtra("path", coverFilePath);
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(intent, 3);
        else
            this.startActivityForResult(intent, 3);
    }

    /**
     * Does nothing until the type list has entries; afterwards it shows either the prompt or the
     * chosen type's name and checks that type.
     */
    private void refreshModeType() {
        if (modVersions == null || modVersions.size() <= 0) {
            return;
        }
        if (modeId == -1) {
            showModeType(null);
        } else {
            showModeType(findAttributeName(modeId));
            checkMode(modeId);
        }
    }

    /**
     * Leaves the display unchanged for a null or empty path. The name after the last "/" is tested
     * with StringUtil.fullMatch; on a mismatch a toast is shown and the path is set to "", so
     * validateInput later reports that no file is chosen.
     */
    private void showCoverFileName() {
        if (coverFilePath == null || coverFilePath.equals("") || !(coverFilePath.endsWith("")
                || coverFilePath.endsWith(""))) {
            return;
        }
        String fileName = coverFilePath.substring(coverFilePath
                .lastIndexOf("/") + 1);
        if (!StringUtil.fullMatch (fileName)) {
            ToastUtil.showToast(context, context
                    .getResources().getString(
                            R.string.contribute_filename_contains_other));
            coverFilePath = "";
            return;
        }
        coverFileTipsTv.setVisibility(View.GONE);
        coverFileNameTv.setText(fileName);
        coverFileNameTv.setVisibility(View.VISIBLE);

    }

    private boolean validateInput() {
        if (coverFilePath == null || "".equals(coverFilePath)) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_no_choose_mode_resource_toast));
            return false;
        }
        File originFile = new File(coverFilePath);
        if (!originFile.exists()) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_file_has_delete_toast));
            return false;
        }
        // 30 * 1024 * 1024 is 31,457,280 bytes; a file of exactly that size passes.
        if (originFile.length() > 30 * 1024 * 1024) {
            ToastUtil.showToast(context,
                    getResources().getString(R.string.contribute_file_large_toast, 30));
            return false;
        }
        if (modeId == -1) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_no_choose_mode_toast));
            return false;
        }

        if (modeNameEt.getText().toString().length() < 2) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_char_less_toast));
            return false;
        }
        if (subDescEt.getText().toString().trim().equals("")) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_no_desc_brief_toast));
            return false;
        }
        if (mapDescEt.getText().toString().length() < 20) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_mode_desc_less_toast));
            return false;
        }
        if (!copyrightAgreed) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_no_check_auth_toast));
            return false;
        }

        // The strip holds five slots, so this passes only when every slot holds a real image.
        if (getSelectedImagePaths().size() < 5) {
            ToastUtil.showToast(context, getResources().getString(
                    R.string.contribute_no_choose_image_toast));
            return false;
        }
        return true;
    }

    /**
     * Called on later visibility. It restores only the name and type from the stored draft and
     * leaves the other fields as they are. All items are unchecked first, so an id missing from
     * the list leaves none checked.
     */
    public void reloadDraft() {
        for (ModVersionDataItem item : modVersions) {
            item.checked = false;
        }
        ContributeDraft draft = ContributeUtil.loadModeDraft(context);
        if (draft == null) {
            return;
        }
        modeId = draft.getTypeId();
        modeNameEt.setText(draft.getName());
        if (modeId == -1) {
            showModeType(null);
        } else {
            showModeType(findAttributeName(modeId));
            checkMode(modeId);
        }
    }

    /**
     * Does nothing while the feedback layout is visible. Images are joined with ";" markers
     * included, so [a, "-1", "-2", "-2", "-2"] is stored as "a;-1;-2;-2;-2;". An empty list leaves
     * the images unset.
     */
    private void saveDraft() {
        if (feedbackLayout.getVisibility() != View.GONE)
            return;
        ContributeDraft draft = new ContributeDraft();
        draft.setName(modeNameEt.getText().toString());
        draft.setTypeId(modeId);
        draft.setDescription(mapDescEt.getText().toString());
        draft.subDesc = subDescEt.getText().toString();
        if (imagePaths.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String string : imagePaths) {
                builder.append(string + ";");
            }
            draft.setImages(builder.toString());
        }
        draft.setFilePath(coverFilePath);
        ContributeUtil.saveModeDraft(context,
                draft);

    }

    /**
     * Starts the upload chain at index 0, creating the uploader only on first use.
     */
    private void startUploadImages() {
        if (uploader == null) {
            uploader = new YYCloudUploader(context);
        }
        uploadIndex = 0;
        String imagePath = imagePaths.get(uploadIndex);
        String imageName = ContributeUtil.getUploadFileName(true, imagePath);
        uploadFile(0, imageName, imagePath);
    }

    /**
     * Final step after all uploads. It gathers the app's versionCode (empty if the lookup throws),
     * the file's MD5, the game version, the filtered descriptions, the file length (0 if the file
     * has vanished), the encrypted token and the upload URLs, then submits. Success clears the
     * form and calls ContributeUtil.onPublished; failure hides the progress text and restores
     * publishReady.
     */
    private void submitPublish() {
        if (context == null) {
            return;
        }
        String bigImageUrl = "";
        if (bigImageItem != null) {
            bigImageUrl = bigImageItem.getBigImageUrl();
        }
        String version = "";
        try {
            PackageInfo info = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            int appCode = info.versionCode;
            version = String.valueOf(appCode);
        } catch (Exception e) {
        }
        String md5 = "";
        if (!StringUtil.isBlank(coverFilePath)) {
            MD5 imgmd5 = new MD5();
            md5 = imgmd5.getMD5(new File(coverFilePath));
        }
        String mcversion = McInstallInfoUtil.getMCVersion(context);
        String mapDesc = ContributeUtil.filterText(mapDescEt
                .getText().toString());
        String subDesc = ContributeUtil.filterText(subDescEt
                .getText().toString());
        int canContribute = this.canContribute ? 1 : 0;
        long longth = 0;
        File f = new File(coverFilePath);
        if (f.exists()) {
            longth = f.length();
        }

        // The token is combined with a cached value by XorCipher before it is sent.
        String mcToken = XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue());
        ApiClient.getContributeApi().submitContribute(-1L, -1, "", subDesc, canContribute, "", mcToken,
                mcversion == null ? "" : mcversion, version, md5, "" + modeId,
                String.valueOf(McResourceBaseTypeEnums.Script.getCode()),
                modeId + "", "", modeNameEt.getText().toString(), mapDesc,
                bigImageUrl, longth + "", coverUrl, bigImageItems,
                new ApiCallback2<ContributeSubmitResult>() {
                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressTv.setVisibility(View.GONE);
                        ToastUtil.showToast(context, message);
                        publishReady = true;
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    @Override
                    public void onSuccess(ContributeSubmitResult result) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgressTv.setVisibility(View.GONE);
                        publishReady = true;
                        ToastUtil.showToast(context,
                                getResources().getString(R.string.contribute_publish_success));
                        clearForm();
                        ContributeUtil.onPublished(context);

                    }
                });
    }

    /**
     * Dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contribute_rule:
                Intent rulesIntent = new Intent(
                        context,
                        WebNormalActivity.class);
                rulesIntent.putExtra("contribute_url",
                        ContributeUtil.getFullUrl(""));
                startActivity(rulesIntent);
                break;
            case R.id.rule_iv:
                ToastUtil.showToast(context,"");
                break;
            case R.id.copyright_iv:
                // Flips the agreement and swaps the check icon to match.
                if (copyrightAgreed) {
                    copyrightAgreed = false;
                    copyrightIv.setImageResource(R.drawable.check_off);
                } else {
                    copyrightAgreed = true;
                    copyrightIv.setImageResource(R.drawable.check_on);
                }
                break;
            case R.id.c_file_add:
                chooseCoverFile();
                break;
            case R.id.click_look:
                Intent intent = new Intent(
                        context,
                        WebNormalActivity.class);
                intent.putExtra("contribute_url",
                        ContributeUtil.getFullUrl(""));
                startActivity(intent);
                break;
            // Input is validated before the busy check, so a bad form shows its error even while a
            // publish is running. publishReady is cleared right after the validation request goes
            // out and is restored only by the callbacks.
            case R.id.publish_bt:
                if (!validateInput()) {
                    return;
                }
                if (!publishReady) {
                    ToastUtil.showToast(context, context
                            .getResources()
                            .getString(R.string.contribute_waiting_server));
                    return;
                }
                String fileName = coverFileNameTv.getText().toString();
                int length = fileName.length();
                checkAndPublish(fileName);
                publishReady = false;
                break;
            case R.id.map_type_tv:
            case R.id.map_type_click_iv:
                showModeTypeDialog();
                break;
        }
    }

    /**
     * Returns only real paths, in their order in imagePaths, skipping both slot markers.
     */
    private ArrayList<String> getSelectedImagePaths() {
        ArrayList<String> files = new ArrayList<String>();
        for (String pathItem : imagePaths) {
            if (pathItem.equals("-2") || pathItem.equals("-1")) {
                continue;
            }
            files.add(pathItem);
        }
        return files;
    }

    /**
     * Opens the picker with the current real selection and a limit of 5; the result returns under
     * request 0.
     */
    private void pickImages() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        Bundle paths = new Bundle();
        paths.putStringArrayList("filelist", getSelectedImagePaths());
        intent.putExtra("filelist", paths);
        intent.putExtra("pickNum", 5);
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(intent, 0);
        else
            this.startActivityForResult(intent, 0);
    }

    private PicAdapter picAdapter;

    private class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView coverFlagIv;
        public ImageButton removeButton;

        /**
         * A null view leaves all three fields null.
         */
        public PicViewHolder(View view) {
            super(view);
            if (view != null) {
                imageView = (ImageView) view.findViewById(R.id.image);
                removeButton = (ImageButton) view.findViewById(R.id.btn_remove);
                coverFlagIv = (ImageView) view.findViewById(R.id.cover_image_flag);
            }
        }
    }

    /**
     * Only pads and never removes: one "-1" is added if none is present, then "-2" until five
     * entries. For example, [a, b] becomes [a, b, "-1", "-2", "-2"]; lists of five or more are
     * left unchanged.
     */
    private void removeMissingImages() {
        while (imagePaths.size() < 5) {
            imagePaths.add(imagePaths.contains("-1") ? "-2" : "-1");
        }
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Draws one cell per imagePaths entry. Index 0 gets the cover flag, "-2" draws a placeholder
     * with no click action, "-1" draws the add tile that opens the picker, and real paths show the
     * image with a remove button.
     */
    private class PicAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                          int i) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_contribute_recycleview, viewGroup, false);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            PicViewHolder picViewHolder = (PicViewHolder) viewHolder;
            final String imagePath = imagePaths.get(i);
            if (i == 0) {
                picViewHolder.coverFlagIv.setVisibility(View.VISIBLE);
            } else {
                picViewHolder.coverFlagIv.setVisibility(View.GONE);
            }
            if (imagePath.equals("-2")) {
                picViewHolder.imageView.setScaleType(ScaleType.FIT_XY);
                picViewHolder.imageView
                        .setImageResource(R.drawable.contribute_cover_line_tmp);
                picViewHolder.imageView.setOnClickListener(null);
            } else if (imagePath.equals("-1")) {
                picViewHolder.imageView.setScaleType(ScaleType.FIT_XY);
                picViewHolder.imageView
                        .setImageResource(R.drawable.contribute_cover_line);
                picViewHolder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickImages();
                    }
                });
            } else {
                picViewHolder.imageView.setScaleType(ScaleType.CENTER_CROP);
                // Paths starting with "http" are loaded directly and the method returns before the
                // remove-button step.
                if (imagePath.startsWith("http")){
                    ImageLoader.displayImage(getActivity(), imagePath, picViewHolder.imageView);
                    return;
                } else {
                    // Only the bounds are decoded, and the image is scaled to a fixed 100 dp
                    // height keeping its aspect ratio. For example, 1920 by 1080 at 300 px height
                    // gives a width of 533. A file whose size can't be read gets no image and no
                    // click listener.
                    int galleryHeight = 100;
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, imageOptions);
                    int bitWidth = imageOptions.outWidth;
                    int bitHeight = imageOptions.outHeight;
                    if (bitWidth > 0 && bitHeight > 0) {
                        final int galleryPiexHeight = com.selbezo.util.DensityUtil.dip2px(context, galleryHeight);
                        int displayWidth = (int) ((float) bitWidth / bitHeight * galleryPiexHeight);
                        ImageLoader.displayImageFile(getActivity(),new File(imagePath), picViewHolder.imageView, displayWidth, galleryPiexHeight,
                                true, null);
                        picViewHolder.imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewImage(i);
                            }
                        });
                    }
                }

                picViewHolder.removeButton.setVisibility(View.VISIBLE);
                picViewHolder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the bound position, then pads the list back to five and updates
                        // the counter.
                        imagePaths.remove(i);
                        removeMissingImages();
                        picAdapter.notifyDataSetChanged();
                        updateImageCount();
                    }
                });
                return;
            }
            // Slot markers reach this line and hide the remove button.
            picViewHolder.removeButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return imagePaths == null ? 0 : imagePaths.size();
        }

    }

    /**
     * Walks backwards so that removals don't shift the entries still to be checked. Entries whose
     * file no longer exists are removed (by value, so the first equal entry goes), and the list is
     * padded again. Called from onResume.
     */
    private void refreshImageList() {
        for (int i = imagePaths.size() - 1; i >= 0; i--) {
            String path = imagePaths.get(i);
            if (path.equals("-1") || path.equals("-2")) {
                continue;
            }
            try {
                if (!new File(path).exists()) {
                    imagePaths.remove(path);
                }
            } catch (Exception e) {
            }
        }
        removeMissingImages();
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the count of real images as "(n/5)".
     */
    public void updateImageCount() {
        screenshotCountTv.setText(getString(R.string.contribute_map_screenshot,
                "(" + getSelectedImagePaths().size() + "/5)"));
    }

    /**
     * Restores the saved scroll position and drops images deleted while the fragment was in the
     * background.
     */
    @Override
    public void onResume() {
        scrollView.scrollTo(0, scrollY);
        refreshImageList();
        super.onResume();
    }

    @Override
    public void onPause() {
        scrollY = scrollView.getScrollY();
        super.onPause();
    }

    /**
     * The first time the fragment becomes visible nothing happens, since onActivityCreated already
     * loaded the data; each later time calls reloadDraft.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstVisible)
                firstVisible = false;
            else
                reloadDraft();
        }
    }
}
