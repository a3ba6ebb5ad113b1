/*
 * Shows a user's profile and, when no other user is passed in, lets the signed-in user change
 * avatar, nickname, sex and signature. onCreate fills the views from a passed UserInfo or from
 * MyApplication's cached values. For the own profile it also starts a background thread whose JSON
 * status overwrites those views on the UI thread. Each edit goes through a dialog or action sheet,
 * checks the network and calls ApiClient; on code 200 it stores the returned user in MyApplication
 * and updates the view. The nickname_prop and profile_prop extras mark a gift-paid change, whose
 * gift id is sent with the request and reported as used after success.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.comment.RoundedCornerTransform;
import com.duowan.groundhog.mctools.activity.mine.MyCardActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.vip.EnumsCardStatus;
import com.duowan.groundhog.mctools.activity.vip.VipPayActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.QrCodeUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.actionsheet.ActionSheet;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Two modes, chosen by the userInfo extra: read-only viewing of a passed user, or editing of the
 * own profile. The fields below are shared between the dialogs, the action sheets and the
 * asynchronous API callbacks.
 */
public class UserSettings extends BaseActionBarActivity implements View.OnClickListener
{

    ImageView avatarView;
    TextView nicknameView;
    TextView signatureView;
    TextView sexView;
    /**
     * Snapshot of the edit box, taken in beforeTextChanged by whichever edit dialog is open.
     * afterTextChanged puts it back when the new text exceeds the limit, so an over-long paste is
     * undone as a whole.
     */
    CharSequence textBeforeChange;
    /**
     * Holds the last sheet built; each show replaces it, and onDestroy dismisses it.
     */
    ActionSheet actionSheet;
    /**
     * True while a gift-paid nickname change is still pending; cleared after the first 200
     * response, so later nickname edits on this screen are ordinary ones.
     */
    boolean nicknameProp;
    /**
     * Same as nicknameProp, for the avatar; cleared after the first successful upload.
     */
    boolean profileProp;
    /**
     * -1 when the extra is missing. Sent with gift-paid requests and passed to
     * UiUtil.notifyListeners once the gift is used.
     */
    long giftId;
    /**
     * Edit box of the most recently opened edit dialog. The text watchers and the confirm button
     * all read this field, so opening another dialog retargets them.
     */
    EditText inputEdit;
    String nickname;
    /**
     * From the userInfo extra; null selects edit mode for the signed-in user.
     */
    UserInfo userInfo;
    /**
     * The bitmap currently shown as the avatar after a local change; it is recycled when a newer
     * one replaces it.
     */
    Bitmap oldAvatar;
    /**
     * Decoded cropped image waiting for upload and, when no audit applies, for applyAvatar.
     */
    Bitmap newAvatar;

    /**
     * Opens the own profile (no userInfo extra, hence edit mode) with the nickname dialog shown at
     * once and the gift attached to that change.
     */
    public static void launchForNickname(Context context, long giftId, String giftName, String giftIconUrl)
    {
        Intent intent = new Intent(context, UserSettings.class);
        intent.putExtra("giftId", giftId);
        intent.putExtra("giftName", giftName);
        intent.putExtra("giftIconUrl", giftIconUrl);
        intent.putExtra("nickname_prop", true);
        context.startActivity(intent);
    }

    /**
     * Opens the own profile in edit mode with the avatar sheet shown at once and the gift attached
     * to the upload.
     */
    public static void launchForProfile(Context context, long giftId, String giftName, String giftIconUrl)
    {
        Intent intent = new Intent(context, UserSettings.class);
        intent.putExtra("giftId", giftId);
        intent.putExtra("giftName", giftName);
        intent.putExtra("giftIconUrl", giftIconUrl);
        intent.putExtra("profile_prop", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.user_setting);

        // A missing extra yields null, which selects edit mode in bindUserInfo and starts the
        // status thread below.
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        nicknameProp = getIntent().getBooleanExtra("nickname_prop", false);
        profileProp = getIntent().getBooleanExtra("profile_prop", false);
        giftId = getIntent().getLongExtra("giftId", -1L);

        avatarView = (ImageView) findViewById(R.id.profile);
        nicknameView = (TextView) findViewById(R.id.user_setting_nickname);
        signatureView = (TextView) findViewById(R.id.user_setting_signature);
        sexView = (TextView) findViewById(R.id.user_setting_sex);
        // Cached values are shown synchronously first, so the screen is filled while the network
        // requests run.
        bindUserInfo();
        refreshSelfInfo();
        // Only the own profile is refreshed from the live status.
        if (userInfo == null)
        {
            final UserSettings act = this;
            // 后台获取最新的用户资料
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Blocking network call, hence the worker thread; a null result is treated as
                    // an expired login.
                    final JSONObject status = RuleApiBridge.userStatusSync();

                    // The activity may have closed during the call; nothing is posted to it then.
                    if (isFinishing())
                    {
                        return;
                    }

                    // 如果登录状态过期
                    if (status == null)
                    {
                        try
                        {
                            // 提示需要重新登录一次去得到最新数据
                            if (MyApplication.getInstance().isLogin())
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(act, "登录状态已过期，请退出登录后重新登录一次", Toast.LENGTH_LONG)
                                            .show();
                                    }
                                });
                            }
                        }
                        catch (Throwable e)
                        {
                            // ignore
                        }
                        return;
                    }

                    // Views may only be touched on the UI thread, so all updates go into one
                    // runnable. An exception inside it is swallowed, which skips the remaining
                    // updates without crashing.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // 更新昵称
                                String screenName = status.optString("screenName", "");
                                // An empty screenName keeps the cached nickname. The signature
                                // below, by contrast, is overwritten even with an empty value.
                                if (screenName.length() > 0)
                                {
                                    act.nicknameView.setText(screenName);
                                }

                                // 更新个性签名
                                String introduce = status.optString("introduce", "");
                                act.signatureView.setText(introduce);

                                RuleApiBridge.rememberSignature(introduce);

                                // 更新性别
                                int sex = status.optInt("", 0);
                                act.sexView.setText(sexLabel(sex));

                                // 更新头像
                                String avatar = status.optString("avatar", "");
                                if (avatar.length() > 0)
                                {
                                    ImageLoader.displayImage(act, avatar, act.avatarView, true);
                                }

                                // 更新认证图标
                                int renzheng = status.optInt("renzheng", 0);
                                String customize = status.optString("customize", "");
                                // Only badge numbers 1 to 22 get an image; e.g. 5 loads the file
                                // named 5.png under the badge path, while 0 or 23 load none.
                                boolean hasRenzheng = renzheng >= 1 && renzheng <= 22;
                                boolean hasCustomize = customize.length() > 0 && !"".equals(customize);
                                if (hasRenzheng || hasCustomize)
                                {
                                    try
                                    {
                                        if (hasRenzheng)
                                        {
                                            ImageView typeImg = (ImageView) act
                                                .findViewById(R.id.auth_type_image);
                                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeImg
                                                .getLayoutParams();
                                            // The badge is sized as an 18 dp square before
                                            // loading.
                                            layoutParams.width = UiUtil.dpToPx(act, 18);
                                            layoutParams.height = layoutParams.width;
                                            typeImg.setLayoutParams(layoutParams);
                                            typeImg.setVisibility(View.VISIBLE);
                                            String typeUrl = "https://static.example/images/huizhang/rz/" + renzheng
                                                + ".png";
                                            ImageLoader.displayImage(act, typeUrl, typeImg, true);
                                        }

                                        TextView typeName = (TextView) act.findViewById(R.id.auth_type_name);
                                        RelativeLayout.LayoutParams typeLayoutParams = (RelativeLayout.LayoutParams) typeName
                                            .getLayoutParams();
                                        typeLayoutParams.leftMargin = UiUtil.dpToPx(act, 5);
                                        typeName.setLayoutParams(typeLayoutParams);
                                        typeName.setVisibility(View.VISIBLE);
                                        // Without a custom name the label is still made visible,
                                        // but with empty text.
                                        String authName = hasCustomize ? customize : "";
                                        typeName.setText(authName);
                                    }
                                    catch (Throwable e)
                                    {
                                        // ignore
                                    }
                                }

                                // 更新盒子号
                                long uid = status.optLong("uid", 0);
                                // A uid of 0 means the field is absent. A positive id updates both
                                // the view and the cached box id that UserAccountActivity
                                // displays.
                                if (uid > 0)
                                {
                                    TextView boxId = (TextView) act.findViewById(R.id.box_id);
                                    boxId.setText(String.valueOf(uid));

                                    MyApplication.getInstance().setBoxId(uid);
                                }

                                // 更新注册时间
                                long created = status.optLong("created", 0);
                                if (created > 0)
                                {
                                    TextView registDate = (TextView) act.findViewById(R.id.regist_date);
                                    // created is in seconds; multiplying by 1000 gives the
                                    // milliseconds used by the formatter and the cache, e.g. 1000
                                    // becomes 1000000.
                                    registDate.setText(act.formatRegistDate(created * 1000));

                                    MyApplication.getInstance().setCreateTime(created * 1000);
                                }
                            }
                            catch (Throwable e)
                            {
                                // ignore
                            }
                        }
                    });
                }
            }, "readw-usersettings").start();
        }

        // Gift entries open the matching editor at once, on top of the freshly bound screen.
        if (nicknameProp)
        {
            showEditDialog("nickname");
        }
        else if (profileProp)
        {
            showAvatarSheet();
        }
    }

    /**
     * Runs only for the own profile (no userInfo, or one whose id is the login id), while logged
     * in and online. On a reply with a non-null summary it calls app.setUserInfo with this
     * screen's userInfo field; the reply's content is only checked for null.
     */
    public void refreshSelfInfo()
    {
        final MyApplication app = MyApplication.getInstance();
        if ((userInfo == null || userInfo.getUserId() == app.getLoginUserId()) && app.isLogin()
            && NetToolUtil.isNetworkAvailable(this))
        {
            ApiClient.getInstance().getUserSimple(app.getLoginUserId(), new ApiCallback2<UserSimple>()
            {

                // Returns true once the activity is finishing; onApiSuccess re-checks the same
                // condition itself.
                @Override
                public boolean isCanceled()
                {
                    return UserSettings.this.isFinishing();
                }

                @Override
                public void onApiSuccess(UserSimple t)
                {
                    if (UserSettings.this.isFinishing())
                    {
                        return;
                    }

                    if (app == null)
                        return;
                    if (t == null || t.getUserSimple() == null)
                        return;

                    // A NullPointerException from the store is printed and otherwise ignored.
                    try
                    {
                        app.setUserInfo(UserSettings.this.userInfo);
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();

                    }

                }

                @Override
                public void onApiFailure(int errorCode, String msg)
                {
                }
            });
        }

    }

    /**
     * Fills the header rows from one of two sources and sets how they react. A passed UserInfo is
     * shown read-only, with every edit arrow and the QR row hidden and the rows made unclickable.
     * Otherwise MyApplication's cached login data is shown and the rows get this activity as click
     * listener. A null avatar, nickname or signature leaves the layout's defaults. The auth badge
     * and auth name are applied only for authed users and only when non-blank.
     */
    protected void bindUserInfo()
    {
        String avatarUrl;
        String nickName;
        String boxId;
        long registDate;
        String authName = null;
        String authTypeUrl = null;
        long sex;
        String school;
        String field;
        String signature;
        boolean authed;

        if (userInfo != null)
        {
            // Title for viewing someone's profile; the else branch uses the edit title.
            setTitleText(getResources().getString(R.string.user_details));

            avatarUrl = userInfo.getAvatarUrl();
            nickName = userInfo.getNickName();
            boxId = String.valueOf(userInfo.selbezoId);
            registDate = userInfo.getCreateTime();
            authed = userInfo.isAuthed();
            if (authed)
            {
                authTypeUrl = userInfo.authTypeImgUrl;
                authName = userInfo.getUserAuth();
            }
            sex = userInfo.getSex();
            formatBirthday(userInfo.getBirthday());
            school = userInfo.school;
            field = userInfo.grade;
            signature = userInfo.getSignature();

            // Hides each row's arrow so nothing suggests the rows can be edited.
            findViewById(R.id.profile_enter).setVisibility(View.GONE);
            findViewById(R.id.nickname_enter).setVisibility(View.GONE);
            findViewById(R.id.box_id_enter).setVisibility(View.GONE);
            findViewById(R.id.sex_enter).setVisibility(View.GONE);
            findViewById(R.id.qrcode_enter).setVisibility(View.GONE);
            findViewById(R.id.signature_enter).setVisibility(View.GONE);
            findViewById(R.id.user_profile_layout).setClickable(false);
            findViewById(R.id.user_nickname_layout).setClickable(false);
            findViewById(R.id.user_boxid_layout).setClickable(false);
            findViewById(R.id.user_sex_layout).setClickable(false);
            findViewById(R.id.user_qrcode_layout).setVisibility(View.GONE);
            findViewById(R.id.qrcode_sep).setVisibility(View.GONE);
            findViewById(R.id.user_signature_layout).setClickable(false);
        }
        else
        {
            setTitleText(getResources().getString(R.string.user_details_modify));
            MyApplication mApplication = (MyApplication) getApplication();

            avatarUrl = mApplication.getAvatarUrl();
            nickName = mApplication.getNickName();
            boxId = String.valueOf(mApplication.getBoxId());
            registDate = mApplication.getCreateTime();
            authed = mApplication.isAuthed();
            if (authed)
            {
                authTypeUrl = mApplication.authTypeImgUrl;
                authName = mApplication.getUserAuth();
            }
            sex = mApplication.getSex();
            mApplication.getBirthday();
            school = mApplication.school;
            field = mApplication.grade;
            signature = mApplication.getSignature();

            // Registering listeners also makes these rows clickable, undoing no state since each
            // activity binds only once.
            findViewById(R.id.user_profile_layout).setOnClickListener(this);
            findViewById(R.id.user_nickname_layout).setOnClickListener(this);
            findViewById(R.id.box_id_enter).setVisibility(View.VISIBLE);
            findViewById(R.id.user_boxid_layout).setClickable(true);
            findViewById(R.id.user_boxid_layout).setOnClickListener(this);
            findViewById(R.id.user_sex_layout).setOnClickListener(this);
            findViewById(R.id.user_qrcode_layout).setOnClickListener(this);
            findViewById(R.id.user_signature_layout).setOnClickListener(this);
        }

        if (avatarUrl != null)
        {
            // Loads through ImageLoader with the default profile drawable as placeholder; a null
            // URL leaves the layout's image untouched.
            ImageLoader.displayTransformedImage(this, avatarUrl, avatarView, null, new RoundedCornerTransform(0.0f), getResources().getDrawable(R.drawable.user_profile_default), null);
        }
        if (nickName != null) nicknameView.setText(nickName);
        ((TextView) findViewById(R.id.box_id)).setText(boxId);
        ((TextView) findViewById(R.id.regist_date)).setText(formatRegistDate(registDate));

        if (authed)
        {

            // Badge image and name are each optional: an authed user with only a name gets the
            // name without resizing the image.
            if (!StringUtil.isBlank(authTypeUrl))
            {
                ImageView typeImg = (ImageView) findViewById(R.id.auth_type_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeImg.getLayoutParams();
                layoutParams.width = UiUtil.dpToPx(this, 18);
                layoutParams.height = layoutParams.width;
                typeImg.setLayoutParams(layoutParams);
                ImageLoader.displayTransformedImage(this, authTypeUrl, typeImg, null, new RoundedCornerTransform(0.0f), null, null);
            }

            if (!StringUtil.isBlank(authName))
            {
                TextView typeName = (TextView) findViewById(R.id.auth_type_name);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeName.getLayoutParams();
                layoutParams.leftMargin = UiUtil.dpToPx(this, 5);
                typeName.setLayoutParams(layoutParams);
                typeName.setText(authName);
            }
        }
        // Always set, so an unknown sex clears any text the layout had.
        sexView.setText(sexLabel(sex));
        if (signature != null) signatureView.setText(signature);
    }

    /**
     * 1 maps to the male string and 2 to the female string; every other value, including the 0
     * sent by the sex picker's extra button, maps to an empty label.
     */
    private String sexLabel(long sex)
    {
        if (sex == 1L)
            return getResources().getString(R.string.sex_male);
        else if (sex == 2L) return getResources().getString(R.string.sex_female);
        return "";
    }

    /**
     * Non-positive times give the data-error string. Otherwise the formatted date-time is cut at
     * its first space to keep only the date part. This requires the formatted text to contain a
     * space, or substring is called with -1.
     */
    String formatRegistDate(long registDate)
    {
        if (registDate <= 0)
            return getString(R.string.data_exception);
        String dateStr = DateUtil.formatDashDateTime(registDate);
        if (dateStr == null || "".equals(dateStr))
            return "";
        else return dateStr.substring(0, dateStr.indexOf(" "));
    }

    /**
     * Same cut as formatRegistDate, but a non-positive birthday gives null instead of an error
     * text.
     */
    String formatBirthday(long birthday)
    {
        if (birthday <= 0)
            return null;
        String dateStr = DateUtil.formatDashDateTime(birthday);
        if (dateStr == null || "".equals(dateStr))
            return "";
        else return dateStr.substring(0, dateStr.indexOf(" "));
    }

    /**
     * Drives the avatar pipeline. Request 1 (album pick) and request 2 (camera shot) both feed
     * cropAvatar, whose request 3 reads the cropped file and uploads it. A cancelled result stops
     * the chain at any step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 请求结果不为成功
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode)
        {
            // 相册
            case 1:
                if (data != null && data.getData() != null)
                {
                    cropAvatar(data.getData());
                }
                break;
            // 相机
            case 2:
                // The fixed file the camera was told to write to in showAvatarSheet.
                File temp = new File(Environment.getExternalStorageDirectory(), "mctools/user/mc_box_tmp");
                if (!temp.exists()) return;

                Bitmap photo = BitmapFactory.decodeFile(temp.getAbsolutePath());
                if (photo == null) return;

                // Inserting the shot into MediaStore yields a content URI the crop activity can
                // open; a blank result skips cropping.
                String imgUrl = MediaStore.Images.Media.insertImage(getContentResolver(), photo, "", "");
                if (!StringUtil.isBlank(imgUrl))
                {
                    cropAvatar(Uri.parse(imgUrl));
                }
                break;
            // 裁剪
            case 3:
                // The same fixed path that cropAvatar gave the crop activity as output.
                File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");
                if (!file.exists())
                {
                    ToastUtil.showToast(getApplicationContext(), "头像设置失败");
                    return;
                }
                // Kept in the field so that uploadAvatar's callback can later pass it to
                // applyAvatar.
                newAvatar = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (newAvatar == null) return;
                uploadAvatar();
                break;
        }
        // Reached only by the cases that break; every early return skips the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 上传或保存头像，并更新本地
    private void uploadAvatar()
    {
        if (!NetToolUtil.isNetworkAvailable(this))
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net),
                           Toast.LENGTH_SHORT).show();
            return;
        }
        // profileProp selects the gift-paid path, and buildProfileParams adds the ticket id only
        // in that case.
        ApiClient.getInstance().modifyAvatar(profileProp, new ApiCallback2<LoginRespone>()
        {
            @Override
            public void onApiSuccess(LoginRespone respone)
            {
                // The gift use is reported before the isFinishing check, so it happens even if the
                // screen has closed. Clearing the flag makes the next upload a normal one.
                if (profileProp && respone != null && respone.getCode() == 200)
                {
                    // 提交礼物成功
                    UiUtil.notifyListeners(giftId, EnumsCardStatus.used.getCode());
                    profileProp = false;
                }
                if (isFinishing()) return;
                if (respone == null)
                {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.user_login_setting_fail),
                                   Toast.LENGTH_SHORT).show();
                    return;
                }
                try
                {
                    if (respone.getCode() == 200)
                    {
                        saveUserInfo(respone.getResult().getUserSimple());
                        refreshSelfInfo();
                        Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();

                        // 需要审核
                        if (MyApplication.needAuditAvatar == 1)
                        {
                            return;
                        }

                        // 不需要审核
                        applyAvatar();
                        return;
                    }
                    // For any code other than 200, only the server message is shown.
                    Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isCanceled()
            {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg)
            {
                if (isFinishing()) return;
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, buildProfileParams());
    }

    /**
     * 将剪裁出来的图片应用到头像控件上；
     */
    public void applyAvatar()
    {
        // Converts to a circle first. The swap happens only if setImageIfValid accepts the image;
        // then the previous bitmap is recycled, the new one becomes oldAvatar and newAvatar is
        // cleared. On rejection newAvatar keeps the image.
        newAvatar = UiUtil.toCircleBitmap(newAvatar);
        if (UiUtil.setImageIfValid(avatarView, newAvatar))
        {
            UiUtil.recycleBitmap(oldAvatar);
            oldAvatar = newAvatar;
            newAvatar = null;
        }
    }

    // 选择图片之后剪裁
    @SuppressWarnings("deprecation")
    public void cropAvatar(Uri uri)
    {
        // The crop activity writes its result into this folder, so the folder must exist first.
        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!file.exists())
        {
            file.mkdirs();
        }
        // Crop request: 1:1 aspect ratio and 150x150 px output. The result is written to
        // mctools/user/profile instead of being returned in the intent; onActivityResult case 3
        // then decodes that file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("output",
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mctools/user/profile")));
        intent.putExtra("return-data", false);
        // If no app handles the crop action, nothing happens and the picked image is dropped
        // without a message.
        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            // no crop app available
        }
    }

    @Override
    public void onClick(View view)
    {
        // In edit mode bindUserInfo registers the profile rows here; in viewing mode those rows
        // are not registered.
        switch (view.getId())
        {
        // 退出
            case R.id.user_logout_btn:
                showLogoutSheet();
                break;
        // 个人头像
            case R.id.user_profile_layout:
                showAvatarSheet();
                break;
        // 昵称
            case R.id.user_nickname_layout:
                showEditDialog("nickname");
                break;
        // 盒子号
            case R.id.user_boxid_layout:
                // Opens the account screen that shows the box id and the bound YY account.
                Intent intent = new Intent(this, UserAccountActivity.class);
                startActivity(intent);
                break;
        // 性别
            case R.id.user_sex_layout:
                showSexPicker();
                break;
        // 二维码名片
            case R.id.user_qrcode_layout:
                showQrCard();
                break;
            case R.id.user_signature_layout:
                showEditDialog("signature");
                break;
            default:
                break;
        }
    }

    /**
     * Builds, through java.lang.reflect.Proxy, an instance of the action sheet's listener
     * interface, which is loaded by name. When the proxied method with the compared name is called
     * with one Integer, the Runnable mapped to that index runs, then always. Every other call does
     * nothing. Every call returns null, and errors inside are swallowed. If the interface cannot
     * be loaded, null is returned instead of a listener.
     */
    private Object createSheetListener(final Map<Integer, Runnable> actions, final Runnable always)
    {
        try
        {
            Class<?> listenerCls = Class.forName("com.selbezo.app.widget.actionsheet.a$a");
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] { listenerCls }, new InvocationHandler()
            {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    try
                    {
                        // Index lookup: on the logout sheet, e.g., 0 runs logout() and then the
                        // dismiss runnable. An index with no entry still runs always.
                        if ("".equals(method.getName()) && args != null && args.length == 1
                            && args[0] instanceof Integer)
                        {
                            Runnable action = actions.get((Integer) args[0]);
                            if (action != null)
                            {
                                action.run();
                            }
                            if (always != null)
                            {
                                always.run();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // ignore
                    }
                    return null;
                }

            });
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Looks up the ActionSheet method that takes a text, a button label and the listener interface
     * on every call, then invokes it on the current actionSheet. Lookup or invocation failures
     * propagate to the caller's catch.
     */
    private void invokeSheetWithPositive(String text, String positiveText, Object listener)
        throws Exception
    {
        Method m = ActionSheet.class.getMethod("", String.class, String.class,
                                               Class.forName("com.selbezo.app.widget.actionsheet.a$a"));
        m.invoke(actionSheet, text, positiveText, listener);
    }

    /**
     * Same reflective call pattern, for the sheet variant that takes a cancelable flag, a tip and
     * a list of items.
     */
    private void invokeSheetWithItems(boolean cancelable, String tip, String[] items, Object listener)
        throws Exception
    {
        Method m = ActionSheet.class.getMethod("", boolean.class, String.class, String[].class,
                                               Class.forName("com.selbezo.app.widget.actionsheet.a$a"));
        m.invoke(actionSheet, cancelable, tip, items, listener);
    }

    /**
     * A single confirm button, index 0, triggers logout, and every tap then dismisses the sheet
     * through always. Failures are only logged.
     */
    protected void showLogoutSheet()
    {
        actionSheet = new ActionSheet(this);
        try
        {
            Map<Integer, Runnable> actions = new HashMap<Integer, Runnable>();
            actions.put(0, new Runnable()
            {
                @Override
                public void run()
                {
                    logout();
                }
            });
            Runnable always = new Runnable()
            {
                @Override
                public void run()
                {
                    actionSheet.dismiss();
                }
            };

            String text = getResources().getString(R.string.user_logout_tip);
            invokeSheetWithPositive(text,
                                    getResources().getString(R.string.confirm),
                                    createSheetListener(actions, always));
        }
        catch (Throwable e)
        {
            Log.e("READW", "ActionSheet logout failed: " + e);
        }
    }

    /**
     * Index 0 is the camera item and 1 the album item, matching the order of items below. Neither
     * entry sets always, so each action dismisses the sheet itself, and only after its permission
     * check has passed.
     */
    protected void showAvatarSheet()
    {
        actionSheet = new ActionSheet(this);
        try
        {
            Map<Integer, Runnable> actions = new HashMap<Integer, Runnable>();
            actions.put(1, new Runnable()
            {
                @Override
                public void run()
                {
                    // Without the permission the tap ends here and the sheet stays open.
                    if (!UiUtil.requestPermission(UserSettings.this,
                                                  "android.permission.WRITE_EXTERNAL_STORAGE", new int[0]))
                        return;
                    // 相册
                    Intent pickIntent = new Intent("android.intent.action.PICK", null);
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pickIntent, 1);
                    actionSheet.dismiss();
                }
            });

            actions.put(0, new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // 相机
                        if (!UiUtil.requestPermission(UserSettings.this,
                                                      "android.permission.CAMERA", new int[] { 204 }))
                            return;
                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

                        File sdcard = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                        if (!sdcard.exists())
                        {
                            sdcard.mkdirs();
                        }
                        // This fixed temp file is read back in onActivityResult case 2.
                        Uri uri = Uri.fromFile(new File(sdcard, "mc_box_tmp"));
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(cameraIntent, 2);
                    }
                    catch (ActivityNotFoundException e)
                    {

                    }
                    // Also reached when no camera app exists, because that exception is swallowed
                    // above.
                    actionSheet.dismiss();
                }
            });

            String tip = null;
            // 需要审核
            if (MyApplication.needAuditAvatar == 1)
            {
                tip = "已开启头像审核，审核通过后才能显示修改后的头像\n" + "30天可修改一次，涉黄等非法头像永久封禁";
            }
            else
            {
                // 不需要审核
                tip = "30天可修改一次，涉黄等非法头像永久封禁";
            }
            String[] items = new String[] { getResources().getString(R.string.take_picture),
                                                getResources().getString(R.string.pick_from_album) };

            // The sheet's cancelable flag follows the VIP privilege.
            boolean cancelable = MyApplication.getInstance().hasVipPrivilege();
            invokeSheetWithItems(cancelable, tip, items, createSheetListener(actions, null));
        }
        catch (Throwable e)
        {
            Log.e("READW", "ActionSheet avatar failed: " + e);
        }
    }

    /**
     * Skips unchanged values and the offline state, then sends the value as a string; e.g. picking
     * female sends "2". On 200 the returned user is cached, and the label is set from the returned
     * sex, so the view shows the server's value.
     */
    public void updateSex(final int sex)
    {
        // The comparison uses the cached sex, which changes only after a successful response.
        if (MyApplication.getInstance().getSex() == sex) return;
        if (!NetToolUtil.isNetworkAvailable(this))
        {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getInstance().updateUserAttribute(new ApiCallback2<LoginRespone>()
        {
            @Override
            public void onApiSuccess(LoginRespone respone)
            {
                if (isFinishing()) return;
                if (respone == null)
                {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.user_login_setting_fail),
                                   Toast.LENGTH_SHORT).show();
                    return;
                }
                if (respone.getCode() == 200)
                {
                    try
                    {
                        saveUserInfo(respone.getResult().getUserSimple());
                        sexView.setText(sexLabel(respone.getResult().getUserSimple().getSex()));
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean isCanceled()
            {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String msg)
            {
                if (isFinishing()) return;
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, "", String.valueOf(sex));
    }

    /**
     * Same flow as updateSex, plus the gift handling of uploadAvatar; after caching it also calls
     * refreshSelfInfo and shows the returned nickname.
     */
    public void updateNickname(String nickName)
    {
        // A name equal to the cached one sends nothing; a null cached name always lets the request
        // through.
        if (MyApplication.getInstance().getNickName() != null && MyApplication.getInstance().getNickName().equals(nickName)) return;
        if (!NetToolUtil.isNetworkAvailable(this))
        {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getInstance().modifyNickname(nicknameProp, new ApiCallback2<LoginRespone>()
        {
            @Override
            public boolean isCanceled()
            {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(LoginRespone respone)
            {
                // As in uploadAvatar, the gift is reported before the isFinishing check and used
                // only once per screen.
                if (nicknameProp && respone != null && respone.getCode() == 200)
                {
                    // 提交礼物成功
                    UiUtil.notifyListeners(giftId, EnumsCardStatus.used.getCode());
                    nicknameProp = false;
                }
                if (isFinishing()) return;
                if (respone == null)
                {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.user_login_setting_fail),
                                   Toast.LENGTH_SHORT).show();
                    return;
                }
                if (respone.getCode() == 200)
                {
                    try
                    {
                        saveUserInfo(respone.getResult().getUserSimple());
                        refreshSelfInfo();
                        nicknameView.setText(respone.getResult().getUserSimple().getNickName());
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiFailure(int errorCode, String msg)
            {
                if (isFinishing()) return;
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

        }, buildNicknameParams(nickName));
    }

    /**
     * Request keys; the gift id travels under ticketId for both avatar and nickname changes.
     */
    private static final String KEY_GIFT_NICKNAME = "nickName";
    private static final String KEY_GIFT_PROFILE = "ticketId";

    /**
     * Alternating key/value pairs, e.g. {ticketId, 42}; null when no gift change is pending.
     */
    private Object[] buildProfileParams()
    {
        if (profileProp)
        {
            return new Object[] { KEY_GIFT_PROFILE, giftId };
        }
        return null;
    }

    /**
     * For a gift change: ticketId, the gift id, nickName, the name, e.g. {ticketId, 42, nickName,
     * "Steve"}; otherwise just the nickName pair. A String[] suffices only in the second case,
     * because giftId is a long.
     */
    private Object[] buildNicknameParams(String nickName)
    {
        if (nicknameProp)
        {
            return new Object[] { KEY_GIFT_PROFILE, giftId, KEY_GIFT_NICKNAME, nickName };
        }
        else
        {
            return new String[] { KEY_GIFT_NICKNAME, nickName };
        }
    }

    /**
     * Skips a signature equal to the cached one and the offline state. On 200 it caches the
     * returned user and shows its signature, without calling refreshSelfInfo.
     */
    protected void updateSignature(String signature)
    {
        if (MyApplication.getInstance().getSignature() != null && MyApplication.getInstance().getSignature().equals(signature)) return;
        if (!NetToolUtil.isNetworkAvailable(this))
        {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getInstance().updateUserInfo(new ApiCallback2<LoginRespone>()
        {
            @Override
            public boolean isCanceled()
            {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(LoginRespone respone)
            {
                if (isFinishing()) return;
                if (respone == null)
                {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.user_login_setting_fail),
                                   Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (respone.getCode() == 200)
                    {
                        saveUserInfo(respone.getResult().getUserSimple());
                        signatureView.setText(respone.getResult().getUserSimple().getSignature());
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onApiFailure(int errorCode, String msg)
            {
                if (isFinishing()) return;
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, "signature", signature);
    }

    /**
     * 修改学校等资料；
     * 
     * @param schoolOrField 要修改的字段类型，2 表示学校
     * @param value 对应的字段值
     */
    protected void updateSchoolOrField(final int schoolOrField, String value)
    {
        if (!NetToolUtil.isNetworkAvailable(this))
        {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the login user id with the field code; on 200 only the cached user is updated.
        ApiClient.getInstance().modifySchoolOrField(schoolOrField, MyApplication.getInstance().getLoginUserId(), value, new ApiCallback2<LoginRespone>()
        {
            @Override
            public boolean isCanceled()
            {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(LoginRespone respone)
            {
                if (isFinishing()) return;
                if (respone == null)
                {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (respone.getCode() == 200)
                    {
                        saveUserInfo(respone.getResult().getUserSimple());
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onApiFailure(int errorCode, String msg)
            {
                if (isFinishing()) return;
                if (msg != null)
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                else Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * If a QQ open id is stored, the Tencent SDK session is logged out first. The app-wide logout
     * runs either way, and then the screen closes.
     */
    protected void logout()
    {
        String code = ((MyApplication) getApplication()).getQqOpenId();
        if (!StringUtil.isBlank(code))
        {
            Tencent tencent = Tencent.createInstance("", this);
            tencent.logout(this);
        }
        ((MyApplication) getApplication()).logout(this);
        finish();
    }

    /**
     * Single write point for user data returned by the edit requests.
     */
    protected void saveUserInfo(UserInfo info)
    {
        ((MyApplication) getApplication()).setUserInfo(info);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing an open sheet here keeps its window from outliving the activity.
        if (actionSheet != null) actionSheet.dismiss();
    }

    /**
     * Adds a radio button with the fixed id SEX_UNKNOWN at the top of the group for the unset
     * choice, and checks the button matching the cached sex. A change therefore reaches updateSex
     * on selection and again on confirm. The second call is skipped only if the first one has
     * already been saved to the cache.
     */
    public void showSexPicker()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.sexpicker, null);

        final AlertDialog modeDialog = new AlertDialog.Builder(this).setView(view).show();
        // A tap outside closes the picker without the confirm step, but a selection change has
        // already been sent by then.
        modeDialog.setCanceledOnTouchOutside(true);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        // 不限
        RadioButton sexUnlimit = new RadioButton(this);
        sexUnlimit.setId(SEX_UNKNOWN);
        sexUnlimit.setText("");
        radioGroup.addView(sexUnlimit, 0);
        // 设置初始选中状态
        long sex = ((MyApplication) getApplication()).getSex();

        if (sex == 1L)
        {
            radioGroup.check(R.id.radio_male);
        }
        else if (sex == 2L)
        {
            radioGroup.check(R.id.radio_female);
        }
        else
        {
            radioGroup.check(SEX_UNKNOWN);
        }

        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int id = radioGroup.getCheckedRadioButtonId();
                // Male gives 1 and female gives 2; anything else, including SEX_UNKNOWN, gives 0.
                updateSex(id == R.id.radio_male ? 1 : (id == R.id.radio_female ? 2 : 0));
                modeDialog.dismiss();
            }
        });

        // Registered after the initial check, so setting the starting selection does not send an
        // update.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateSex(checkedId == R.id.radio_male ? 1 : (checkedId == R.id.radio_female ? 2 : 0));
            }
        });
    }

    /**
     * Id of the created radio button; it must differ from the layout's ids for the male and female
     * buttons.
     */
    private static final int SEX_UNKNOWN = 20001;

    /**
     * One dialog for three fields, chosen by type. Signature and school are limited to 60 units
     * and nickname to 24, measured by countChineseLength. Over-limit edits are rolled back to
     * textBeforeChange with a toast. On confirm the signature is filtered and sent, the school is
     * sent raw, and the nickname is validated and then sent trimmed. Any other type builds the
     * nickname editor, but confirming it only closes the dialog.
     */
    public void showEditDialog(final String type)
    {

        // The VIP layout is used only for a nickname when the user has the VIP privilege.
        View view = LayoutInflater.from(this).inflate("nickname".equals(type) && MyApplication.getInstance().hasVipPrivilege()
            ? R.layout.input_layout_vip : R.layout.input_layout, null);
        final TextView text = (TextView) view.findViewById(R.id.instruction_txt);
        final TextView vipTip = (TextView) view.findViewById(R.id.instruction_txt1);
        final TextView limitTip = (TextView) view.findViewById(R.id.instruction_txt2);
        View line = view.findViewById(R.id.limited_tip_view);
        inputEdit = (EditText) view.findViewById(R.id.input_str);
        if ("signature".equals(type))
        {
            text.setText("请输入你的签名");
            limitTip.setText("（不超过30汉字、2个字母或数字算一个汉字）");
            line.setVisibility(View.GONE);
            vipTip.setVisibility(View.GONE);
            String output = signatureView.getText().toString();
            int p = output.length();
            // Cuts an existing signature from the end until it fits 60 units. For example, 35
            // characters that each count 2 make 70 units, so 5 are dropped, leaving 30 characters,
            // which is 60 units.
            while (countChineseLength(output) > 60)
            {
                output = output.substring(0, --p);
            }
            inputEdit.setText(output);
            inputEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after)
                {
                    textBeforeChange = text.toString();
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    // Restoring the old text fires the watcher again, but the old text is within
                    // the limit, so the rollback does not repeat.
                    if (countChineseLength(text) > 60)
                    {
                        inputEdit.setText(textBeforeChange);
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_setting_signature_more_tip),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else if ("school".equals(type))
        {
            text.setText(getResources().getString(R.string.user_setting_school_tip));
            line.setVisibility(View.GONE);
            limitTip.setVisibility(View.GONE);
            vipTip.setVisibility(View.GONE);
            inputEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after)
                {
                    textBeforeChange = text.toString();
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    if (countChineseLength(text) > 60)
                    {
                        inputEdit.setText(textBeforeChange);
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_setting_school_more_tip),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputEdit.getLayoutParams();
            // Changes the nickname box's height in place before the dialog is laid out.
            params.height = DensityUtil.dip2px(this, 35);
            inputEdit.setText(nicknameView.getText());
            inputEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    textBeforeChange = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (countChineseLength(s) > 24)
                    {
                        inputEdit.setText((textBeforeChange));
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_login_setting_nickname_tip_more),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Puts the cursor after the prefilled text.
        inputEdit.setSelection(inputEdit.getText().length());
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The filtered text is used only for the signature; the school and the nickname
                // use the raw text.
                String str = ContributeUtil.filterText(inputEdit.getText().toString());
                if ("signature".equals(type))
                {
                    updateSignature(str);
                }
                else if ("school".equals(type))
                {
                    updateSchoolOrField(2, inputEdit.getText().toString());
                }
                else if ("nickname".equals(type))
                {
                    nickname = inputEdit.getText().toString();
                    // A blank nickname keeps the dialog open and focuses the box, because the
                    // return skips the dismiss below.
                    if (nickname.trim().length() < 1)
                    {
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_login_setting_input_nickname),
                                       Toast.LENGTH_SHORT).show();
                        inputEdit.setFocusable(true);
                        inputEdit.requestFocus();
                        return;
                    }
                    if (!checkNicknameRule(nickname))
                    {
                        inputEdit.setFocusable(true);// 请求得到焦点防止自动跳回上一个界面
                        inputEdit.requestFocus();
                        return;
                    }
                    // The length is counted on the trimmed name, and 6 to 24 units are accepted.
                    // For example, "abc" is 3 units and rejected, while "abcdef" is 6 units if
                    // each of its letters counts 1.
                    int chinese = countChineseLength(nickname.trim());
                    if (chinese < 6)
                    {
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_login_setting_nickname_tip_less),
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if (chinese > 24)
                    {
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_login_setting_nickname_tip_more),
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (chinese < 6 || chinese > 24)
                    {
                        Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.user_login_setting_nickname_tip),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    updateNickname(nickname.trim());
                }
                // Reached only when the chosen branch did not return early, so a rejected nickname
                // leaves the dialog open.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                  LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Type 1 uses the nickname's remaining time, and every other type uses the general modify
     * time. The value is wrapped in a colored font tag, and Html.fromHtml renders the markup.
     * LinkMovementMethod makes links in the text clickable. Formatting errors are printed and
     * leave the text unchanged.
     */
    private void setVipHintText(TextView tv, int type)
    {
        try
        {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            String tip = null;
            if (type == 1)
            {
                tip = String.format("你还需要<font color=\"#f83f1a\">%s</font>才能修改%s，"
                    + "开通盒子会员可以一天修改一次昵称，"
                    + "享有更多会员特权", MyApplication.getInstance().getNicknameRemainTime(), (type == 1 ? "" : ""));
            }
            else
            {
                tip = String.format("你还需要<font color=\"#f83f1a\">%s</font>才能修改%s，"
                    + "开通盒子会员可以一天修改一次昵称，"
                    + "享有更多会员特权", MyApplication.getInstance().getModifyRemainTime(), (type == 1 ? "" : ""));
            }
            tv.setText(Html.fromHtml(tip));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The confirm button opens VipPayActivity with the current VIP state and source code 4, then
     * reports a click event tagged 1 for VIP users and 0 otherwise.
     */
    public void showVipDialog(int type)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.left_time_dialog, null);
        /** for limit time modification; */
        TextView remainTimeTx = (TextView) view.findViewById(R.id.instruction_txt1);
        setVipHintText(remainTimeTx, type);

        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserSettings.this, VipPayActivity.class);
                intent.putExtra("EXTRA_BOOL_KEEP_VIP", MyApplication.getInstance().isVip());
                intent.putExtra("EXTRA_INT_VIP_FROM", 4);
                UserSettings.this.startActivity(intent);
                dialog.dismiss();
                int isVip = MyApplication.getInstance().isVip() ? 1 : 0;
                StatisticsUtil.reportEvent(getApplicationContext(), "vip_from_personalization_click/@type:" + isVip, "");
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                  LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Null or empty input passes. Otherwise the whole text must match the compiled pattern; if it
     * does not, a rule toast is shown and false is returned. The nickname confirm path rejects
     * blank names before calling this.
     */
    protected boolean checkNicknameRule(CharSequence text)
    {
        if (text != null && !"".equals(text))
        {
            Pattern p = Pattern.compile("");
            Matcher m = p.matcher(text);
            if (!m.matches())
            {
                Toast.makeText(getApplicationContext(),
                               getResources().getString(R.string.user_login_setting_input_rule),
                               Toast.LENGTH_SHORT).show();
                return false;// not pass the rule
            }

        }
        return true;// pass the rule
    }

    /**
     * Weighted length: each character that matches the pattern adds 2, and any other adds 1. For
     * example, three characters of which one matches give 2+1+1 = 4. Null or empty text gives 0.
     */
    protected int countChineseLength(CharSequence text)
    {
        int count = 0;
        if (text != null && !"".equals(text))
        {
            Pattern p = Pattern.compile("");
            for (int i = 0; i < text.length(); i++)
            {
                // Each character is matched as a one-character string, so the pattern is applied
                // to single characters, not to the whole text.
                Matcher m = p.matcher(text.charAt(i) + "");
                if (m.matches())
                {
                    count += 2;
                }
                else
                {
                    count += 1;
                }
            }
        }
        return count;
    }

    private void showQrCard()
    {
        String userId = "" + MyApplication.getInstance().getLoginUserId();

        Bitmap avatar = null;
        if (avatarView.getDrawable() != null)
        {
            // The avatar view's drawable must be a BitmapDrawable here, or the cast throws.
            avatar = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
        }
        Bitmap bmp = null;

        try
        {
            // If encoding throws, the error is printed and a null bitmap is handed on.
            bmp = QrCodeUtil.createQrCodeWithLogo(userId, 600, avatar);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, MyCardActivity.class);
        // The QR bitmap is handed over through a static field rather than the intent, while the
        // avatar, name and id travel as extras.
        MyCardActivity.shareBitmap = bmp;
        intent.putExtra("logo", avatar);
        intent.putExtra("name", MyApplication.getInstance().getNickName());
        intent.putExtra("userId", MyApplication.getInstance().getLoginUserId());
        startActivity(intent);
    }

}
