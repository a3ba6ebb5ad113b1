/*
 * Runs a form for publishing a map: the user picks a .zip map file, a map type, a short and a long
 * description and five screenshots, and the fragment validates, uploads and submits them. On start
 * it fetches edit info from the contribute API (types, add-on ids, cooling-down state) and then
 * restores a saved draft; onDestroy saves the draft again. Publishing is a chain of steps:
 * validateInput, then validateMap to get a token, then startUploadCovers uploading each screenshot
 * in order and the zip last through YYCloudUploader, then submitMap. The screenshot adapter, draft
 * code, upload chain and activity results all share selectedFilePaths, which mixes "-1"/"-2"
 * marker slots with real paths. canPublish blocks a second publish until the chain ends in success
 * or failure.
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
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.YYCloudUploader;
import com.selbezo.apiutil.MD5;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.pesdk.archive.Level;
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
 * Handles its own clicks: onClick switches on the view id for the two rule links, the two check
 * icons, the publish button, the type chooser and the map-file add/remove icon.
 */
public class ContributePublishFragment2 extends BaseLoadingFragment implements View.OnClickListener {
    private TextView coverCountView, descLengthView, subDescLengthView;
    private EditText mapDescEdit;
    private EditText subDescEdit;
    private TextView detailsTipsView;
    private RecyclerView imageRecyclerView;
    /**
     * Vertical scroll offset, stored in onPause and restored in onResume.
     */
    private int scrollPosition;
    private Dialog mapTypeDialog;
    private TextView mapTypeView;
    private TextView mapNameView, mapFileNameView;
    private TextView uploadProgressView;
    private TextView connectDescView;
    private LinearLayout connectLayout;
    private YYCloudUploader progressDialogHelper;

    // coolDown
    private boolean isCoolingDown = false;
    /**
     * These three come from the edit info and are read only by submitMap: addonsId is sent only
     * when canAddOns and isAddon are both true, and attrNeteaseId only when the install type is 2;
     * otherwise -1 is sent.
     */
    private boolean canAddOns = false;
    private int addonsId = -1;
    private long attrNeteaseId = -1L;

    View.OnFocusChangeListener focusListener = new HintFocusListener(this);
    /**
     * hasFileSelected turns the c_file_add icon into a remove button once handleSelectedFile
     * accepts a zip; mapFileIsTemp is set for files returned by folder selection and is the only
     * case in which deleteTempFile deletes anything.
     */
    private boolean hasFileSelected, mapFileIsTemp;
    /**
     * Size of the screenshot strip and also the least number of real screenshots validateInput
     * accepts.
     */
    private final int MAX_IMAGE_COUNT = 5;

    private boolean rulesAccepted = false, copyrightChecked = true;
    private ImageView ruleIconView, copyrightIconView;
    private String mapFilePath;// 文件路径
    private ArrayList<MapTypeDataItem> mapTypes = new ArrayList<MapTypeDataItem>();
    /**
     * Ordered screenshot slots; index 0 is the cover, shown with the cover flag and uploaded first
     * as coverImageItem. Every change must be followed by imageAdapter.notifyDataSetChanged,
     * because the adapter reads this list directly.
     */
    private ArrayList<String> selectedFilePaths = new ArrayList<String>();
    private ContributeImageAdapter imageAdapter;
    /**
     * -1 means no type chosen, which validateInput rejects.
     */
    private int selectedMapTypeId = -1;
    /**
     * Cleared when publish starts validateMap and set back on every failure or after the submit
     * reply, so taps during an upload only show the waiting toast.
     */
    private boolean canPublish = true;
    private View officialRuleLayout;
    private View feedbackLayout;
    private View detailsTipsLayout;

    /**
     * The first visible call is skipped because onActivityCreated already loads edit info and
     * restores the draft; every later one calls refreshDraft.
     */
    private boolean skipNextVisibleRefresh = true;// 首次可见时跳过刷新

    Context context;
    private ImageView coverAddIcon;

    /**
     * Rewrites the "n/20" counter after each edit; lastText is caught in onTextChanged so
     * afterTextChanged can choose the counter color, which differs only when the text is exactly
     * 20 characters long.
     */
    TextWatcher subDescWatcher = new TextWatcher() {
        CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            lastText = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(android.text.Editable s) {
            if (lastText.toString().length() == 20) {
                subDescLengthView.setTextColor(Color.parseColor(""));
            } else {
                subDescLengthView.setTextColor(Color.parseColor(""));
            }
            subDescLengthView.setText(subDescEdit.getText().toString().length() + "/20");
        }
    };

    /**
     * Same as subDescWatcher, for the long description with a 300 character counter.
     */
    TextWatcher mapDescWatcher = new TextWatcher() {
        CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            lastText = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(android.text.Editable s) {
            if (lastText.toString().length() == 300) {
                descLengthView.setTextColor(Color.parseColor(""));
            } else {
                descLengthView.setTextColor(Color.parseColor(""));
            }
            descLengthView.setText(mapDescEdit.getText().toString().length() + "/300");
        }
    };

    /**
     * Looks everything up through getView(), so it must run after the view exists;
     * onActivityCreated calls it. Both edit fields share focusListener, which hides their hints
     * while focused.
     */
    private void initViews() {
        getView().findViewById(R.id.contribute_rule).setOnClickListener(this);
        officialRuleLayout = getView().findViewById(R.id.official_rule_layout);
        ruleIconView = (ImageView)getView().findViewById(R.id.rule_iv);
        ruleIconView.setOnClickListener(this);
        subDescEdit = (EditText)getView().findViewById(R.id.edit_sub_desc);
        subDescEdit.setOnFocusChangeListener(focusListener);
        subDescLengthView = (TextView)getView().findViewById(R.id.subdesc_length_tips);
        subDescEdit.addTextChangedListener(subDescWatcher);

        coverCountView = (TextView)getView().findViewById(R.id.cover_image_num);
        descLengthView = (TextView)getView().findViewById(R.id.length_tips);
        imageRecyclerView = (RecyclerView)getView().findViewById(R.id.selected_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The screenshot strip scrolls sideways, one item per slot in selectedFilePaths.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecyclerView.setLayoutManager(layoutManager);

        imageAdapter = new ContributeImageAdapter();
        imageRecyclerView.setAdapter(imageAdapter);

        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTipsView = (TextView)getView().findViewById(R.id.details_tips);
        copyrightIconView = (ImageView)getView().findViewById(R.id.copyright_iv);
        copyrightIconView.setOnClickListener(this);

        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        mapNameView = (TextView)getView().findViewById(R.id.edit_map_name);
        mapDescEdit = (EditText)getView().findViewById(R.id.edit_map_desc);
        mapTypeView = (TextView)getView().findViewById(R.id.map_type_tv);
        uploadProgressView = (TextView)getView().findViewById(R.id.upload_progress);
        mapTypeView.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        mapDescEdit.addTextChangedListener(mapDescWatcher);
        mapDescEdit.setOnFocusChangeListener(focusListener);
        scrollView = (ScrollView)getView().findViewById(R.id.scrollview);

        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        // Hidden from the start; saveDraft writes a draft only while this layout is GONE.
        feedbackLayout.setVisibility(View.GONE);

        coverAddIcon = (ImageView)getView().findViewById(R.id.c_file_add);
        mapFileNameView = (TextView)getView().findViewById(R.id.c_file_name);
    	 coverAddIcon.setOnClickListener(this);

    }

   private ScrollView scrollView;

    /**
     * Set only when uploadFile handles the zip (imageType 1), to "/" plus its upload key, and
     * passed to submitContribute.
     */
    private String coverImagePath;

    /**
     * Screenshots after the cover, one item added per upload in order; validateMap creates or
     * clears the list before each chain.
     */
    private List<ContributeImageItem> uploadedImageItems;

    /**
     * Index in selectedFilePaths of the file being uploaded; reset to 0 when the chain starts and
     * again when the zip finishes.
     */
    private int uploadIndex = 0;
    /**
     * Built from the screenshot at index 0; its big-image URL becomes coverUrl in submitMap.
     */
    private  ContributeImageItem coverImageItem;
    /**
     * Returned by validateContribute and, in submitMap, passed through XorCipher.encrypt with the
     * cached value before submit.
     */
    private String selbezoToken;

    public ContributePublishFragment2() {
    }

    public ContributePublishFragment2(ContributeTheme theme) {
    }

    /**
     * Called from the edit-info success callback after the types are stored, so findTypeNameById
     * can resolve the saved type id. A saved image string such as "a.jpg;b.jpg;-1;-2;-2;" splits
     * into five entries (String.split drops the trailing empty one); real paths whose files are
     * gone are dropped and fillPlaceholders pads back to five. With no saved images the slots
     * start fresh. The method always returns true.
     */
    private boolean restoreDraft() {
        ContributeDraft draft = ContributeUtil.loadDraft(context);
        selectedMapTypeId = draft.getTypeId();
        if (StringUtil.isBlank(draft.getName())) {
            updateFileAndNameTips(null, null);
        }
        if (selectedMapTypeId == -1) {
            updateMapTypeText(null);
        } else {
            updateMapTypeText(findTypeNameById(selectedMapTypeId));
            selectMapType(selectedMapTypeId);
        }
        mapDescEdit.setText(draft.getDescription());
        subDescEdit.setText(draft.subDesc);
        mapFilePath = draft.getFilePath();
        // A null path also reaches handleSelectedFile, which ignores null, empty and non-.zip
        // paths.
        if (!"".equals(mapFilePath)) {
            handleSelectedFile();
        }
        selectedFilePaths.clear();
        String images = draft.getImages();
        if (!images.equals("")) {
            String[] temp = images.split(";");
            for (String s : temp) {
                // Marker slots are kept as they are; only real paths are checked on disk.
                if (!s.equals("-1") && !s.equals("-2")) {
                    try {
                        if (new File(s).exists()) {
                            selectedFilePaths.add(s);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    selectedFilePaths.add(s);
                }
            }
            fillPlaceholders();
        } else {
            initSelectedFiles();
        }
        updateImageCount();
        return true;
    }

    /**
     * Counts only real paths, so a list of three pictures plus two markers shows "(3/5)".
     */
    public void updateImageCount() {
        coverCountView.setText(getString(R.string.contribute_map_screenshot, "(" + getValidImagePaths().size() + "/" + MAX_IMAGE_COUNT + ")"));
    }

    /**
     * Used after a successful submit: clears text, map file, draft and type, puts the slots back
     * to one add slot plus four placeholders, and scrolls to the top.
     */
    private void resetForm() {
        scrollView.scrollTo(0, 0);
        updateFileAndNameTips(null, null);
        mapDescEdit.setText("");
        subDescEdit.setText("");
        coverAddIcon.setImageResource(R.drawable.contribute_file_add);
        hasFileSelected = false;

        mapFilePath = null;
        ContributeUtil.clearDraft(context);

        initSelectedFiles();
        imageAdapter.notifyDataSetChanged();

        selectedMapTypeId = -1;
        updateMapTypeText(null);
        updateImageCount();
    }

    // "-1" marks the add-image slot, "-2" an empty placeholder slot
    private void initSelectedFiles() {
        selectedFilePaths.clear();
        for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
            selectedFilePaths.add(i == 0 ? "-1" : "-2");
        }
    }

    /**
     * Checks only the item with this id so the dialog shows it selected; an unknown id leaves
     * every item unchecked.
     */
    private void selectMapType(int typeId) {
        for (MapTypeDataItem item : mapTypes) {
            if (item.getId() == typeId) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
    }

    /**
     * A null argument shows the matching hint string from resources instead of a value, with a
     * different text color for hint and value.
     */
    private void updateFileAndNameTips(String fileName, String mapName) {
        if (fileName == null) {
            mapFileNameView.setText(getString(R.string.contribute_map_file_tips));
            mapFileNameView.setTextColor(Color.parseColor(""));
        } else {
            mapFileNameView.setText(fileName);
            mapFileNameView.setTextColor(Color.parseColor(""));
        }
        if (mapName == null) {
            mapNameView.setText(getResources().getString(R.string.contribute_map_name_tips));
            mapNameView.setTextColor(Color.parseColor(""));
        } else {
            mapNameView.setText("" + mapName);
            mapNameView.setTextColor(Color.parseColor(""));
        }
    }

    private void updateMapTypeText(String mapType) {
        if (mapType == null) {
            mapTypeView.setText(getResources().getString(R.string.contribute_choose_map_type));
            mapTypeView.setTextColor(Color.parseColor(""));
        } else {
            mapTypeView.setText(mapType);
            mapTypeView.setTextColor(Color.parseColor(""));
        }

    }

    /**
     * Copies into this fragment's own list, which the type dialog adapter and its click handler
     * both index by position.
     */
    private void setMapTypes(List<MapTypeDataItem> mapTypes) {
        this.mapTypes.clear();
        this.mapTypes.addAll(mapTypes);
    }

    /**
     * Returns null for an unknown id, which updateMapTypeText shows as the choose-type hint.
     */
    private String findTypeNameById(int id) {
        for (MapTypeDataItem item : mapTypes) {
            if (item.getId() == id) {
                return item.getTypeName();
            }
        }
        return null;
    }

    /**
     * Fetches edit info for the map resource type. isCanceled reports a detached fragment, and
     * each callback returns early when detached, because both touch views. Failure shows the
     * connect layout, whose retry button calls this again.
     */
    private void loadContributeInfo() {
        ApiClient.getContributeApi().getContributeEditInfo(McResourceBaseTypeEnums.Map.getCode(),new ApiCallback2<ContributeEditResult>() {
            @Override
            public boolean isCanceled() {
                if(!ContributePublishFragment2.this.isAdded()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onApiSuccess(ContributeEditResult contributeEditResult) {
                if(!ContributePublishFragment2.this.isAdded()) {
                    return;
                }
                hideLoading();
                if (contributeEditResult != null) {
                    // Types are stored only while the list is empty, so a later successful load
                    // does not replace items whose checked state is already set.
                    if (contributeEditResult.types != null && mapTypes.size() == 0) {
                        setMapTypes(contributeEditResult.types);
                    }
                    if (contributeEditResult.canAddOns == 1) {
                        canAddOns = true;
                    } else {
                        canAddOns = false;
                    }

                    addonsId = contributeEditResult.addonsId;
                    attrNeteaseId = contributeEditResult.attrNeteaseId;

                    // canContribute 1 shows the official-rules row, 0 hides it, 2 shows it with
                    // the server's message in tips_disable and turns on cooling down; any other
                    // value changes none of these.
                    if (contributeEditResult.canContribute == 1) {
                        officialRuleLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.tips_disable).setVisibility(View.GONE);

                        isCoolingDown = false;
                    } else if (contributeEditResult.canContribute == 0) {
                        officialRuleLayout.setVisibility(View.GONE);
                        getView().findViewById(R.id.tips_disable).setVisibility(View.GONE);

                        isCoolingDown = false;
                    } else if (contributeEditResult.canContribute == 2) {
                        officialRuleLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.tips_disable).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.tips_disable)).setText(contributeEditResult.contributeInfo);

                        isCoolingDown = true;
                    }

                    // Must follow setMapTypes so the restored type id can be shown by name.
                    restoreDraft();
                    refreshMapType();
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if(!ContributePublishFragment2.this.isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.showToast(context, msg);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDescView != null) {
                    connectDescView.setText(msg);
                }
            }
        });

    }

    /**
     * pos indexes the list of real paths, not the slot list; out-of-range positions are ignored.
     * The preview returns through request code 4.
     */
    private void previewImage(int pos) {
        ArrayList<String> paths = getValidImagePaths();
        if (pos < 0 || pos >= paths.size()) {
            return;
        }
        Intent intent = new Intent(context, PreviewImageContributeActivity.class);
        Bundle b = new Bundle();
        b.putStringArrayList("allfilelist", paths);
        intent.putExtra("pickNum", paths.size());
        intent.putExtra("filelist", b);
        intent.putExtra("pos", pos);
        startActivityForResult(intent, 4);
    }

    /**
     * Reuses the single mapTypeDialog built in onActivityCreated, 450dp tall. Tapping a row
     * unchecks all types, checks that one, stores its id and shows its name.
     */
    private void showMapTypeDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View myContributeDialog = inflater.inflate(R.layout.contribute_map_type_list, null);
        ListView listView = (ListView)myContributeDialog.findViewById(R.id.listview);
        MapTypeAdapter2 adapter = new MapTypeAdapter2(context, mapTypes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (MapTypeDataItem item : mapTypes) {
                    item.setChecked(false);
                }
                mapTypes.get(position).setChecked(true);
                mapTypeDialog.dismiss();
                selectedMapTypeId = mapTypes.get(position).getId();
                updateMapTypeText(mapTypes.get(position).getTypeName());
            }

        });
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.setCancelable(true);
        mapTypeDialog.setContentView(myContributeDialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 450.0F)));
        mapTypeDialog.show();
    }

    /**
     * canAddOns tells the picker whether add-ons may be chosen. When this fragment is nested, the
     * parent fragment starts the picker; the result is handled as request code 3.
     */
    private void openFolderSelect() {
        StatisticsUtil.logEvent(context, "publish_map_from_my_resource", null);
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("canAddon", canAddOns);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 3);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Partial reload when the page becomes visible again: only the type and map name come back
     * from the draft. A saved name equal to the name hint counts as no name, because saveDraft
     * stores mapNameView's text, which shows the hint when no file is chosen.
     */
    public void refreshDraft() {
        for (MapTypeDataItem item : mapTypes) {
            item.setChecked(false);
        }

        // 读取数据
        ContributeDraft draft = ContributeUtil.loadDraft(context);
        if (draft == null) {
            return;
        }
        selectedMapTypeId = draft.getTypeId();

        if (StringUtil.isBlank(draft.getName())
                || draft.getName().equals(
                        getString(R.string.contribute_map_name_tips))) {
            updateFileAndNameTips(null, null);
        } else {
            updateFileAndNameTips(null, draft.getName());
        }
        if (selectedMapTypeId == -1) {
            updateMapTypeText(null);
        } else {
            updateMapTypeText(findTypeNameById(selectedMapTypeId));
            selectMapType(selectedMapTypeId);
        }
    }

    /**
     * Does nothing until the types are loaded; otherwise shows the chosen type's name or the hint.
     */
    private void refreshMapType() {
        if (mapTypes != null && mapTypes.size() > 0) {
            if (selectedMapTypeId == -1) {
                updateMapTypeText(null);
            } else {
                updateMapTypeText(findTypeNameById(selectedMapTypeId));
                selectMapType(selectedMapTypeId);
            }
        }
    }

    /**
     * Accepts only paths ending in ".zip": "/a/b/World1.zip" gives file name "World1.zip" and map
     * name "World1" (between the last "/" and the last ".").
     */
    private void handleSelectedFile() {
        if (mapFilePath != null && !mapFilePath.equals("") && mapFilePath.endsWith(".zip")) {
            String fileName = mapFilePath.substring(mapFilePath.lastIndexOf("/") + 1);
            // A name that StringUtil.fullMatch rejects clears the path to "", so validateInput
            // later asks for a file again.
            if (!StringUtil.fullMatch(fileName)) {
                ToastUtil.showToast(context,
                        context.getResources().getString(R.string.contribute_filename_contains_other));
                mapFilePath = "";
                return;
            }
            coverAddIcon.setImageResource(R.drawable.contribute_file_delect);
            mapFileNameView.setVisibility(View.VISIBLE);
            hasFileSelected = true;
            updateFileAndNameTips(
                    fileName,
                    mapFilePath.substring(mapFilePath.lastIndexOf("/") + 1,
                            mapFilePath.lastIndexOf(".")));
        }
    }

    private boolean validateInput() {
        // 检测投稿resource文件是否存在
        if (mapFilePath == null || "".equals(mapFilePath)) {
            ToastUtil.showToast(context,
                    getResources().getString(R.string.contribute_no_choose_map_resource_toast));
            return false;
        } else {
            File resource = new File(mapFilePath);
            if (!resource.exists()) {
                // 已删除,提示用户重新选取
                ToastUtil.showToast(context,
                        getResources().getString(R.string.contribute_file_has_delete_toast));
                return false;
            } else {
                // 超过限制大小
                long length = resource.length();
                // 30 * 1024 * 1024 = 31,457,280 bytes; the same 30 is put into the toast text.
                if (length > 30 * 1024 * 1024) {
                    ToastUtil.showToast(context,
                            getResources().getString(R.string.contribute_file_large_toast, 30));
                    return false;
                }
            }
            // 检测是否选择了资源类型
            if (selectedMapTypeId == -1) {
                ToastUtil.showToast(context,
                        getResources().getString(R.string.contribute_no_choose_map_toast));
                return false;
            } else if (subDescEdit.getText().toString().trim().equals("")) {
                ToastUtil.showToast(
                        context,
                        getResources().getString(R.string.contribute_no_desc_brief_toast));
                return false;
            }
            // 检测简介
            else if (mapDescEdit.getText().toString().trim().equals("")) {
                ToastUtil.showToast(context,
                        getResources().getString(R.string.contribute_no_desc_toast));
                return false;
            }
            // 判断介绍内容是否满足20个字后
            else if (mapDescEdit.getText().toString().length() < 20) {
                ToastUtil.showToast(context,
                        getResources().getString(R.string.contribute_desc_less_toast));
                return false;
            }

            // 检测是否开启发布，需要有一个勾选，提示要打开
            if (copyrightChecked == false) {
                ToastUtil.showToast(context,
                        getResources().getString(R.string.contribute_no_check_auth_toast));
                return false;
            } else {
                // 检查图片数量
                ArrayList<String> imagePaths = getValidImagePaths();
                if (imagePaths.size() < MAX_IMAGE_COUNT) {
                    ToastUtil.showToast(context, getResources().getString(R.string.contribute_no_choose_image_toast));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Called from onDestroy. Each slot, markers included, is written with a trailing ";", e.g.
     * "a.jpg;-1;-2;-2;-2;", which restoreDraft splits back into slots.
     */
    private void saveDraft() {
        // 只有投稿提交界面时，才保存草稿
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft draft = new ContributeDraft();
            draft.setName(mapNameView.getText().toString());
            draft.setTypeId(selectedMapTypeId);
            draft.setDescription(mapDescEdit.getText().toString());
            draft.subDesc = subDescEdit.getText().toString();
            // 处理图片信息
            if (selectedFilePaths.size() > 0) {
                StringBuilder imageList = new StringBuilder();
                for (String path : selectedFilePaths) {
                    imageList.append(path + ";");
                }
                draft.setImages(imageList.toString());
            }

            draft.setFilePath(mapFilePath);
            ContributeUtil.saveDraft(context, draft);
        }
    }

    /**
     * Deletes the chosen map file only when it came from folder selection; runs when the file is
     * removed from the form and after a successful submit. Errors are only printed.
     */
    private void deleteTempFile() {
        if (mapFileIsTemp) {
            try {
                if (!StringUtil.isBlank(mapFilePath)) {
                    File file = new File(mapFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preselects the current real paths with a limit of 5; the result arrives as request code 0
     * and replaces the whole slot list.
     */
    private void openImageList() {
        Intent intent = new Intent(context, ImgFileListActivity.class);
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", getValidImagePaths());
        intent.putExtra("filelist", b);
        intent.putExtra("pickNum", 5);
        startActivityForResult(intent, 0);
    }

    private ArrayList<String> getValidImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (String s : selectedFilePaths) {
            if (!s.equals("-2") && !s.equals("-1")) {
                paths.add(s);
            }
        }
        return paths;
    }

    /**
     * Pads to five slots, adding "-1" once and "-2" after that: ["a","b"] becomes
     * ["a","b","-1","-2","-2"].
     */
    private void fillPlaceholders() {
        while (selectedFilePaths.size() < MAX_IMAGE_COUNT) {
            selectedFilePaths.add(selectedFilePaths.contains("-1") ? "-2" : "-1");
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Walks backward so a removal does not shift entries not yet visited, then pads the list back
     * to five slots. onResume calls it to drop screenshots deleted while away.
     */
    private void removeMissingFiles() {
        for (int i = selectedFilePaths.size() - 1; i >= 0; i--) {
            String path = selectedFilePaths.get(i);
            if (!path.equals("-1") && !path.equals("-2")) {
                try {
                    if (!new File(path).exists()) {
                        selectedFilePaths.remove(path);
                    }
                } catch (Exception e) {
                }
            }
        }
        fillPlaceholders();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * One step of the upload chain. imageType 0 is a screenshot: it is compressed to 1024 into the
     * image cache and recorded as coverImageItem at index 0, or appended to uploadedImageItems
     * otherwise. imageType 1 is the zip, sent as is under its full key. The listener starts the
     * next step when this transfer completes.
     */
    private void uploadFile(final int imageType, final String filename, final String path) {
        // With filename "a.jpg" and time T, key is "mcresource/common/contribute/map/T/a.jpg" and
        // bucketName "T/a.jpg"; screenshots are stored as "/T/a.jpg", while the zip uploads under
        // the full key.
        String key = "mcresource/common/contribute/map/" + System.currentTimeMillis() + "/" + filename;
        String bucketName = System.currentTimeMillis() + "/" + filename;
        File theFileToUpload = null;
        if (imageType == 0) {
            if(uploadIndex==0){
                theFileToUpload = ImageUtil.compressFileToSize(path, ContributeUtil.getImageCachePath(bucketName), 1024);
                coverImageItem = new ContributeImageItem();
                coverImageItem.setBigImageUrl("/" + bucketName);
                BitmapUtil.readImageSize(theFileToUpload, coverImageItem);
            }else{
                theFileToUpload = ImageUtil.compressFileToSize(path, ContributeUtil.getImageCachePath(bucketName), 1024);
                ContributeImageItem imageItem = new ContributeImageItem();
                imageItem.setBigImageUrl("/" + bucketName);
                BitmapUtil.readImageSize(theFileToUpload, imageItem);
                uploadedImageItems.add(imageItem);
            }
        } else if (imageType == 1) {
            coverImagePath = "/" + key;
            theFileToUpload = new File(path);
            bucketName =  key;
        }
        // Each progress event posts message 4 with "filename,percent" to progressHandler. A
        // completed transfer moves the chain on; a failed one while attached hides the progress
        // text and enables publishing again.
        final UiProgressListener ph = new UiProgressListener() {
            @Override
            public void HandleProgressChanged(ProgressEvent progressEvent) {
                Message msg = new Message();
                msg.what = 4;
                // Fraction to whole percent: 0.42 becomes 42.
                msg.obj = filename + "," + (int) (progressDialogHelper.getUploadTask().getProgress().getPercentTransferred() * 100);
                progressHandler.sendMessage(msg);
                if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
                    if (imageType == 0) {
                        // 计数，判断是否继续上传
                        uploadIndex++;
                        // After the last screenshot, uploadIndex equals the list size and the zip
                        // upload starts.
                        if (uploadIndex < selectedFilePaths.size()) {
                            String p = selectedFilePaths.get(uploadIndex);
                            String bn = ContributeUtil.getUploadFileName(true, p);
                            uploadFile(0, bn, p);
                        } else {
                            String path = mapFilePath;
                            String bn = ContributeUtil.getUploadFileName(false,path);
                            uploadFile(1, bn, path);
                        }
                    } else {
                        //上传zip完成
                        uploadIndex =0;
                        submitMap();
                    }

                } else if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT && isAdded()) {
                    uploadProgressView.setVisibility(View.GONE);
                    ToastUtil.showToast(context, "上传中断，请重新投稿");
                    canPublish = true;
                }
            }

            @Override
            public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {

            }

        };
        progressDialogHelper.upload(theFileToUpload, bucketName, path, ph);
    }

    /**
     * Keeps the activity as context (nulled in onDestroy), binds views, builds the type dialog and
     * wires the retry button. Edit info loads at once with a network; otherwise the connect layout
     * shows a no-network message.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        initViews();
        mapTypeDialog = new Dialog(context, R.style.loading_dialog);
        connectDescView = (TextView)getView().findViewById(R.id.connnet_desc);
        connectLayout =(LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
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
        // 检测网络，给出提示
        if (NetToolUtil.isNetworkAvailable(context)) {
            showLoading();
            loadContributeInfo();
        }else{
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(context.getResources().getString(R.string.no_wifi_map));
            }
        }
    }

    /**
     * Ignored when detached. Codes 0 (image list) and 4 (preview) change the slots and fall
     * through to the refresh at the end; 1 and 2 handle a picked and cropped image, 3 the chosen
     * map file, and every other path returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!isAdded()){
            return;
        }
        switch (requestCode) {
        case 0:
            if (data != null) {
                Bundle b = data.getBundleExtra("filelist");
                selectedFilePaths.clear();
                // The picker's list replaces all slots, which are then padded back to five.
                selectedFilePaths.addAll(b.getStringArrayList("filelist"));
                fillPlaceholders();
            } else {
                return;
            }
            break;

        // A picked image goes on to the crop step, which returns as code 2.
        case 1:
            if (data != null) {
                Uri uri = data.getData();
                cropImage(uri);
            }
            return;
        case 2: {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            File f = new File(Environment.getExternalStorageDirectory(), "mctools/user/contribute_map_cover.jpg");
            if (!f.exists()) {
                ToastUtil.makeText(context.getApplicationContext(), "");
                return;
            }
            BitmapFactory.decodeFile(f.getAbsolutePath());

        }
            return;
        // A path from folder selection is treated as temporary, so it is deleted after publish or
        // when removed.
        case 3:
            if (data != null) {
                mapFilePath = data.getStringExtra("path");
                isAddon = data.getBooleanExtra("isAddon", false);
                mapFileIsTemp = true;
                handleSelectedFile();
            }
            return;
        // Moves the previewed picture to the front to make it the cover: pos 2 in [a,b,c,...]
        // gives [c,a,b,...].
        case 4:
            if (data != null) {
                int pos = data.getIntExtra("pos", -1);
                if (pos < selectedFilePaths.size() && pos >= 0) {
                    String removedPath = selectedFilePaths.remove(pos);
                    selectedFilePaths.add(0, removedPath);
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
        updateImageCount();
    }

    /**
     * Asks a crop activity for a 430:242 image of 430x242 pixels written to a fixed file under
     * external storage, creating its folder first; if no crop app exists, nothing happens.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        // outputX,outputY : 裁剪图片宽高
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);
        File f = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!f.exists()) {
            f.mkdirs();
        }
        intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "mctools/user/contribute_map_cover.jpg")));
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
     * Creates the uploader once and reuses it; onDestroy cancels it. Starts the chain at slot 0,
     * the cover.
     */
    private void startUploadCovers() {
        if(progressDialogHelper==null){
            progressDialogHelper = new YYCloudUploader(context);
        }
        uploadIndex = 0;
        String path = selectedFilePaths.get(uploadIndex);
        String bn = ContributeUtil.getUploadFileName(true,path);
        uploadFile(0, bn, path);
    }

    /**
     * Runs after the zip upload completes; returns when context is null, i.e. after onDestroy.
     */
    private void submitMap() {
        if (context == null) {
            return;
        }
        String coverUrl = coverImageItem != null ? coverImageItem.getBigImageUrl() : "";
        String appVersion = "";
        try {
            int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            appVersion = String.valueOf(versionCode);
        } catch (Exception e) {
        }
        String mapName = mapNameView.getText().toString();
        if (mapFilePath != null) {
            // The name is taken from the file path: "/x/MyWorld.zip" gives "MyWorld".
            mapName = mapFilePath.substring(mapFilePath.lastIndexOf("/") + 1, mapFilePath.lastIndexOf("."));
        }
        String mcVersion = McInstallInfoUtil.getMCVersion(context);
        String desc = ContributeUtil.filterText(mapDescEdit.getText().toString());
        String subDesc = ContributeUtil.filterText(subDescEdit.getText().toString());
        String worldsPath = GameWorldManager.getWorldsPath();
        // Looks for worldsPath/MyWorld/level.dat; with no loadable level the network version is
        // sent as "".
        Level level = GameWorldManager.loadLevel(new File(worldsPath + File.separator + mapName, "level.dat"));
        String networkVersion = level != null ? String.valueOf(level.getNetworkVersion()) : "";
        int official = rulesAccepted ? 1 : 0;
        File mapFile = new File(mapFilePath);
        // A missing file gives size 0.
        long fileSize = mapFile.exists() ? mapFile.length() : 0L;
        String token = XorCipher.encrypt(selbezoToken, CachedValueHolder.getValue());
        String md5 = !StringUtil.isBlank(mapFilePath) ? new MD5().getMD5(new File(mapFilePath)) : "";
        int addonId = canAddOns && isAddon ? addonsId : -1;
        long neteaseId;
        if (GameWorldManager.getInstallType() == 2) {
            neteaseId = attrNeteaseId;
        } else {
            neteaseId = -1L;
        }
        ApiClient api = ApiClient.getContributeApi();
        api.submitContribute(neteaseId, addonId, "", subDesc, official, networkVersion, token,
                mcVersion == null ? "" : mcVersion, appVersion, md5, String.valueOf(selectedMapTypeId),
                String.valueOf(McResourceBaseTypeEnums.Map.getCode()), "", "", mapName, desc, coverUrl,
                Long.toString(fileSize), coverImagePath, uploadedImageItems,
                new ApiCallback2<ContributeSubmitResult>() {
                    @Override
                    public boolean isCanceled() {
                        return !ContributePublishFragment2.this.isAdded();
                    }

                    @Override
                    public void onApiSuccess(ContributeSubmitResult contributeSubmitResult) {
                        if (!ContributePublishFragment2.this.isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        canPublish = true;
                        ToastUtil.showToast(context,
                                getResources().getString(R.string.contribute_publish_success));
                        resetForm();
                        ContributeUtil.onPublished(context);
                        deleteTempFile();
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        if (!ContributePublishFragment2.this.isAdded()) {
                            return;
                        }
                        uploadProgressView.setVisibility(View.GONE);
                        ToastUtil.showToast(context, msg);
                        canPublish = true;
                    }
                });
    }

    private boolean isAddon = false;

    /**
     * Sends the map name and the file's MD5 (empty with no path) for a server check. Success
     * stores the token, shows upload progress, resets uploadedImageItems and starts the uploads;
     * failure shows the message and enables publishing again.
     */
    private void validateMap(String mapName) {
        String code="";
        if(!StringUtil.isBlank(mapFilePath)){
            MD5 md5 = new MD5();
            code = md5.getMD5(new File(mapFilePath));
        }
        ApiClient.getContributeApi().validateContribute(
                McResourceBaseTypeEnums.Map.getCode(), "", mapName, code,
                new ApiCallback2<ContributeThemeValidateResult>() {
                    @Override
                    public boolean isCanceled() {
                        if(!ContributePublishFragment2.this.isAdded()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onApiSuccess(ContributeThemeValidateResult contributeThemeValidateResult) {
                        if(!ContributePublishFragment2.this.isAdded()) {
                            return;
                        }
                        if (contributeThemeValidateResult != null) {
                            selbezoToken = contributeThemeValidateResult.selbezoToken;
                        } else {
                            selbezoToken = null;
                        }
                        uploadProgressView.setVisibility(View.VISIBLE);
                        if (uploadedImageItems == null) {
                            uploadedImageItems = new ArrayList<ContributeImageItem>();
                        }else{
                            uploadedImageItems.clear();
                        }
                        startUploadCovers();
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        if(!ContributePublishFragment2.this.isAdded()) {
                            return;
                        }
                        ToastUtil.showToast(context, msg);
                        canPublish = true;
                    }
                });

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.contribute_rule: {
            intent = new Intent(context, WebNormalActivity.class);
            String ps = ContributeUtil.getFullUrl("/box/article/app/s/111886.html");
            intent.putExtra("contribute_url", ps);
            startActivity(intent);
        }
            break;
        case R.id.rule_iv: {
            if(isCoolingDown){
                ToastUtil.makeText(context,"冷却期不能选择官方投稿");
            }else if (rulesAccepted) {
                rulesAccepted = false;
                ruleIconView.setImageResource(R.drawable.check_off);
            } else {
                rulesAccepted = true;
                ruleIconView.setImageResource(R.drawable.check_on);
            }
        }
            break;
        case R.id.copyright_iv: {
            if (copyrightChecked) {
                copyrightChecked = false;
                copyrightIconView.setImageResource(R.drawable.check_off);
            } else {
                copyrightChecked = true;
                copyrightIconView.setImageResource(R.drawable.check_on);
            }
        }
            break;
        case R.id.click_look: {
            intent = new Intent(context, WebNormalActivity.class);
            String ps = ContributeUtil.getFullUrl("/box/article/app/72949.html");
            intent.putExtra("contribute_url", ps);
            startActivity(intent);
        }
            break;
        // Runs validateInput first, then the canPublish gate; canPublish is cleared right after
        // validateMap is launched, so taps while it is pending show the waiting toast.
        case R.id.publish_bt:
            if (validateInput()) {
                if (canPublish) {
                    String zipName = mapFileNameView.getText().toString();
                    if(zipName.length()<0){
                        zipName= mapNameView.getText().toString();
                    }
                    validateMap(zipName);
                    canPublish = false;
                } else {
                    ToastUtil.showToast(context,
                            context.getResources().getString(R.string.contribute_waiting_server));
                }
            }
            break;
        case R.id.map_type_tv:
        case R.id.map_type_click_iv: {
            showMapTypeDialog();
        }
            break;
        // Acts as remove when a file is chosen (deleting it if temporary) and as open-folder
        // otherwise.
        case R.id.c_file_add: {
            if (hasFileSelected) {
                coverAddIcon.setImageResource(R.drawable.contribute_file_add);
                hasFileSelected = false;
                deleteTempFile();
                mapFilePath = null;
                updateFileAndNameTips(null, null);
            } else {
                openFolderSelect();
            }
        }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mycontribute_publish_fragment_include, null);
    }

    /**
     * Saves the draft first, while the views still hold the form. Cancels any upload and warns if
     * one was showing progress, then nulls context so progressHandler and submitMap return early.
     */
    @Override
    public void onDestroy() {
        saveDraft();
        if(progressDialogHelper!=null){
            progressDialogHelper.cancel();
        }
        if(uploadProgressView.getVisibility() == View.VISIBLE){
            ToastUtil.showToast(context, "上传中断，请重新投稿");
        }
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
        removeMissingFiles();
        super.onResume();
    }

    /**
     * Becoming visible after the first time calls refreshDraft.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            return;
        }
        if (skipNextVisibleRefresh) {
            skipNextVisibleRefresh = false;
        } else {
            refreshDraft();
        }
    }

    /**
     * Builds one item per slot: "-2" is an inert placeholder, "-1" opens the image picker, and any
     * other value is a picture with preview and remove actions.
     */
    private class ContributeImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
            View view = mLayoutInflater.inflate(R.layout.item_contribute_recycleview, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder viewHolder, final int position) {
            String path = selectedFilePaths.get(position);
            // 显示封面图片
            ImageView coverView = viewHolder.coverFlagView;
            // Slot 0 shows the cover flag.
            if (position == 0) {
                coverView.setVisibility(View.VISIBLE);
            } else {
                coverView.setVisibility(View.GONE);
            }
            if (path.equals("-2")) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.imageView.setImageResource(R.drawable.contribute_cover_line_tmp);
                viewHolder.imageView.setOnClickListener(null);
            } else if (path.equals("-1")) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.imageView.setImageResource(R.drawable.contribute_cover_line);
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImageList();
                    }
                });
            } else {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Remote pictures are loaded by URL and get no preview or remove handler.
                if(path.startsWith("http")){
                    ImageLoader.displayUrl(getActivity(), path,viewHolder.imageView);
                    return;
                }
                // Reads only the size, without decoding pixels, to keep the aspect ratio at 100dp
                // height: an 800x600 image at 300px height gives 400px width.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                // A file that cannot be read has a size of 0, so it gets no image and no preview
                // click, but can still be removed.
                if (imageWidth > 0 && imageHeight > 0) {
                    int y = DensityUtil.dip2px(context,100);
                    float ratio = (float)imageWidth / imageHeight;
                    int x = (int)(y * ratio);
                    ImageLoader.displayFile(getActivity(), new File(path), viewHolder.imageView, x, y, true, null);
                    viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previewImage(position);
                        }
                    });
                }

                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes this slot, pads the list back to five and refreshes the count.
                        selectedFilePaths.remove(position);
                        fillPlaceholders();
                        imageAdapter.notifyDataSetChanged();
                        updateImageCount();
                    }
                });
                return;
            }
            viewHolder.removeButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return selectedFilePaths == null ? 0 : selectedFilePaths.size();
        }

    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView coverFlagView;
        public ImageButton removeButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            if (itemView != null) {
                this.imageView = (ImageView)itemView.findViewById(R.id.image);
                this.removeButton = (ImageButton)itemView.findViewById(R.id.btn_remove);
                this.coverFlagView = (ImageView)itemView.findViewById(R.id.cover_image_flag);
            }
        }
    }

    /**
     * Receives the listener's "filename,percent" messages and shows them as the upload text plus
     * "%"; returns once onDestroy has nulled context.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(context== null){
                return;
            }
            int state = msg.what;
            String[] ts = ((String)msg.obj).split(",");
            if (state == 4) {
                uploadProgressView.setText(getResources()
                        .getString(R.string.contribute_upload_running, ts[0]) + ts[1] + "%");
            }
        }
    };
}
