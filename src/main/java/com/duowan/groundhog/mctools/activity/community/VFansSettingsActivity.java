/*
 * Lets a user view and edit a community circle's settings: icon, background image, name, owner
 * nickname, code and description, with links to the moderator and blacklist member screens. Text
 * values are typed into a dialog. Images go from camera or gallery through the system crop screen
 * and are then uploaded. Every change first asks the server through checkSubmitPermission, and the
 * token it returns is passed to updateForum, which commits the value and copies it into the local
 * forum and its view. Two number schemes run side by side: activity request codes 1–6 for picker
 * and crop results, and update types 1–6 (1 icon, 2 name, 3 background, 4 nickname, 5 code, 6
 * description); they do not match, for example crop request 5 ends in update type 1.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.actionsheet.ActionSheet;
import com.selbezo.app.widget.actionsheet.ActionSheetListener;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumResult;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.util.ArrayList;

/**
 * 圈子设置界面
 */
public class VFansSettingsActivity extends BaseActionBarActivity implements View.OnClickListener {

    private ImageView avatarView;// 圈子头像
    private ImageView backgroundView;// 圈子背景图
    private TextView nameView;// 圈子名称
    private TextView nicknameView;// 楼主昵称
    private TextView codeView;// 圈子编号
    private TextView descriptionView;// 圈子介绍

    /**
     * Read from the "forum" intent extra in onCreate; it supplies the id and current values for
     * every dialog and request, and successful saves overwrite its fields in place.
     */
    private Forum forum;

    /**
     * Replaced by each picker call, so only the most recently created sheet is dismissed in
     * onDestroy.
     */
    private ActionSheet actionSheet;// 上传圈子头像/背景弹出框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vfans_settings);
        setTitleText("");
        // If the extra is missing, refreshViews leaves the views untouched, but the click handlers
        // and server calls read forum fields directly, so they rely on this extra being supplied.
        forum = (Forum) getIntent().getSerializableExtra("forum");

        avatarView = (ImageView) findViewById(R.id.img_vfans_avatars);
        backgroundView = (ImageView) findViewById(R.id.img_vfans_background);
        nameView = (TextView) findViewById(R.id.tv_vfans_name);
        nicknameView = (TextView) findViewById(R.id.tv_vfans_nickname);
        codeView = (TextView) findViewById(R.id.tv_vfans_code);
        descriptionView = (TextView) findViewById(R.id.tv_vfans_description);

        findViewById(R.id.vfans_avatars_layout).setOnClickListener(this);
        findViewById(R.id.vfans_name_layout).setOnClickListener(this);
        findViewById(R.id.vfans_background_layout).setOnClickListener(this);
        findViewById(R.id.vfans_nickname_layout).setOnClickListener(this);
        findViewById(R.id.vfans_code_layout).setOnClickListener(this);
        findViewById(R.id.vfans_description_layout).setOnClickListener(this);
        findViewById(R.id.vfans_admin_list_layout).setOnClickListener(this);
        findViewById(R.id.vfans_black_list_layout).setOnClickListener(this);
        // Fills every view once from the passed forum; later saves update one view at a time
        // through applyEditedValue instead.
        refreshViews();
    }

    /**
     * 更新界面信息
     */
    private void refreshViews() {
        if (null != forum) {
            // A blank value clears the image view; otherwise a value that does not start with
            // "http" is treated as a relative path and prefixed with a fixed image host before
            // loading.
            if (StringUtil.isBlank(forum.iconUrl)) {
                avatarView.setImageBitmap(null);
            } else {
                String iconUrl = forum.iconUrl.startsWith("http") ? forum.iconUrl : "http://img.huyagame.cn" + forum.iconUrl;
                ImageLoader.display(this, iconUrl, avatarView, true);
            }
            if (StringUtil.isBlank(forum.borderImage)) {
                backgroundView.setImageBitmap(null);
            } else {
                String borderImage = forum.borderImage.startsWith("http") ? forum.borderImage : "http://img.huyagame.cn" + forum.borderImage;
                ImageLoader.display(this, borderImage, backgroundView, true);
            }
            // Text fields are shown as received, with no blank check.
            nameView.setText(forum.name);
            nicknameView.setText(forum.memberName);
            codeView.setText(forum.subjectName);
            descriptionView.setText(forum.brief);
        }
    }

    /**
     * 选择图片裁剪
     *
     * @param type 请求码，5为头像，其他为背景
     * @param uri  图片来源
     */
    private void cropImage(int type, Uri uri) {
        // Makes sure the shared directory exists, since the crop output file below is written into
        // it.
        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!file.exists()) {
            file.mkdirs();
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        File imgFile;
        // Request code 5 gives a square crop scaled to 150x150 written to vfans_avatars; any other
        // code (6 from onActivityResult) gives a 1080:570 crop at 1080x570 written to
        // vfans_background. The same code is used as the request code, so onActivityResult knows
        // which file to read back.
        if (type == 5) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            imgFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_avatars");
        } else {
            intent.putExtra("aspectX", 1080);
            intent.putExtra("aspectY", 570);
            intent.putExtra("outputX", 1080);
            intent.putExtra("outputY", 570);
            imgFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_background");
        }
        // The crop is written to the file rather than returned in the intent, so
        // applyAvatarFromFile and applyBackgroundFromFile later read it from disk.
        intent.putExtra("output", Uri.fromFile(imgFile));
        intent.putExtra("return-data", false);
        try {
            // If no app handles the crop action, nothing happens and the user gets no message.
            startActivityForResult(intent, type);
        } catch (ActivityNotFoundException e) {
            // 没有可用的裁剪应用时忽略
        }
    }

    /**
     * 提交修改前，先检测权限
     *
     * @param type   更新类型（头像，背景等）
     * @param result 更新结果
     */
    private void checkSubmitPermission(final int type, final String result) {
        // Without a network only a toast is shown and no request is made.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            return;
        }
        final VFansSettingsActivity context = this;
        // The server decides, per forum id and update type, whether this edit is allowed; on
        // success its token authorizes the later updateForum call.
        ApiClient.getCommunityApi().checkForumEditPermission(forum.id, type, new ApiCallback2<PostCanComment>() {

            @Override
            public boolean isCanceled() {
                // Once the activity is finishing the callback is reported as canceled; each
                // handler also checks isFinishing before touching the UI.
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing()) return;
                ToastUtil.showToast(context, errorMessage);
            }

            @Override
            public void onApiSuccess(PostCanComment response) {
                if (isFinishing()) return;
                if (response != null) {
                    // Only canSubmitCode 1 allows the edit; any other code shows canSubmitMsg when
                    // present, and a null response does nothing.
                    if (response.canSubmitCode == 1) {
                        //头像和背景单独处理
                        if (type == 1 || type == 3) {
                            // For types 1 and 3 the result is a local file path that must be
                            // uploaded first and replaced by its URL; for the text types it is the
                            // new value itself.
                            uploadImageAndApply(response.selbezoToken, type, result);
                        } else {
                            updateForum(response.selbezoToken, type, result);
                        }
                    } else {
                        if (response.canSubmitMsg != null)
                            ToastUtil.showToast(context, response.canSubmitMsg);
                    }
                }
            }
        });
    }

    /**
     * 弹出输入框
     *
     * @param type       更新类型
     * @param title      标题
     * @param tip        提示信息
     * @param defaultStr 默认内容
     * @param maxLength  最大长度
     */
    private void showInputDialog(final int type, String title, String tip, final String defaultStr, final int maxLength) {
        View view = LayoutInflater.from(this).inflate(R.layout.input_layout, null);
        TextView titleTxt = (TextView) view.findViewById(R.id.instruction_txt);
        titleTxt.setText(title);// 标题

        TextView tipsTxt = (TextView) view.findViewById(R.id.instruction_txt1);
        // The tip line is hidden entirely when blank, so the dialog does not keep an empty gap.
        if (!StringUtil.isBlank(tip)) {
            tipsTxt.setText(tip);
            tipsTxt.setVisibility(View.VISIBLE);
        } else {
            tipsTxt.setVisibility(View.GONE);
        }

        final EditText input = (EditText) view.findViewById(R.id.input_str);// 输入框
        input.setText(defaultStr);
        //编辑名称、圈主昵称和圈子编号时输入单行文本
        if (type == 2 || type == 4 || type == 5) {
            input.setSingleLine();
        } else {
            input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setSingleLine(false);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Label inserted before the limit in the over-length toast, picked by type.
        String maxName = "";

        if (type == 2) {
            maxName = "";
        } else if (type == 4) {
            maxName = "";
        } else if (type == 5) {
            maxName = "";
        } else if (type == 6) {
            maxName = "";
        }
        //字数限制
        if (maxLength > 0) {
            final String finalMaxName = maxName;
            final VFansSettingsActivity context = this;
            input.addTextChangedListener(new TextWatcher() {
                // Holds the text as it was just before each change, so an overflowing edit can be
                // undone.
                String tmp;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    tmp = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example with maxLength 8: the field holds 8 characters and a ninth is typed,
                    // so tmp is the 8-character text and the new length is 9, so the old text is
                    // restored and the toast shown. The restoring setText fires this watcher
                    // again, but the length is then 8, so it stops; a paste that would overflow is
                    // reverted as a whole.
                    if (s.length() > maxLength) {
                        input.setText(tmp);
                        ToastUtil.showToast(context, String.format("%s不能超过%d个字符", finalMaxName, maxLength));
                    }
                }
            });
        }

        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        final VFansSettingsActivity owner = this;

        //取消按钮
        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //确定按钮
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取编辑框输入内容
                String str = input.getText().toString();

                // Each save method only forwards to checkSubmitPermission; the dialog closes right
                // away, before the server answers, so a refused or failed save shows only a toast
                // and the typed text is lost.
                switch (type) {
                    case 2:
                        owner.saveName(str);
                        break;
                    case 4:
                        owner.saveNickname(str);
                        break;
                    case 5:
                        owner.saveCode(str);
                        break;
                    case 6:
                        owner.saveDescription(str);
                        break;
                }
                dialog.dismiss();
            }
        });

        // Touching outside or pressing back simply closes the dialog without saving.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * 保存名称
     *
     * @param name 圈子名称
     */
    private void saveName(String name) {
        checkSubmitPermission(2, name);
    }

    /**
     * 上传头像或者背景，并应用
     *
     * @param token  token
     * @param type   更新类型
     * @param result 更新结果
     */
    private void uploadImageAndApply(final String token, final int type, String result) {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            return;
        }
        // The upload API takes a list; exactly one path, the cropped file, is sent.
        ArrayList<String> filePaths = new ArrayList<String>();
        filePaths.add(result);
        final VFansSettingsActivity context = this;
        ApiClient.getCommunityApi().uploadImages(0, 800, 4, filePaths, null, new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing()) return;
                ToastUtil.showToast(context, errorMessage);
            }

            @Override
            public void onApiSuccess(ContributeUploadImagesResult response) {
                if (isFinishing()) return;
                // Only the first returned item is used; its big-image URL becomes the value
                // committed with the same token. A missing or empty item list ends the flow with
                // no message.
                if (response != null && null != response.getDataItems() && response.getDataItems().size() > 0) {
                    ContributeImageItem img = response.getDataItems().get(0);
                    updateForum(token, type, img.getBigImageUrl());
                }
            }
        });
    }

    /**
     * 显示弹出窗口选择头像
     */
    private void showAvatarPicker() {
        actionSheet = new ActionSheet(this);
        final VFansSettingsActivity context = this;
        // Option 0 takes a photo and option 1 picks from the album, matching the order of the two
        // strings.
        actionSheet.show("", new String[]{getResources().getString(R.string.take_picture), getResources().getString(R.string.pick_from_album)}, new ActionSheetListener.ItemCallback<Integer>() {
            @Override
            public void onItemSelected(Integer i) {
                if (i == 0) {//拍照
                    // When the permission check returns false the method returns before dismiss,
                    // so the sheet stays open.
                    if (!UiUtil.requestPermission(context, Manifest.permission.CAMERA, new int[]{204})) {
                        return;
                    }
                    Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File avatars = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                    if (!avatars.exists()) {
                        avatars.mkdirs();
                    }
                    // The camera writes the full photo to vfans_avatars_tmp, which
                    // onActivityResult case 1 reads back.
                    cameraIntent.putExtra("output", Uri.fromFile(new File(avatars, "vfans_avatars_tmp")));
                    try {
                        // Request code 1 marks an avatar photo; the album pick below uses 2.
                        context.startActivityForResult(cameraIntent, 1);
                    } catch (ActivityNotFoundException e) {
                        // 没有可用的相机应用时忽略
                    }
                } else if (i == 1) {//从相册中选择
                    if (!UiUtil.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, new int[0])) {
                        return;
                    }
                    Intent gallery = new Intent(Intent.ACTION_PICK, null);
                    gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    try {
                        context.startActivityForResult(gallery, 2);
                    } catch (ActivityNotFoundException e) {
                        // 没有可用的相册应用时忽略
                    }
                }
                // Reached only after an intent was launched or the start failed, or for an index
                // other than 0 and 1.
                actionSheet.dismiss();
            }
        });
    }

    /**
     * 设置圈子属性
     *
     * @param type         属性类型
     * @param defaultValue 属性值
     */
    private void applyEditedValue(int type, String defaultValue) {
        // Copies a value the server accepted into forum and its view, so the screen matches
        // without reloading the circle.
        if (type == 2) {
            forum.name = defaultValue;
            nameView.setText(defaultValue);
        } else if (type == 4) {
            forum.memberName = defaultValue;
            nicknameView.setText(defaultValue);
        } else if (type == 5) {
            forum.subjectName = defaultValue;
            codeView.setText(defaultValue);
        } else if (type == 6) {
            forum.brief = defaultValue;
            descriptionView.setText(defaultValue);
        } else if (type == 1) {
            // For images the value is the URL returned by the upload; a value starting with "http"
            // is loaded as-is.
            forum.iconUrl = defaultValue;
            if (defaultValue.startsWith("http")) {
                ImageLoader.display(this, defaultValue, avatarView, true);
            } else {
                ImageLoader.display(this, "" + defaultValue, avatarView, true);
            }
        } else if (type == 3) {
            forum.borderImage = defaultValue;
            if (defaultValue.startsWith("http")) {
                ImageLoader.display(this, defaultValue, backgroundView, true);
            } else {
                ImageLoader.display(this, "" + defaultValue, backgroundView, true);
            }
        }
    }

    /**
     * 更新圈子设置
     *
     * @param token        提交凭证
     * @param type         属性类型
     * @param defaultValue 属性值
     */
    private void updateForum(String token, final int type, final String defaultValue) {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            return;
        }
        // The permission token is sent only in the form XorCipher.encrypt produces from it and the
        // CachedValueHolder value; the raw token is not passed on.
        token = XorCipher.encrypt(token, CachedValueHolder.getCachedValue());
        final VFansSettingsActivity context = this;
        // The call carries the forum id, the transformed token, the update type and the new value.
        ApiClient.getCommunityApi().updateForumSetting(forum.id, token, type, defaultValue, new ApiCallback2<ApiResponse<ForumResult>>() {

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing()) return;
                ToastUtil.showToast(context, errorMessage);
            }

            @Override
            public void onApiSuccess(ApiResponse<ForumResult> response) {
                if (isFinishing()) return;
                // Local state changes only after the server reports success; setResult(RESULT_OK)
                // lets the screen that started this one see that a setting changed.
                applyEditedValue(type, defaultValue);
                ToastUtil.showToast(context, "");
                setResult(RESULT_OK);
            }
        });

    }

    /**
     * 显示弹出窗口选择背景
     */
    private void showBackgroundPicker() {
        // Mirrors showAvatarPicker but uses vfans_background_tmp and request codes 3 and 4.
        actionSheet = new ActionSheet(this);
        final VFansSettingsActivity context = this;
        actionSheet.show("", new String[]{getResources().getString(R.string.take_picture), getResources().getString(R.string.pick_from_album)}, new ActionSheetListener.ItemCallback<Integer>() {
            @Override
            public void onItemSelected(Integer i) {
                if (i == 0) {//拍照
                    if (!UiUtil.requestPermission(context, Manifest.permission.CAMERA, new int[]{204})) {
                        return;
                    }
                    Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File avatars = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                    if (!avatars.exists()) {
                        avatars.mkdirs();
                    }
                    // The camera writes the photo to vfans_background_tmp, read back by
                    // onActivityResult case 3.
                    cameraIntent.putExtra("output", Uri.fromFile(new File(avatars, "vfans_background_tmp")));
                    try {
                        // Request code 3 marks a background photo; the album pick below uses 4.
                        context.startActivityForResult(cameraIntent, 3);
                    } catch (ActivityNotFoundException e) {
                        // 没有可用的相机应用时忽略
                    }
                } else if (i == 1) {//从相册中选择
                    if (!UiUtil.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, new int[0])) {
                        return;
                    }
                    Intent gallery = new Intent(Intent.ACTION_PICK, null);
                    gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    try {
                        context.startActivityForResult(gallery, 4);
                    } catch (ActivityNotFoundException e) {
                        // 没有可用的相册应用时忽略
                    }
                }
                // As in the avatar picker, a false permission check returns before this line and
                // leaves the sheet open.
                actionSheet.dismiss();
            }
        });
    }

    /**
     * 保存圈主昵称
     *
     * @param nickname 圈主昵称
     */
    private void saveNickname(String nickname) {
        checkSubmitPermission(4, nickname);
    }

    /**
     * 从指定的头像文件应用头像
     */
    private void applyAvatarFromFile() {
        File imgFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_avatars");

        // Decoding confirms the crop left a readable image, not just a file; otherwise an error
        // toast is shown.
        if (imgFile.exists() && BitmapFactory.decodeFile(imgFile.getAbsolutePath()) != null) {
            if (!NetToolUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
                return;
            }
            // Passes the file path as the result for type 1, which checkSubmitPermission routes
            // through the upload before updateForum.
            checkSubmitPermission(1, imgFile.toString());

        } else {
            ToastUtil.showMessage(getApplicationContext(), "圈子头像设置失败");
        }
    }

    /**
     * 保存圈子编号
     *
     * @param code 圈子编号
     */
    private void saveCode(String code) {
        checkSubmitPermission(5, code);
    }

    /**
     * 从指定的文件图片应用背景
     */
    private void applyBackgroundFromFile() {
        // Reads the file cropImage writes for code 6.
        File imgFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_background");
        if (imgFile.exists() && BitmapFactory.decodeFile(imgFile.getAbsolutePath()) != null) {
            // Type 3 sends the path through the upload first, as for the avatar.
            checkSubmitPermission(3, imgFile.toString());
        } else {
            ToastUtil.showMessage(getApplicationContext(), "");
        }
    }

    /**
     * 保存圈子说明
     *
     * @param description 圈子说明
     */
    private void saveDescription(String description) {
        checkSubmitPermission(6, description);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A canceled result returns at once, before the superclass call at the end.
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode) {
            case 1:
                // Case 1 is the avatar photo: the camera gave no intent data, so the result is
                // read from the temp file named in showAvatarPicker.
                File avatarTmpFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_avatars_tmp");
                if (!avatarTmpFile.exists()) {
                    return;
                }
                // A file that does not decode stops the flow without a message.
                Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarTmpFile.getAbsolutePath());//用来判断相机拍摄返回时圖片是否存在
                if (avatarBitmap == null) {
                    return;
                }

                // insertImage copies the bitmap into the media store and returns a content URI
                // string, which the crop intent uses as its source; only a non-blank result goes
                // on to crop code 5.
                String avatarImg = android.provider.MediaStore.Images.Media.insertImage(this.getContentResolver(), avatarBitmap, "", "");
                if (!StringUtil.isBlank(avatarImg)) {
                    Uri avatarUri = Uri.parse(avatarImg);
                    this.cropImage(5, avatarUri);
                }
                break;
            // Gallery picks return a URI in the intent data, which is cropped directly.
            case 2:
                if (intent != null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    cropImage(5, uri);
                }
                break;
            // Case 3 repeats case 1 for the background: temp file vfans_background_tmp, then crop
            // code 6.
            case 3:
                File backgroundTmpFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_background_tmp");
                if (!backgroundTmpFile.exists()) {
                    return;
                }
                Bitmap bgkBitmap = BitmapFactory.decodeFile(backgroundTmpFile.getAbsolutePath());//用来判断相机拍摄返回时圖片是否存在
                if (bgkBitmap == null) {
                    return;
                }
                String bgkImg = android.provider.MediaStore.Images.Media.insertImage(this.getContentResolver(), bgkBitmap, "", "");
                if (!StringUtil.isBlank(bgkImg)) {
                    Uri bgkUri = Uri.parse(bgkImg);
                    this.cropImage(6, bgkUri);
                }
                break;
            // Background chosen from the album, cropped with code 6.
            case 4:
                if (intent != null && intent.getData() != null) {
                    Uri pickedUri = intent.getData();
                    cropImage(6, pickedUri);
                }
                break;
            // Codes 5 and 6 are the finished crops; the image is read from the output file, not
            // from the intent.
            case 5:
                applyAvatarFromFile();

                break;
            case 6:
                applyBackgroundFromFile();
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.vfans_avatars_layout:
                showAvatarPicker();
                break;
            case R.id.vfans_name_layout:
                // Limits are 8 characters for the name, 6 for the nickname and code, and 100 for
                // the description; the current forum value is the starting text.
                showInputDialog(2, "", "", forum.name, 8);
                break;
            case R.id.vfans_background_layout:
                showBackgroundPicker();
                break;
            case R.id.vfans_nickname_layout:
                showInputDialog(4, "", "", forum.memberName, 6);
                break;
            case R.id.vfans_code_layout:
                showInputDialog(5, "", "", forum.subjectName, 6);
                break;
            case R.id.vfans_description_layout:
                showInputDialog(6, "设置圈子说明", "", forum.brief, 100);
                break;
            case R.id.vfans_admin_list_layout://圈子版主
                // Both member lists open the same screen; memberType 1 here and 2 below choose
                // which list it shows.
                intent = new Intent(this, VFansMemberActivity.class);
                intent.putExtra("forumId", forum.id);
                intent.putExtra("memberType", 1);
                startActivity(intent);
                break;
            case R.id.vfans_black_list_layout://黑名单列表
                intent = new Intent(this, VFansMemberActivity.class);
                intent.putExtra("forumId", forum.id);
                intent.putExtra("memberType", 2);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a picker sheet that may still be open when the activity is destroyed.
        if (null != actionSheet) actionSheet.dismiss();

    }
}
