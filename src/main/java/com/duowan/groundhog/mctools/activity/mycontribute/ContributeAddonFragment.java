/*
 * Form for publishing an Addon resource. It loads the allowed types from the contribute API,
 * restores a locally stored draft, and collects a resource file, a type, a name, a brief, a
 * description and screenshots shown in a horizontal list. Publishing runs as a chain:
 * validateAddon checks the file with the server, startImageUpload and uploadFile upload each
 * screenshot and then the file through YYCloudUploader, and submitContribute sends the metadata.
 * The methods share imagePaths (five slots holding real paths or the placeholders "-1" and "-2"),
 * filePath, selectedTypeId, uploadIndex and the canPublish flag. onActivityCreated must bind the
 * views before any load, and onDestroy writes the draft back.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.DisplayUtil;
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

public class ContributeAddonFragment extends BaseLoadingFragment implements OnClickListener {
    Context context;
    /**
     * Sent to submitContribute as 1 when true and 0 otherwise; nothing in this class sets it to
     * false.
     */
    private boolean original = true;
    private ScrollView scrollView;
    private TextView descLengthTips;
    private Dialog mapTypeDialog;
    private ArrayList<ModVersionDataItem> mapTypes = new ArrayList<ModVersionDataItem>();
    /**
     * Screenshot slots in display order; index 0 is shown with the cover flag and is uploaded
     * first. "-1" is the tappable add slot, "-2" is an inert placeholder, and any other entry is a
     * file path or http URL. fillImagePlaceholders keeps at least five entries.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Upload metadata for every screenshot after the first, filled in by uploadFile and sent with
     * the submit call; validateAddon recreates or clears it before each publish.
     */
    private List<ContributeImageItem> imageItems;
    /**
     * Metadata of the first uploaded screenshot; its big image URL is sent as the cover URL.
     */
    private ContributeImageItem coverImageItem;
    private RecyclerView picturesList;
    private ImageListAdapter pictureAdapter;
    private ImageView copyrightImage;
    private EditText modeNameEdit, mapDescEdit;
    private EditText subDescEdit;
    private TextView nameLengthTips, subDescLengthTips;
    private TextView mapTypeView;
    private TextView coverNumTips;
    /**
     * -1 means no type chosen; validateInput refuses to publish in that state.
     */
    private int selectedTypeId = -1;
    /**
     * Chosen resource file; null or "" means none, and validateInput rejects both.
     */
    private String filePath;
    private View feedbackLayout, officialRuleLayout;
    private ImageView ruleImage;
    private TextView fileNameView;
    private TextView fileTipsView;
    private TextView uploadProgressView;
    /**
     * Scroll offset saved in onPause and restored in onResume.
     */
    private int scrollY;
    /**
     * Cleared when a publish starts and set back on validate failure, upload failure and submit
     * success or failure, so a second tap meanwhile only shows a waiting toast.
     */
    private boolean canPublish = true;
    private TextView connectDescView;
    private LinearLayout connectLayout;
    /**
     * The first visible hint is skipped because onActivityCreated already loads the draft; later
     * ones call refreshFromDraft.
     */
    private boolean firstUserVisible = true;

    /**
     * Fetches the edit configuration for the Addon type code. On failure it shows the connect
     * layout with the server message so the retry button can reload. On success it fills the type
     * list, then loadDraft and refreshMapType. Each callback returns early once the fragment is
     * detached, and isCanceled reports the same state to the client.
     */
    private void loadContributeInfo() {
        ApiClient.getContributeApi().loadContributeEdit(McResourceBaseTypeEnums.Addon.getCode(), new ApiCallback2<ContributeEditResult>() {
            @Override
            public void onApiFailure(int code, String msg) {
                if(!isAdded()){
                    return ;
                }
                hideLoading();
                ToastUtil.show(context, msg);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDescView != null) {
                    connectDescView.setText(msg);
                }
            };

            @Override
            public void onApiSuccess(ContributeEditResult result) {
                if(!isAdded()){
                    return ;
                }
                hideLoading();
                if (result != null) {
                    if (result.attrBb != null) {
                        setMapTypes(result.attrBb);
                    }
                    // Only the values 1 and 0 change the rule layout; any other value leaves its
                    // visibility as it was.
                    if (result.canContribute == 1) {
                        officialRuleLayout.setVisibility(View.VISIBLE);
                    } else if (result.canContribute == 0) {
                        officialRuleLayout.setVisibility(View.GONE);
                    }
                    
                    // Runs after setMapTypes so the draft's stored type id can be resolved to a
                    // name from the fresh list.
                    loadDraft();
                    refreshMapType();
                }
            };

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Replaces the contents in place, so the list instance that showMapTypeDialog hands to its
     * adapter stays the same.
     */
    private void setMapTypes(List<ModVersionDataItem> items) {
        mapTypes.clear();
        mapTypes.addAll(items);
    }

    /**
     * Linear search by attribute id that returns null when nothing matches. For example, a draft
     * type id no longer offered by the server makes setMapTypeText show the prompt, while
     * selectedTypeId keeps the old id.
     */
    private String findAttributeName(int id) {
        for (ModVersionDataItem modVersionDataItem : mapTypes) {
            if (modVersionDataItem.attributeId.intValue() == id) {
                return modVersionDataItem.attributeName;
            }
        }
        return null;
    }

    /**
     * A null name means no selection and shows the "choose addon type" prompt; any other name is
     * shown as given.
     */
    private void setMapTypeText(String attrName) {
        if (attrName == null) {
            mapTypeView.setText(getResources().getString(R.string.contribute_choose_addon_type));
            mapTypeView.setTextColor(Color.parseColor(""));
        } else {
            mapTypeView.setText(attrName);
            mapTypeView.setTextColor(Color.parseColor(""));
        }
    }

    /**
     * Shared by the name, brief and description edits; it is built with this fragment.
     */
    View.OnFocusChangeListener focusListener=new FocusHintListener(this) ;

    /**
     * onTextChanged keeps the latest text, and afterTextChanged picks the counter colour by
     * whether the length is exactly 20, then writes "n/20". For example, 7 characters give "7/20".
     * The watcher only reports the length and does not cut input.
     */
    TextWatcher subDescWatcher=new TextWatcher() {
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (text.toString().length() == 20) {
                subDescLengthTips.setTextColor(Color.parseColor(""));
            } else {
                subDescLengthTips.setTextColor(Color.parseColor(""));
            }
            subDescLengthTips.setText(subDescEdit.getText().toString().length() + "/" + 20);
        }
    };

    /**
     * Same counter as the brief, for the name field: the colour depends on whether the length
     * equals 20, and the text reads "n/20".
     */
    TextWatcher nameWatcher=new TextWatcher() {
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (text.toString().length() == 20) {
                nameLengthTips.setTextColor(Color.parseColor(""));
            } else {
                nameLengthTips.setTextColor(Color.parseColor(""));
            }
            nameLengthTips.setText(modeNameEdit.getText().toString().length() + "/" + 20);
        }
    };

    /**
     * Same counter for the description, with 300 as the compared length, shown as "n/300".
     */
    TextWatcher descWatcher=new TextWatcher() {

        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (text.toString().length() == 300) {
                descLengthTips.setTextColor(Color.parseColor(""));
            } else {
                descLengthTips.setTextColor(Color.parseColor(""));
            }
            descLengthTips.setText(mapDescEdit.getText().toString().length() + "/" + "300");
        }
    };

    // 表单重置
    private void clearForm() {
        // Runs after a successful submit. It also clears the stored draft, so a later loadDraft
        // starts empty. initImagePaths rebuilds the slots, and the adapter must be notified
        // because it reads imagePaths directly.
        scrollView.scrollTo(0, 0);
        modeNameEdit.setText("");
        mapDescEdit.setText("");
        subDescEdit.setText("");
        fileNameView.setVisibility(View.GONE);
        fileTipsView.setVisibility(View.VISIBLE);
        filePath = null;
        ContributeUtil.clearDraft(context);
        tempPath = null;
        initImagePaths();
        pictureAdapter.notifyDataSetChanged();
        selectedTypeId = -1;
        setMapTypeText(null);
        updateImageCount();
    }

    /**
     * Marks only the item with the matching id as checked; if no item matches, every item ends up
     * unchecked.
     */
    private void checkMapType(int id) {
        for (ModVersionDataItem modVersionDataItem : mapTypes) {
            if (modVersionDataItem.attributeId.intValue() == id) {
                modVersionDataItem.checked = true;
            } else {
                modVersionDataItem.checked = false;
            }
        }
    }

    /**
     * Builds a new list view on each call and puts it into the single mapTypeDialog created in
     * onActivityCreated, so it must only run after that. The dialog height is fixed at 450dp
     * converted to pixels. A tap clears all checks, checks the tapped item, stores its id and
     * updates the label.
     */
    private void showMapTypeDialog() {
        View inflate = LayoutInflater.from(context).inflate(R.layout.contribute_map_type_list, null);
        ListView listview = (ListView) inflate.findViewById(R.id.listview);
        listview.setAdapter(new MapTypeAdapter(context, mapTypes));
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                for (ModVersionDataItem modVersionDataItem : mapTypes) {
                    modVersionDataItem.checked = false;
                }
                // pos indexes mapTypes directly, because the adapter was built over this same
                // list.
                mapTypes.get(pos).checked = true;
                mapTypeDialog.dismiss();
                selectedTypeId = mapTypes.get(pos).attributeId;
                setMapTypeText(mapTypes.get(pos).attributeName);
            }
        });
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.setCancelable(true);
        mapTypeDialog.setContentView(inflate, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450.0F)));
        mapTypeDialog.show();
    }

    /**
     * Does nothing while the type list is empty, so a label already set by loadDraft is left
     * alone.
     */
    private void refreshMapType() {
        if (mapTypes != null && mapTypes.size() > 0) {
            if (selectedTypeId == -1) {
                setMapTypeText(null);
            } else {
                setMapTypeText(findAttributeName(selectedTypeId));
                checkMapType(selectedTypeId);
            }
        }
    }

    /**
     * Opens FolderSelectActivity with the current path as the starting point and request code 3.
     * When the fragment is nested, the request goes through the parent fragment, so Android
     * delivers the result to the parent first.
     */
    private void chooseCoverFile() {
        StatisticsUtil.onEvent(context, "publish_addon_from_my_resource", (String) null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("type", 77);
        intent.putExtra("path", filePath);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 3);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Calls getView() throughout, so it can only run after onCreateView has returned a view.
     * feedbackLayout is hidden here, and saveDraft only writes while it stays hidden.
     */
    private void bindViews() {

        getView().findViewById(R.id.contribute_rule).setOnClickListener(this);
        officialRuleLayout = getView().findViewById(R.id.official_rule_layout);
        ruleImage = (ImageView) getView().findViewById(R.id.rule_iv);
        ruleImage.setOnClickListener(this);
        subDescEdit = (EditText) getView().findViewById(R.id.edit_sub_desc);
        subDescEdit.setOnFocusChangeListener(focusListener);
        subDescLengthTips = (TextView) getView().findViewById(R.id.subdesc_length_tips);
        subDescEdit.addTextChangedListener(subDescWatcher);
        coverNumTips = (TextView) getView().findViewById(R.id.cover_image_num);
        descLengthTips = (TextView) getView().findViewById(R.id.length_tips);
        nameLengthTips = (TextView) getView().findViewById(R.id.name_length_tips);
        picturesList = (RecyclerView) getView().findViewById(R.id.selected_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picturesList.setLayoutManager(layoutManager);
        pictureAdapter = new ImageListAdapter();
        picturesList.setAdapter(pictureAdapter);
        copyrightImage = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightImage.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        modeNameEdit = (EditText) getView().findViewById(R.id.edit_mode_name);
        mapDescEdit = (EditText) getView().findViewById(R.id.edit_map_desc);
        mapTypeView = (TextView) getView().findViewById(R.id.map_type_tv);
        uploadProgressView=(TextView)getView().findViewById(R.id.upload_progress);
        mapTypeView.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        modeNameEdit.addTextChangedListener(nameWatcher);
        mapDescEdit.addTextChangedListener(descWatcher);

        modeNameEdit.setOnFocusChangeListener(focusListener);
        mapDescEdit.setOnFocusChangeListener(focusListener);
        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        feedbackLayout.setVisibility(View.GONE);

        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        fileNameView = (TextView) getView().findViewById(R.id.c_file_name);
        fileTipsView = (TextView) getView().findViewById(R.id.c_file_tips);
    }

    /**
     * Drops both placeholder kinds. For example, ["a.jpg","b.jpg","-1","-2","-2"] gives
     * ["a.jpg","b.jpg"], which is the count used by validateInput and updateImageCount.
     */
    private ArrayList<String> getImagePaths() {
        ArrayList<String> result = new ArrayList<String>();
        for (String path : imagePaths) {
            if (!path.equals("-2") && !path.equals("-1")) {
                result.add(path);
            }
        }
        return result;
    }

    // 展示文件名称和后缀
    private void showFileName() {
        // Takes the text after the last '/', so "/sdcard/x/pack.mcaddon" shows "pack.mcaddon". If
        // StringUtil.fullMatch rejects the name, filePath is reset to "" so validateInput sees no
        // file, and the name views keep their previous state.
        if (filePath != null && !filePath.equals("")) {
            String name = filePath.substring(filePath.lastIndexOf("/") + 1);
            if (!StringUtil.fullMatch(name)) {
                ToastUtil.show(context, context.getResources().getString(R.string.contribute_filename_contains_other));
                filePath = "";
            } else {
                fileTipsView.setVisibility(View.GONE);
                fileNameView.setText(name);
                fileNameView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restores all form fields from the stored draft; it always returns true. Placeholders are
     * kept, and real paths are kept only while their file still exists. For example,
     * "a.jpg;gone.jpg;-1;-2;-2;" splits into five entries; if gone.jpg was deleted, four remain
     * and fillImagePlaceholders appends one "-2" because a "-1" is already present.
     */
    private boolean loadDraft() {
        ContributeDraft d = ContributeUtil.loadDraft(context);
        selectedTypeId = d.getTypeId();
        modeNameEdit.setText(d.getName());
        if (selectedTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findAttributeName(selectedTypeId));
            checkMapType(selectedTypeId);
        }
        mapDescEdit.setText(d.getDescription());
        subDescEdit.setText(d.subDesc);

        filePath = d.getFilePath();

        // 显示文件名称和后缀
        if (!"".equals(filePath)) {
            showFileName();
        }

        //读取草稿箱封面图列表
        imagePaths.clear();
        String sv = d.getImages();
        if (!sv.equals("")) {
            String[] array = sv.split(";");
            for (String string : array) {
                if (string.equals("-1") || string.equals("-2")) {
                    imagePaths.add(string);
                } else {
                    try {
                        // 判断截图是否还存在
                        if (new File(string).exists()) {
                            imagePaths.add(string);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            fillImagePlaceholders();
        } else {
            initImagePaths();
        }
        updateImageCount();
        return true;
    }

    private boolean validateInput() {
        if (filePath == null || "".equals(filePath)) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_no_choose_addon_resource_toast));
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_file_has_delete_toast));
            return false;
        }
        if (file.length() > 1024 * 1024 * 50) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_file_large_toast, 50));
            return false;
        }
        if (selectedTypeId == -1) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_no_choose_mode_toast));

            return false;
        }

        if (modeNameEdit.getText().toString().length() < 2) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_char_less_toast));
            return false;
        }

        if (subDescEdit.getText().toString().trim().equals("")) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_no_desc_brief_toast));
            return false;
        }

        if (mapDescEdit.getText().toString().length() < 20) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_addon_desc_less_toast));
            return false;
        }

        if (!copyrightAuthorized) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_no_check_auth_toast));
            return false;
        }

        if (getImagePaths().size() < 5) {
            ToastUtil.show(context, getResources().getString(R.string.contribute_no_choose_image_toast));
            return false;
        }

        return true;
    }


    /**
     * Writes only while feedbackLayout is hidden. Slots are joined with a trailing ';',
     * placeholders included, for example "a.jpg;-1;-2;-2;-2;", which loadDraft splits back. If
     * imagePaths is empty, no image string is set.
     */
    private void saveDraft() {
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft d = new ContributeDraft();
            d.setName(modeNameEdit.getText().toString());
            d.setTypeId(selectedTypeId);
            d.setDescription(mapDescEdit.getText().toString());
            d.subDesc = (subDescEdit.getText().toString());
            if (imagePaths.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String iterable_element : imagePaths) {
                    sb.append(iterable_element + ";");
                }
                d.setImages(sb.toString());
            }
            d.setFilePath(filePath);
            ContributeUtil.saveDraft(context, d);
        }
    }

    /**
     * Sends the current real paths and a pick limit of 5 with request code 0. onActivityResult
     * replaces imagePaths with the list that comes back.
     */
    private void chooseImages() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        ArrayList<String> files = getImagePaths();
        Bundle data = new Bundle();
        data.putStringArrayList("filelist", files);
        intent.putExtra("filelist", data);
        intent.putExtra("pickNum", 5);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 0);
        } else {
            startActivityForResult(intent, 0);
        }
    }


    /**
     * Resets the slots to one add slot followed by four inert ones: ["-1","-2","-2","-2","-2"].
     */
    private void initImagePaths() {
        imagePaths.clear();
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                imagePaths.add("-1");
            } else {
                imagePaths.add("-2");
            }
        }
    }

    /**
     * pos is read as an index into the filtered list of real paths, and an out-of-range pos is
     * ignored. The preview returns a "pos" under request code 4, and onActivityResult moves that
     * slot to the front.
     */
    private void previewImage(int pos) {
        ArrayList<String> filelist = getImagePaths();
        if (pos < 0 || pos >= filelist.size()) {
            return;
        }
        Intent intent = new Intent(context, PreviewImageContributeActivity.class);

        Bundle data = new Bundle();
        data.putStringArrayList("allfilelist", filelist);

        intent.putExtra("pickNum", filelist.size());
        intent.putExtra("filelist", data);
        intent.putExtra("pos", pos);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 4);
        } else {
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Asks a crop activity for a fixed 430:242 image of 430x242 pixels, written to
     * mctools/user/contribute_map_cover.jpg on external storage. The folder is created first.
     * return-data is false, so the result is read back from that file under request code 2. If no
     * crop activity exists, the exception is swallowed and nothing happens.
     */
    private void startCrop(Uri u) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(u, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);

        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!file.exists()) {
            file.mkdirs();
        }
        Uri outPutUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "mctools/user/contribute_map_cover.jpg"));
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outPutUri);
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
     * Dispatches on request code. Only codes 0 and 4 reach the adapter refresh and count update at
     * the end; every other path returns early. Results are ignored once the fragment is detached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!isAdded()){
            return ;
        }
        switch (requestCode) {
            case 0:
                if (data != null) {
                    Bundle b = data.getBundleExtra("filelist");
                    // The picker's list replaces all slots, then padding restores the add and
                    // placeholder slots up to five.
                    imagePaths.clear();
                    imagePaths.addAll(b.getStringArrayList("filelist"));
                    fillImagePlaceholders();
                } else {
                    return;
                }
                break;
            case 1:
                if (data != null) {
                    startCrop(data.getData());
                }
                return;
            case 2:
                // Reads the cropped image from the fixed output path written by startCrop, and
                // toasts if that file is absent.
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg");
                if (!file.exists()) {
                    ToastUtil.showMessage(context.getApplicationContext(), "");
                    return;
                }
                BitmapFactory.decodeFile(file.getAbsolutePath());
                return;
            case 3:
                if (data != null) {
                    // The name field is filled with the file's base name when a '.' follows the
                    // last '/', so "/sdcard/a/MyPack.mcaddon" becomes "MyPack".
                    filePath = data.getStringExtra("path");
                    // 显示文件名称和后缀,重命名存放地图名称的Edittext
                    showFileName();
                    if (filePath.contains("/") && filePath.contains(".") && filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
                        modeNameEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
                    }
                }
                return;
            case 4:
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos >= imagePaths.size() || pos < 0) {
                        return;
                    }
                    // Moves the chosen slot to index 0, which makes it the flagged cover and the
                    // first image uploaded. For example, pos 2 in [a,b,c,-1,-2] gives
                    // [c,a,b,-1,-2].
                    String path = imagePaths.remove(pos);
                    imagePaths.add(0, path);
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        pictureAdapter.notifyDataSetChanged();
        updateImageCount();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.map_type_click_iv:
            case R.id.map_type_tv:
                showMapTypeDialog();
                break;
            case R.id.c_file_add:
                chooseCoverFile();
                break;
            case R.id.rule_iv:
                ToastUtil.show(context, "");
                break;
            case R.id.click_look:
            case R.id.contribute_rule:
                intent = new Intent(context, WebNormalActivity.class);

                intent.putExtra("contribute_url", ContributeUtil.getFullUrl(""));
                startActivity(intent);
                break;
            case R.id.copyright_iv:
                if (copyrightAuthorized) {
                    copyrightAuthorized = false;
                    copyrightImage.setImageResource(R.drawable.check_off);
                } else {
                    copyrightAuthorized = true;
                    copyrightImage.setImageResource(R.drawable.check_on);
                }

                break;
            case R.id.publish_bt:
                if (validateInput()) {
                    if (canPublish) {
                        // fileNameView holds the last path segment that showFileName displayed;
                        // the flag is cleared right after, and callbacks later in the chain set it
                        // back.
                        validateAddon(fileNameView.getText().toString());
                        canPublish = false;
                    } else {
                        ToastUtil.show(context, context.getResources().getString(R.string.contribute_waiting_server));
                    }
                }
                break;
            default:

                break;
        }
    }

    /**
     * Server token from the validate step; submitContribute encrypts it with XorCipher before
     * sending.
     */
    private String token;

    /**
     * Hashes the chosen file with MD5 (an empty string if no path) and asks the server to validate
     * it for the Addon type. Failure toasts and re-enables publishing. Success stores the token
     * (null for a null result), shows the progress text, empties imageItems and starts the upload
     * chain.
     */
    private void validateAddon(String fileName) {
        String md5 = "";
        if (!StringUtil.isBlank(filePath)) {
            MD5 m = new MD5();
            md5 = m.getMD5(new File(filePath));
        }

        ApiClient.getContributeApi()
                .validateContribute(McResourceBaseTypeEnums.Addon.getCode(), "", fileName, md5, new ApiCallback2<ContributeThemeValidateResult>() {

                    @Override
                    public void onApiFailure(int errorCode, String errorMsg) {
                        if(!isAdded()){
                            return ;
                        }
                        ToastUtil.show(context, errorMsg);
                        canPublish = true;
                    }

                    @Override
                    public void onApiSuccess(ContributeThemeValidateResult s) {
                        if(!isAdded()){
                            return ;
                        }
                        if (s != null) {
                            token = s.selbezoToken;
                        } else {
                            token = null;
                        }
                        uploadProgressView.setVisibility(View.VISIBLE);
                        if (imageItems == null) {
                            imageItems = new ArrayList<ContributeImageItem>();
                        } else {
                            imageItems.clear();
                        }
                        startImageUpload();

                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Pads to five entries. The first padding entry is "-1" only when no add slot exists yet, and
     * every later one is "-2"; for example, [a,b] becomes [a,b,-1,-2,-2]. A list that already has
     * five entries gets nothing, so a full set of screenshots shows no add slot.
     */
    private void fillImagePlaceholders() {
        while (imagePaths.size() < 5) {
            if (imagePaths.contains("-1")) {
                imagePaths.add("-2");
            } else {
                imagePaths.add("-1");
            }
        }
        pictureAdapter.notifyDataSetChanged();
    }



    private String tempPath;

    /**
     * Inflates the publish layout; every lookup in bindViews depends on this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mycontribute_publish_addon_fragment_include, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context must be set before bindViews and the dialog, which use it. The retry button
        // reloads only when the network is up, and the first load either shows the offline message
        // or starts loading.
        context = getActivity();
        bindViews();
        mapTypeDialog = new Dialog(context, R.style.loading_dialog);
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(context)) {
                    showConnectNetToast();
                } else {
                    connectLayout.setVisibility(View.GONE);
                    showLoading();
                    loadContributeInfo();

                }

            }
        });

        if (!NetToolUtil.isNetworkAvailable(context)) {
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(context.getResources().getString(R.string.no_wifi_map));
            }
        } else {
            showLoading();
            loadContributeInfo();
        }

    }

    // 先逐个上传截图（type 0），最后上传资源文件（type 1），全部完成后提交投稿
    private void uploadFile(final int type, final String objectName, String f) {
        // Both names carry the current time in milliseconds. Screenshots are compressed through
        // ImageUtil with a target of 1024 into a cache file and keyed "time/objectName". The first
        // one (uploadIndex 0) becomes coverImageItem, and the rest are added to imageItems, with
        // BitmapUtil reading each file's dimensions. For the resource file (type 1), the full
        // "mcresource/.../time/objectName" path is the key and is also kept as remotePath.
        String path = "mcresource/common/contribute/addons/" + System.currentTimeMillis() + "/" + objectName;
        String name = "" + System.currentTimeMillis() + "/" + objectName;
        File fo;
        if (type == 0) {
            if (uploadIndex == 0) {
                fo = ImageUtil.compressFileToSize(f, ContributeUtil.getImageCachePath(name), 1024);
                coverImageItem = new ContributeImageItem();
                coverImageItem.setBigImageUrl("/" + name);
                BitmapUtil.readImageSize(fo, coverImageItem);
            } else {
                fo = ImageUtil.compressFileToSize(f, ContributeUtil.getImageCachePath(name), 1024);
                ContributeImageItem addonImgItem = new ContributeImageItem();
                addonImgItem.setBigImageUrl("/" + name);
                BitmapUtil.readImageSize(fo, addonImgItem);
                imageItems.add(addonImgItem);
            }
        } else if (type == 1) {
            remotePath = "/" + path;
            fo = new File(f);
            name = path;
        } else {
            fo = null;
        }

        // Every progress event posts a what=4 message "objectName,percent" to progressHandler,
        // with the percent truncated (0.734 becomes 73). On completion, uploadIndex advances:
        // screenshots continue while the index is below imagePaths.size(), then the resource file
        // is uploaded, and after the file the index is reset and submitContribute runs. A failure
        // event hides the progress text and re-enables publishing.
        uploader.upload(fo, name, f, new UiProgressListener() {

            @Override
            public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {

            }

            @Override
            public void HandleProgressChanged(ProgressEvent progressEvent) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = objectName + "," + (int) (uploader.getUploadTask().getProgress().getPercentTransferred() * 100.0);
                progressHandler.sendMessage(msg);
                if (progressEvent.getEventType()
                        .equals(ProgressEventType.TRANSFER_COMPLETED_EVENT)) {
                    uploadIndex++;
                    if (type == 0) {
                        if (uploadIndex < imagePaths.size()) {
                            String path = imagePaths.get(uploadIndex);
                            String name = ContributeUtil.getUploadFileName(true, path);
                            uploadFile(0, name, path);
                        } else {
                            String name = ContributeUtil.getUploadFileName(false, filePath);
                            uploadFile(1, name, filePath);
                        }
                    } else {
                        uploadIndex = 0;
                        submitContribute();
                    }
                } else if (progressEvent.getEventType()
                        .equals(ProgressEventType.TRANSFER_FAILED_EVENT) && isAdded()) {
                    uploadProgressView.setVisibility(View.GONE);
                    ToastUtil.show(context, "上传中断，请重新投稿");
                    canPublish = true;
                }
            }
        });
    }


    /**
     * Created once by startImageUpload and reused by later publishes; its current task supplies
     * the percent figures.
     */
    private YYCloudUploader uploader;
    /**
     * Set when the resource file upload begins and sent to the server by submitContribute.
     */
    private String remotePath;

    /**
     * Holds the image, remove button and cover flag of one list item; the lookups are skipped for
     * a null view.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ImageButton removeButton;
        public ImageView coverFlagView;

        public ImageViewHolder(View v) {
            super(v);
            if (v != null) {
                image = (ImageView) v.findViewById(R.id.image);
                removeButton = (ImageButton) v.findViewById(R.id.btn_remove);
                coverFlagView = (ImageView) v.findViewById(R.id.cover_image_flag);
            }

        }

    }

    /**
     * Returns early after onDestroy has cleared context. Gathers the cover URL, the app
     * versionCode (empty if the lookup throws), a fresh MD5 of the file, the game version (empty
     * when null), the filtered brief and description, the original flag and the file size (0 if
     * the file is gone), then submits them with the encrypted token, remotePath and imageItems.
     * Success toasts, clears the form and calls ContributeUtil.onPublished, and both outcomes
     * re-enable publishing.
     */
    private void submitContribute() {
        if (context == null) {
            return;
        }
        String coverImageUrl = "";
        if (coverImageItem != null) {
            coverImageUrl = coverImageItem.getBigImageUrl();
        }

        String version = "";
        try {
            version = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (Exception e) {
        }

        String md5 = "";
        if (!StringUtil.isBlank(filePath)) {
            MD5 m = new MD5();
            md5 = m.getMD5(new File(filePath));
        }

        String mcVersion = McInstallInfoUtil.getMCVersion(context);
        String descConent = ContributeUtil.filterText(mapDescEdit.getText().toString());
        String briefDesc = ContributeUtil.filterText(subDescEdit.getText().toString());
        int original = this.original ? 1 : 0;
        File file = new File(filePath);
        long requestSize = 0;
        if (file.exists()) {
            requestSize = file.length();
        }
        String tokenNew = XorCipher.encrypt(token, CachedValueHolder.getCachedValue());
        ApiClient.getContributeApi()
                .submitContribute(-1L, -1, "", briefDesc, original, "", tokenNew, mcVersion == null ? "" : mcVersion, version, md5,
                        String.valueOf(selectedTypeId), String.valueOf(McResourceBaseTypeEnums.Addon.getCode()),
                        String.valueOf(selectedTypeId), "", modeNameEdit.getText().toString(), descConent,
                        coverImageUrl, Long.toString(requestSize), remotePath, imageItems,
                        new ApiCallback2<ContributeSubmitResult>() {

                            @Override
                            public void onApiFailure(int msgCode, String msg) {
                                if(!isAdded()){
                                    return ;
                                }
                                uploadProgressView.setVisibility(View.GONE);
                                    ToastUtil.show(context, msg);
                                canPublish = true;
                            }

                            @Override
                            public void onApiSuccess(ContributeSubmitResult s) {
                                if(!isAdded()){
                                    return ;
                                }
                                uploadProgressView.setVisibility(View.GONE);
                                    canPublish = true;
                                    ToastUtil.show(context, getResources()
                                            .getString(R.string.contribute_publish_addon_success));

                                    clearForm();
                                    ContributeUtil.onPublished(context);
                            }

                            @Override
                            public boolean isCanceled() {
                                return !isAdded();
                            }
                        });
    }


    /**
     * Shows one item per imagePaths entry, including placeholders. Because it reads the fragment's
     * list directly, every change to imagePaths must be followed by notifyDataSetChanged.
     */
    class ImageListAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ImageViewHolder vh = (ImageViewHolder) holder;
            bindItemViewHolder(vh, position);
        }

        public ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View v = null;

            v = LayoutInflater.from(getActivity()).inflate(R.layout.item_contribute_recycleview, parent, false);
            return new ImageViewHolder(v);
        }

        /**
         * Binds by slot kind. A "-2" slot shows a placeholder with no click action; a "-1" slot
         * opens chooseImages; a real entry gets a preview click and a remove button. For a local
         * file only the bounds are decoded, and the image is loaded 100dp high with its aspect
         * ratio kept: 1920x1080 with 100dp = 300px loads at 533x300. An http entry is loaded by
         * URL and returns right away.
         */
        public void bindItemViewHolder(ImageViewHolder holder, final int position) {
            String url = imagePaths.get(position);
            if(position==0){
                holder.coverFlagView.setVisibility(View.VISIBLE);
            }else {
                holder.coverFlagView.setVisibility(View.GONE);
            }
            if (url.equals("-2")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line_tmp);
                holder.image.setOnClickListener(null);
            } else if (url.equals("-1")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line);
                holder.image.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        chooseImages();
                    }
                });
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (url.startsWith("http")) {
                    ImageLoader.loadImage(getActivity(), url, holder.image);
                    return;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(url, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    if (width > 0 && height > 0) {
                        int finalSize = DisplayUtil.dp2px(context, 100);
                        float rate = (float) width / (float) height;
                        ImageLoader.loadFileImage(getActivity(), new File(url), holder.image, (int) (finalSize * rate),
                                finalSize, true, null);
                        holder.image.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewImage(position);
                            }
                        });
                    }
                }
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position was captured at bind time; notifyDataSetChanged rebinds every
                        // item, so the captured positions match the list again after each removal.
                        imagePaths.remove(position);
                        fillImagePlaceholders();
                        pictureAdapter.notifyDataSetChanged();
                        updateImageCount();
                    }
                });
                return;
            }
            // Reached only by the two placeholder kinds; it hides the button a recycled holder may
            // still show.
            holder.removeButton.setVisibility(View.GONE);
        }
    }

    private boolean copyrightAuthorized = true;
    /**
     * Index into imagePaths of the file being uploaded, shared across the recursive uploadFile
     * calls; 0 marks the cover.
     */
    private int uploadIndex = 0;

    /**
     * Restarts the chain at slot 0; the upload listener in uploadFile drives every later step.
     */
    private void startImageUpload() {
        if (uploader == null) {
            uploader = new YYCloudUploader(context);
        }
        uploadIndex = 0;
        String path = imagePaths.get(uploadIndex);
        String name = ContributeUtil.getUploadFileName(true, path);
        uploadFile(0, name, path);
    }

    /**
     * Splits "name,percent" on ',' and shows the running-upload string for the name followed by
     * "percent%". It returns early once onDestroy has cleared context.
     */
    private Handler progressHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            int type = msg.what;
            String inf = (String) msg.obj;
            String[] infs = inf.split(",");
            switch (type) {
                case 4:
                    uploadProgressView.setText(getResources().getString(R.string.contribute_upload_running, infs[0]) + infs[1] + "%");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called when this page becomes visible or hidden; only visible transitions after the first
     * one refresh from the draft.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if(firstUserVisible) {
                firstUserVisible = false;
            } else {
                refreshFromDraft();
            }
        }
    }



    @Override
    public void onPause() {
        // Saved before the view may be torn down and restored in onResume.
        scrollY = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Files may have been deleted while the screen was away, so stale screenshot slots are
        // purged on every resume.
        scrollView.scrollTo(0, scrollY);
        removeMissingImages();
        super.onResume();
    }

    /**
     * Walks backwards so that a removal does not shift entries not yet visited, then pads back up
     * to five slots.
     */
    private void removeMissingImages() {
        for (int i = imagePaths.size() - 1; i >= 0; i--) {
            String tmp = imagePaths.get(i);
            if (tmp.equals("-1") || tmp.equals("-2")) {
                continue;
            }
            try {
                // 判断截图是否还存在
                if (!new File(tmp).exists()) {
                    imagePaths.remove(tmp);
                }
            } catch (Exception e) {
            }
        }
        fillImagePlaceholders();
        pictureAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike loadDraft, this restores only the type and the name. Checks are cleared first, so an
     * unknown draft type, or a null draft, leaves no item checked.
     */
    public void refreshFromDraft() {
        for (ModVersionDataItem modVersionDataItem : mapTypes) {
            modVersionDataItem.checked = false;
        }
        ContributeDraft d = ContributeUtil.loadDraft(context);
        if (d == null) {
            return;
        }
        selectedTypeId = d.getTypeId();
        modeNameEdit.setText(d.getName());
        if (selectedTypeId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findAttributeName(selectedTypeId));
            checkMapType(selectedTypeId);
        }
    }

    /**
     * Inserts "(n/5)" into the screenshot title; for example, three real images give "(3/5)".
     */
    public void updateImageCount() {
        coverNumTips.setText(getString(R.string.contribute_map_screenshot, "(" + getImagePaths().size() + "/" + "5)"));
    }


    @Override
    public void onDestroy() {
        // Runs before context is cleared, because saveDraft needs it. A visible progress text
        // means an upload is still running, so a toast says it was interrupted. A null context
        // then makes progressHandler and submitContribute return early.
        saveDraft();
        if(uploadProgressView.getVisibility()==View.VISIBLE){
            ToastUtil.show(context,"上传中断，请重新投稿");
        }
        context = null;
        super.onDestroy();
    }
}
