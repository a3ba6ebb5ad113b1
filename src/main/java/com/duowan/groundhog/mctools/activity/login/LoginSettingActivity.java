/*
 * Collects a nickname and an optional avatar after login and sends them to the server. onCreate
 * reads headurl, username and thirdHeadUrl from the launching intent, fills the form, and wires
 * the avatar and submit controls. A photo goes from the camera (request 2) or the gallery (request
 * 1) into a crop (request 3) that writes a fixed file on external storage, and then uploadAvatar
 * runs. A third-party avatar is instead saved, shown, and uploaded through handler message 5.
 * Submitting checks the nickname's characters and weighted length before loginWithNickname posts
 * it, and each successful response is stored through saveUserInfo.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.actionsheet.ActionSheet;
import com.selbezo.app.widget.actionsheet.ActionSheetListener;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 登陆后完善用户信息
 */
public class LoginSettingActivity extends BaseActionBarActivity {
    EditText nicknameInput;
    ImageView avatarView;
    /**
     * Last avatar loaded from a URL, kept after conversion to a circle.
     */
    Bitmap avatarBitmap;
    /**
     * Decoded crop result, set in onActivityResult and only checked for null before the upload
     * starts.
     */
    Bitmap cropBitmap;
    /**
     * Text from before the latest edit, saved by beforeTextChanged so afterTextChanged can put it
     * back when the weighted length passes 24.
     */
    CharSequence lastText;
    /**
     * Name passed in the intent; submitting a nickname equal to it just closes the screen.
     */
    String userName;
    String headUrl;// 网络图片地址

    /**
     * Held in a field so the item callback can dismiss the sheet after launching the chosen
     * intent.
     */
    ActionSheet photoSheet;
    /**
     * Last text read by submitNickname, as typed and untrimmed.
     */
    String nickname;

    /**
     * Disabled and relabelled while a nickname request runs; each path of loginWithNickname
     * restores it unless the activity is finishing.
     */
    Button submitButton;
    // 如果是第三方登录，需要从第三方拿到头像
    String thirdHeadUrl;

    /**
     * A Handler built during field initialisation posts to the activity's main looper. Message 5
     * comes from the third-party avatar load and starts the upload as a separate step, after that
     * image has been saved and shown.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 5:
                uploadAvatar();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 初始化昵称
     */
    private void loginWithNickname(String nickname) {
        // With no network the request is skipped, and the button is restored because
        // submitNickname disabled it before calling here.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            submitButton.setClickable(true);
            submitButton.setText(getResources().getString(R.string.online_regist_finish_btn));
            return;
        }
        // Sends nickName as a key/value pair. isCancelled reports the activity finishing, and each
        // callback also returns early in that case, so no views are touched after finish().
        ApiClient.getInstance().updateUserInfo(false, new ApiCallback2<LoginRespone>() {
            @Override
            public boolean isCancelled() {
                return LoginSettingActivity.this.isFinishing();
            }

            @Override
            public void onFailure(int errorCode, String s) {
                if (LoginSettingActivity.this.isFinishing()) {
                    return;
                }
                submitButton.setClickable(true);
                submitButton.setText(getResources().getString(R.string.online_regist_finish_btn));
            }

            @Override
            public void onSuccess(LoginRespone data) {
                if (LoginSettingActivity.this.isFinishing()) {
                    return;
                }
                try {
                    if (data == null) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_fail), Toast.LENGTH_SHORT).show();
                        submitButton.setClickable(true);
                        submitButton.setText(getString(R.string.online_regist_finish_btn));
                        return;
                    }
                    // The button is restored before the code check, so the form stays usable
                    // whatever code comes back.
                    submitButton.setClickable(true);
                    submitButton.setText(getString(R.string.online_regist_finish_btn));
                    // A 200 code with no user object restores the button but neither saves nor
                    // navigates, and shows no message.
                    if (data.getCode() == 200) {
                        if (data.getResult() != null && data.getResult().getUserSimple() != null) {
                            UserInfo userSimple = data.getResult().getUserSimple();
                            saveUserInfo(userSimple);
                            Map<String, String> eventMap = new HashMap<String, String>();
                            eventMap.put("loginType", MyApplication.getInstance().getLoginType());
                            StatisticsUtil.onEvent(LoginSettingActivity.this, "user_login_sucess", eventMap);

                            // Opens the activity registered for the login-success action and
                            // passes the whole response, then finishes so Back does not return to
                            // this form.
                            Intent intent = new Intent("com.duowan.groundhog.mctools.loginsuc");
                            intent.putExtra("loginRespone", data);
                            startActivity(intent);

                            LoginSettingActivity.this.finish();
                        }
                    } else {
                        // Any other code shows the server's message text.
                        Toast.makeText(getApplicationContext(), data.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "nickName", nickname);

    }

    /**
     * Posts the avatar upload. Unlike loginWithNickname it changes no button state. On success it
     * replaces headUrl with the returned avatar URL, shows that image as a circle, and saves the
     * user info; on failure it shows the server text.
     */
    private void uploadAvatar() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            return;
        }

        ApiCallback2<LoginRespone> callback = new ApiCallback2<LoginRespone>() {
            
            @Override
            public boolean isCancelled() {
                return LoginSettingActivity.this.isFinishing();
            }

            @Override
            public void onFailure(int errorCode, String s) {
                if (LoginSettingActivity.this.isFinishing()) {
                    return;
                }
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(LoginRespone data) {
                if (LoginSettingActivity.this.isFinishing()) {
                    return;
                }
                if (data == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // All three conditions must hold. A 200 code without a user object falls to the
                // else branch and only shows the message.
                if (data.getCode() == 200 && data.getResult() != null && data.getResult().getUserSimple() != null) {
                    Toast.makeText(getApplicationContext(), data.getMsg(), Toast.LENGTH_SHORT).show();
                    // From here on, headUrl tracks the server's copy rather than the URL passed in
                    // the intent.
                    headUrl = data.getResult().getUserSimple().getAvatarUrl();
                    ImageLoader.loadBitmap(LoginSettingActivity.this, headUrl, new ImageLoader.BitmapLoadCallback() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (bitmap != null) {
                                avatarBitmap = bitmap;
                                avatarBitmap = UiUtil.toCircleBitmap(avatarBitmap);
                                UiUtil.setImageIfValid(avatarView, avatarBitmap);
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }
                    });
                    // User info is saved at once, without waiting for the image load above to
                    // finish.
                    saveUserInfo(data.getResult().getUserSimple());
                } else {
                    Toast.makeText(getApplicationContext(), data.getMsg(), Toast.LENGTH_SHORT).show();
                }

            }
        };

        ApiClient.getInstance().uploadAvatar(false, callback);
    }

    protected void showPhotoPicker() {

        // Item 0 starts the camera with output to mctools/user/mc_box_tmp on external storage
        // (request 2). Item 1 picks from the media store's images (request 1).
        photoSheet = new ActionSheet(this);
        photoSheet.show(new String[] { getResources().getString(R.string.take_picture), getResources().getString(R.string.pick_from_album) }, new ActionSheetListener.ItemCallback<Integer>() {
            @Override
            public void onItemSelected(Integer item) {
                Intent intent;
                if (item == 0) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The directory must exist before the camera is given a file URI inside it.
                    File dir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, "mc_box_tmp")));
                    try {
                        // If no app handles the intent, the exception is swallowed and the sheet
                        // still closes.
                        startActivityForResult(intent, 2);
                    } catch (ActivityNotFoundException e) {
                        // no camera app available
                    }

                } else if (item == 1) {
                    intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    try {
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        // no gallery app available
                    }
                }

                photoSheet.dismiss();
            }
        });
    }

    /**
     * 剪切图片
     */
    public void cropImage(Uri uri) {
        // The output directory is created before the crop target inside it is passed to the crop
        // activity.
        File dir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The extras ask for a 1:1 crop scaled to 150x150, written to mctools/user/profile rather
        // than returned in the result (return-data false). For request code 3, onActivityResult
        // then reads that file from disk.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ("mctools/user/profile"))));
        intent.putExtra("return-data", false);
        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            // no crop app available
        }
    }

    /**
     * Sets the user in the application object first, then persists what the application now holds,
     * so the stored copy matches memory.
     */
    protected void saveUserInfo(UserInfo userInfo) {
        MyApplication app = MyApplication.getInstance();
        app.setUserInfo(userInfo);
        AppUtil.saveUserInfo(app.getUserInfo());
    }

    /**
     * A null or empty String counts as valid here, because submitNickname rejects blank input
     * before calling. Otherwise only ASCII letters, digits and characters in U+4E00–U+9FA5 pass.
     * For example, "abc中文" passes, while "a_b" and " abc" fail with a toast.
     */
    protected boolean isValidNickname(CharSequence inputStr) {
        if (inputStr == null || "".equals(inputStr)) {
            return true;
        }
        Pattern p = Pattern.compile("^[a-zA-Z0-9\u4e00-\u9fa5]+$");
        if (!p.matcher(inputStr).matches()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_input_rule), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 计算昵称的长度
     */
    protected int countNicknameLength(CharSequence inputStr) {
        // Each character in U+4E00–U+9FA5 weighs 2 and every other character weighs 1. For
        // example, "ab中" gives 1+1+2 = 4. Both submitNickname's 6..24 range and the text watcher's
        // limit of 24 use this weight.
        if (inputStr == null || "".equals(inputStr)) {
            return 0;
        }
        // The pattern is compiled once and matched against one-character strings inside the loop.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        int inputLen = 0;
        for (int i = 0; i < inputStr.length(); i++) {
            char c = inputStr.charAt(i);
            if (p.matcher("" + c).matches()) {
                inputLen += 2;
            } else {
                inputLen += 1;
            }
        }
        return inputLen;
    }

    /**
     * 取出昵称并提交
     */
    protected void submitNickname() {
        // The blank check and the weighted length use the trimmed text, while the unchanged-name
        // comparison and the character check use the text exactly as typed.
        nickname = nicknameInput.getText().toString();

        if (nickname != null && nickname.trim().length() >= 1) {
        	// A nickname equal to the one passed in means nothing to submit, so the screen just
        	// closes.
        	if(nickname.equals(userName)){
        		finish();
        		return ;
        	}
	            // This check runs on the untrimmed text, so leading or trailing spaces fail the
	            // character rule.
	            if (isValidNickname(nickname)) {
	                int nicknameLimitLen = countNicknameLength(nickname.trim());
	                // The weighted length must be 6..24. Three ideographs (6) pass, while five
	                // ASCII letters (5) do not.
	                if (nicknameLimitLen < 6) {
	                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip_less), Toast.LENGTH_SHORT).show();
	                }else if(nicknameLimitLen > 24){
	                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip_more), Toast.LENGTH_SHORT).show();
	                }else {
	                    if (nicknameLimitLen >= 6 && nicknameLimitLen <= 24) {
	                    	// The button is disabled before the request so repeated taps cannot
	                    	// send twice; loginWithNickname re-enables it.
	                    	submitButton.setText(getResources().getString(R.string.user_registering));
	                    	submitButton.setClickable(false);
	                    	loginWithNickname(nickname.trim());
	                        return;
	                    } else {
	                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip), Toast.LENGTH_LONG).show();
	                    }
	                }
	            } else {
	                // isValidNickname has already shown its toast, so this branch only puts focus
	                // back on the field.
	                nicknameInput.setFocusable(true);
	                nicknameInput.requestFocus();
	            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_input_nickname), Toast.LENGTH_SHORT).show();
            nicknameInput.setFocusable(true);
            nicknameInput.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result returns before the switch, so super.onActivityResult is not reached
        // in that case.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
        // 如果是直接从相册获取
        case 1:
            // Gallery result: the chosen content URI goes straight to cropping.
            if (intent != null) {
                if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    cropImage(uri);
                }
            }
            break;
        // 如果是照相机拍摄
        case 2:
            // Camera result: the photo is read back from the file whose URI was given to the
            // camera.
            File f = new File(Environment.getExternalStorageDirectory(), "mctools/user/mc_box_tmp");
            if (!f.exists()) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap == null) {
                return;
            }
            // insertImage returns the new media-store entry's URI as a string, or null on failure;
            // that URI is what the crop activity receives.
            String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, "", "");
            if (!StringUtil.isBlank(path)) {
                Uri uri = Uri.parse(path);
                cropImage(uri);
            }
            break;
        // 剪切图片返回
        case 3:
            // Crop result: reads the file the crop activity was told to write, and shows a failure
            // toast if it is missing.
            File file = new File(Environment.getExternalStorageDirectory(), ("mctools/user/profile"));
            if (!file.exists()) {
                ToastUtil.show(getApplicationContext(), "头像设置失败");
                return;
            }
            cropBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (cropBitmap == null) {
                return;
            }
            uploadAvatar();
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_next);
        setTitleText(getString(R.string.user_login_setting));

        nicknameInput = (EditText) this.findViewById(R.id.nickname_edit);

        avatarView = (ImageView) this.findViewById(R.id.user_profile);
        // Intent extras: headurl is an existing avatar URL, username prefills the field, and
        // thirdHeadUrl is a third-party avatar to import.
        headUrl = getIntent().getStringExtra("headurl");
        userName = getIntent().getStringExtra("username");
        thirdHeadUrl = getIntent().getStringExtra("thirdHeadUrl");
        // Keeps the weighted nickname length at most 24 by putting back the text from before the
        // edit. The setText call fires this watcher again with the restored text.
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (countNicknameLength(s) > 24) {
                    nicknameInput.setText(lastText);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip_more), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // A third-party avatar takes priority over headurl. It is saved as a png named profile
        // before conversion to a circle, shown, and then uploaded through handler message 5.
        if (!StringUtil.isBlank(thirdHeadUrl)) {
            ImageLoader.loadBitmap(this, thirdHeadUrl, new ImageLoader.BitmapLoadCallback() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        LogRecorder.getInstance().record("loginbyqq", "get qq profile -onBitmapLoaded bitmap != null");
                        LogRecorder.getInstance().flush();
                        avatarBitmap = bitmap;
                        UiUtil.saveAvatarPng(avatarBitmap, "profile");
                        avatarBitmap = UiUtil.toCircleBitmap(avatarBitmap);
                        UiUtil.setImageIfValid(avatarView, avatarBitmap);
                        handler.sendEmptyMessage(5);
                    } else {
                        LogRecorder.getInstance().record("loginbyqq", "get qq profile -onBitmapLoaded bitmap == null");
                        LogRecorder.getInstance().flush();
                        // A null bitmap only shows a toast, so no upload is queued.
                        Toast.makeText(getApplicationContext(), R.string.user_setting_get_qq_profile_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
            });

        } else if (!StringUtil.isBlank(headUrl)) {
            // 从网络获取头像
            ImageLoader.loadImage(this, headUrl, avatarView, null);
        }

        // Prefilling uses the same value that submitNickname compares against, so submitting it
        // unchanged just finishes.
        if (!StringUtil.isBlank(userName)) {
            nicknameInput.setText(userName);
        }

        // Tapping the avatar and tapping the take_photo view open the same picker.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPicker();
            }
        });

        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPicker();
            }
        });
        // Taps are handled by submitNickname, which validates the text before any request is sent.
        submitButton = (Button) findViewById(R.id.login_setting_complete);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
