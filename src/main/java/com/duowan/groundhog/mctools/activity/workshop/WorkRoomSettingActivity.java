/*
 * Shows a workshop's settings screen and gathers what happens in its child screens into one result
 * that is returned when the screen closes. onCreate reads studioId and memberType from the
 * launching intent first, because the chief-only function area and the injected basic-info row
 * both depend on memberType. The invitation, member and bulletin rows open child screens, and
 * their outcomes are copied into resultIntent as flags. The basic-info row fetches studio info on
 * a background thread and caches it, then lets the user edit the text fields or upload a logo or
 * background. A busy flag lets only one save or upload run at a time, and each success clears the
 * cache and marks the result.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.api.ApiClient;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.workshop.WorkShopMemeberEnums;
import com.selbezo.util.Callback;
import com.selbezo.util.ToastUtil;

import org.json.JSONObject;

//设置
public class WorkRoomSettingActivity extends BaseActionBarActivity implements OnClickListener {
    /**
     * Request code shared by the invitation and member-manager screens; both may send back
     * memberType, hasChangeMemberJob and recommendWorks.
     */
    private static final int ACTIVITY_WORKSHOP_RESULT = 110;
    private static final int ACTIVITY_WRITEBULLETIN = 111;

    private LinearLayout invitationLayout;
    private LinearLayout membersLayout;
    private LinearLayout noticeLayout;
    private LinearLayout exitLayout;
    private long studioId;
    private int memberType;
    /**
     * Collects every flag to return to the caller; finishWithResult sends it only if at least one
     * extra was put.
     */
    private Intent resultIntent;
    /**
     * True while a studio-info fetch is running, so a second tap does not start another fetch.
     */
    private boolean readwInfoLoading;
    /**
     * True while a save or upload is running; readwSave and readwUpload drop new requests until it
     * is cleared on the UI thread.
     */
    private boolean readwBusy;
    /**
     * Last fetched studio info; null means the next editor open must fetch again.
     */
    private JSONObject readwInfoCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_room_setting);
        setTitleText("设置");
        invitationLayout = (LinearLayout) findViewById(R.id.ly_invitation);
        membersLayout = (LinearLayout) findViewById(R.id.ly_members);
        noticeLayout = (LinearLayout) findViewById(R.id.ly_notice);
        exitLayout = (LinearLayout) findViewById(R.id.ly_exit);
        invitationLayout.setOnClickListener(this);
        membersLayout.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        // Defaults to 0 when the extra is missing, and the info fetch then shows a missing-ID
        // message.
        studioId = getIntent().getLongExtra("studioId", 0);
        // Defaults to -1, which matches neither chief nor secondChief, so the function area stays
        // hidden.
        memberType = getIntent().getIntExtra("memberType", -1);
        if (memberType == WorkShopMemeberEnums.chief.getCode() || memberType == WorkShopMemeberEnums.secondChief.getCode()) {
            findViewById(R.id.ly_function).setVisibility(View.VISIBLE);
        }
        resultIntent = new Intent();
        setBackClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        // 在成员管理入口所在容器的顶部增加基本信息编辑入口（名称/简介/方向/头像/背景图）
        try {
            // Runs after memberType is read because the row's visibility depends on it; the catch
            // stops a layout mismatch from crashing the screen.
            readwInstallInfoEntry();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes hardware back through finishWithResult so the collected flags are returned, and
        // returns true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishWithResult() {
        if (resultIntent != null) {
            Bundle bundle = resultIntent.getExtras();
            // With no flags, setResult is skipped, so the caller gets the activity's default
            // result instead of RESULT_OK.
            if (bundle != null && !bundle.isEmpty()) {
                setResult(RESULT_OK, resultIntent);
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.equals(invitationLayout)) {
            intent = new Intent(this, WorkRoomInvitaionActivity.class);
        } else if (v.equals(membersLayout)) {
            intent = new Intent(this, WorkRoomMemberManagerActivity.class);
        } else if (v.equals(noticeLayout)) {
            // The bulletin screen gets the id under "workshopId" and its own request code, then
            // returns early to skip the shared extras below.
            intent = new Intent(this, WriteBulletinActivity.class).putExtra("workshopId", studioId);
            startActivityForResult(intent, ACTIVITY_WRITEBULLETIN);
            return;
        } else if (v.equals(exitLayout)) {
            showExitConfirm();
            return;
        }
        // Reached only for the invitation and member rows, which both get memberType and studioId
        // and request code 110.
        intent.putExtra("memberType", memberType);
        intent.putExtra("studioId", studioId);
        startActivityForResult(intent, ACTIVITY_WORKSHOP_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选图返回：上传头像或背景图，不交给基类处理
        if (requestCode == REQUESTCODE_READW_LOGO || requestCode == REQUESTCODE_READW_BACKGROUND) {
            // A cancelled pick or a result without a Uri is ignored.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                readwUpload(requestCode == REQUESTCODE_READW_LOGO ? "logo" : "background", data.getData());
            }
            return;
        }
        // Picker codes return before this line, so the base class sees only the other request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_WRITEBULLETIN:
                    resultIntent.putExtra("newBulletin", true);
                    break;
                case ACTIVITY_WORKSHOP_RESULT:
                    if (data != null) {
                        // Falls back to the current memberType, so a missing extra counts as no
                        // change.
                        int newMemberType = data.getIntExtra("memberType", memberType);
                        if (memberType != newMemberType) {
                            memberType = newMemberType;
                            resultIntent.putExtra("memberType", memberType);
                            // A demotion hides the function area; nothing in this method makes it
                            // visible again.
                            if (!(memberType == WorkShopMemeberEnums.chief.getCode() || memberType == WorkShopMemeberEnums.secondChief.getCode())) {
                                findViewById(R.id.ly_function).setVisibility(View.GONE);
                            }
                        }
                        if (data.hasExtra("hasChangeMemberJob")) {
                            resultIntent.putExtra("hasChangeMemberJob", true);
                        }
                        if (data.hasExtra("recommendWorks")) {
                            resultIntent.putExtra("recommendWorks", true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 退出工作室提示
    public void showExitConfirm() {
        DialogHelper.showSimpleConfirmDialog(WorkRoomSettingActivity.this, "确定退出该工作室?", new Callback() {

            @Override
            public void invoke(Object... args) {
                // Only a first argument equal to Integer 1 counts as confirmation; null args or
                // any other value stop here.
                if (args == null || !args[0].equals(1)) {
                    return;
                }
                ApiClient.getWorkshopApi().exitWorkshop(studioId, new ApiCallback2<BaseRespone>() {
                    @Override
                    public boolean isCanceled() {
                        // Once the activity is finishing, the call is reported as cancelled, so
                        // the callbacks below are not acted on after leaving.
                        return isFinishing();
                    }

                    @Override
                    public void onApiSuccess(BaseRespone baseRespone) {
                        // Only code 200 counts as success; any other code toasts the server
                        // message, and a null response returns silently.
                        if (baseRespone == null || baseRespone.getCode() != 200) {
                            if (baseRespone != null) {
                                ToastUtil.show(getApplicationContext(), baseRespone.getMsg());
                            }
                            return;
                        } else {
                            ToastUtil.show(getApplicationContext(), R.string.workroom_exit);
                            // The exit flag is put before finishing, so finishWithResult sees a
                            // non-empty bundle and returns RESULT_OK.
                            resultIntent.putExtra("exitWorkshop", true);
                            finishWithResult();
                        }
                    }

                    @Override
                    public void onApiFailure(int i, String message) {
                        ToastUtil.show(getApplicationContext(), message);
                    }
                });
            }
        });

    }

    // ---------------- 基本信息修改 ----------------
    private static final int REQUESTCODE_READW_LOGO = 222;
    /**
     * Picker request codes 222 and 223; onActivityResult handles these before calling super and
     * maps them to the "logo" and "background" fields.
     */
    private static final int REQUESTCODE_READW_BACKGROUND = 223;

    // 在成员管理入口所在容器的顶部插入"基本信息"入口，仅组长和副组长可见
    private void readwInstallInfoEntry() {
        // The new row copies the members row's background, padding, size and trailing arrow image
        // so it looks like a sibling; without a LinearLayout parent no row is added.
        android.widget.LinearLayout ly = (android.widget.LinearLayout) findViewById(R.id.ly_members);
        if (ly == null || !(ly.getParent() instanceof android.widget.LinearLayout)) {
            return;
        }
        android.widget.LinearLayout parent = (android.widget.LinearLayout) ly.getParent();
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        row.setBackgroundDrawable(ly.getBackground());
        row.setPadding(ly.getPaddingLeft(), ly.getPaddingTop(), ly.getPaddingRight(), ly.getPaddingBottom());
        android.view.ViewGroup.LayoutParams lp = ly.getLayoutParams();
        if (lp != null) {
            // Only width and height are copied; margins and weight from the original params are
            // not carried over.
            row.setLayoutParams(new android.widget.LinearLayout.LayoutParams(lp.width, lp.height));
        } else {
            row.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText("基本信息（名称 / 简介 / 方向 / 头像 / 背景）");
        tv.setTextColor(0xFF333333);
        tv.setTextSize(16);
        tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tv);
        if (ly.getChildCount() > 0) {
            // The members row's last child is reused as the arrow only if it is an ImageView.
            View arrow = ly.getChildAt(ly.getChildCount() - 1);
            if (arrow instanceof android.widget.ImageView) {
                android.widget.ImageView iv = new android.widget.ImageView(this);
                iv.setImageDrawable(((android.widget.ImageView) arrow).getDrawable());
                iv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(iv);
            }
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                readwOpenInfoEditor();
            }
        });
        // Visibility is set once here and is not updated when memberType later changes in
        // onActivityResult.
        if (memberType != WorkShopMemeberEnums.chief.getCode() && memberType != WorkShopMemeberEnums.secondChief.getCode()) {
            row.setVisibility(View.GONE);
        }
        // Index 0 puts the row at the top of the container that holds the members entry.
        parent.addView(row, 0);
    }

    /**
     * Runs onReady at once when info is cached; while a fetch is in flight the request is dropped
     * and onReady never runs; otherwise it fetches on a new thread and runs onReady on the UI
     * thread after a success.
     */
    private void readwWithInfo(final Runnable onReady) {
        if (readwInfoCache != null) {
            onReady.run();
            return;
        }
        if (readwInfoLoading) {
            return;
        }
        readwInfoLoading = true;
        new Thread(new Runnable() {
            public void run() {
                // The network read runs off the UI thread; a null result means the read failed.
                final JSONObject info = RuleApiBridge.studioInfoRaw(studioId);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The loading flag is cleared before the finishing check, so it is reset
                        // even when the screen is closing.
                        readwInfoLoading = false;
                        if (isFinishing()) {
                            return;
                        }
                        if (info == null) {
                            // The message is picked by studioId: for example, 0 from a missing
                            // extra gives the missing-ID message, and any positive id gives the
                            // network message.
                            String tip = studioId <= 0
                                    ? "没有拿到工作室 ID，请退出本页重新进入"
                                    : "读取工作室信息失败，请检查网络后重试";
                            ToastUtil.show(getApplicationContext(), tip);
                            return;
                        }
                        readwInfoCache = info;
                        onReady.run();
                    }
                });
            }
        }).start();
    }

    private void readwOpenInfoEditor() {
        readwWithInfo(new Runnable() {
            public void run() {
                readwShowInfoEditor();
            }
        });
    }

    private void readwShowInfoEditor() {
        // Reads from the cache that readwWithInfo filled just before calling this.
        final JSONObject info = readwInfoCache;
        if (info == null) {
            ToastUtil.show(getApplicationContext(), "读取工作室信息失败，请检查网络后重试");
            return;
        }
        final String name = readwText(info, "name");
        final String introduction = readwText(info, "introduction");
        final String direction = readwText(info, "direction");
        final String logo = readwText(info, "logo");
        final String background = readwText(info, "background");
        // Item order must match the which branches below: 0 to 2 edit text fields, 3 picks the
        // logo, and any other index picks the background.
        String[] items = new String[]{
                "名称：" + (name.length() == 0 ? "未设置" : name),
                "简介：" + (introduction.length() == 0 ? "未设置" : introduction),
                "方向：" + (direction.length() == 0 ? "未设置" : direction),
                logo.length() == 0 ? "头像：未设置，点击上传" : "头像：已设置，点击更换",
                background.length() == 0 ? "背景图：未设置，点击上传" : "背景图：已设置，点击更换"
        };
        new android.app.AlertDialog.Builder(this).setTitle("基本信息")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (which == 0) {
                            readwEditText("name", "工作室名称", "名称");
                        } else if (which == 1) {
                            readwEditText("introduction", "简介", "简介");
                        } else if (which == 2) {
                            readwEditText("direction", "方向", "方向");
                        } else if (which == 3) {
                            readwPickImage(REQUESTCODE_READW_LOGO);
                        } else {
                            readwPickImage(REQUESTCODE_READW_BACKGROUND);
                        }
                    }
                }).setNegativeButton("关闭", null).show();
    }

    private void readwEditText(final String field, String title, final String label) {
        final JSONObject info = readwInfoCache;
        if (info == null) {
            ToastUtil.show(getApplicationContext(), "还没读取到工作室信息，请退出本页重新进入");
            return;
        }
        final android.widget.EditText et = new android.widget.EditText(this);
        // The editor starts with the current cached value of the field.
        et.setText(readwText(info, field));
        et.setSelection(et.getText().length());
        if ("introduction".equals(field)) {
            et.setSingleLine(false);
            et.setMinLines(3);
            et.setGravity(android.view.Gravity.TOP);
        }
        new android.app.AlertDialog.Builder(this).setTitle(title).setView(et)
                .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The text is trimmed, so "  abc " is saved as "abc", and a name of spaces
                        // only is rejected in readwSave.
                        readwSave(field, et.getText().toString().trim(), label);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * studioEditInfo returns null on success or an error message to show; it runs on a worker
     * thread and the result is handled on the UI thread.
     */
    private void readwSave(final String field, final String value, final String label) {
        if (readwBusy) {
            return;
        }
        if ("name".equals(field) && value.length() == 0) {
            ToastUtil.show(getApplicationContext(), "工作室名称不能为空");
            return;
        }
        readwBusy = true;
        new Thread(new Runnable() {
            public void run() {
                final String err = RuleApiBridge.studioEditInfo(studioId, field, value);
                runOnUiThread(new Runnable() {
                    public void run() {
                        readwBusy = false;
                        if (err == null) {
                            // Clearing the cache makes the next editor open fetch again and show
                            // the saved value.
                            readwInfoCache = null;
                            ToastUtil.show(getApplicationContext(), label + "已保存");
                            readwMarkChanged();
                        } else {
                            ToastUtil.show(getApplicationContext(), err);
                        }
                    }
                });
            }
        }).start();
    }

    private void readwPickImage(int code) {
        try {
            // Opens a chooser for any image type; if no activity can handle it, the catch shows a
            // toast instead of crashing.
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(android.content.Intent.createChooser(intent, "选择图片"), code);
        } catch (Throwable t) {
            ToastUtil.show(getApplicationContext(), "无法打开图片选择器");
        }
    }

    private void readwUpload(final String field, final android.net.Uri uri) {
        if (readwBusy) {
            return;
        }
        readwBusy = true;
        ToastUtil.show(getApplicationContext(), "正在上传图片…");
        new Thread(new Runnable() {
            public void run() {
                String path = RuleApiBridge.uploadImage(getApplicationContext(), uri);
                final String err = path == null ? "图片上传失败，请稍后再试"
                        : RuleApiBridge.studioEditInfo(studioId, field, path);
                runOnUiThread(new Runnable() {
                    public void run() {
                        readwBusy = false;
                        if (err == null) {
                            readwInfoCache = null;
                            ToastUtil.show(getApplicationContext(),
                                    ("logo".equals(field) ? "头像" : "背景图") + "已更新");
                            readwMarkChanged();
                        } else {
                            ToastUtil.show(getApplicationContext(), err);
                        }
                    }
                });
            }
        }).start();
    }

    // 标记基本信息已修改，关闭页面时随结果带回
    private void readwMarkChanged() {
        try {
            // readwSave and readwUpload call this only after a successful edit, so the caller is
            // told to refresh.
            resultIntent.putExtra("hasChangeInfo", true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns a missing key, JSON null, or the text "null" in any case into an empty string, after
     * trimming; for example, " Null " gives "".
     */
    private String readwText(JSONObject info, String key) {
        if (info == null) {
            return "";
        }
        Object v = info.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return "";
        }
        String s = String.valueOf(v).trim();
        return "null".equalsIgnoreCase(s) ? "" : s;
    }
}
