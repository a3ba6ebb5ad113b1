/*
 * Shows the user which encrypted resources need special loading and lets them confirm or cancel
 * before the game starts. The caller constructs the dialog, calls setPaid, then calls
 * loadResources. loadResources fills the resource list from the DAO, the player-skin preference
 * and the opened add-on list, and it binds the views only when there is something to show.
 * refreshView chooses the title, the float switch and the version link from hasAddOns, paid and
 * supportsFloat, then renders the list as HTML. Confirm passes plugFlag to the listener and, when
 * paid, saves the add-on list that is left after matched entries are removed.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.SpanTagHandler;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.Constant;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncryResourceDialog extends Dialog implements android.view.View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private Button cancelButton;
    private Button confirmButton;
    private RelativeLayout floatLayout;
    private WiperSwitch floatSwitch;
    private TextView switchVersionView;
    private ResourceDialogListener listener;
    /**
     * Fixed at construction; used only in the unpaid case, where it decides whether the float
     * switch is shown and turned on.
     */
    private boolean supportsFloat;

    /**
     * Must be set before loadResources, because it picks which query runs and which title
     * refreshView shows.
     */
    private boolean paid;
    private Context context;
    private List<McResources> resources;
    private List<Long> resourceIds;
    private boolean isEncryptedSkin = false;
    private String skinPath;
    private McResourcesDao resourceDao;
    boolean hasAddOns;
    boolean isZipSkin;
    /**
     * -1 until the float switch is on; then Constant.startMcWithPlug. It is handed to onConfirm as
     * is.
     */
    private int plugFlag = -1;
    /**
     * The opened add-on list with every matched encrypted add-on removed; set only on the paid
     * path without blacklisted add-ons, otherwise null.
     */
    private String addOnsRemain;

    /**
     * @param supportFloatAnim 有效支持版本是否开启浮标模式自动加载
     */
    public EncryResourceDialog(Context context, boolean supportFloatAnim, ResourceDialogListener listener) {
        super(context, R.style.loading_dialog);
        this.context = context;
        setContentView(R.layout.dialog_encryresource);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // 85% of the screen width, e.g. 1080 px gives 918 px.
        lp.width = (int) (0.85F * DensityUtil.getScreenWidth(context));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);

        this.listener = listener;
        this.supportsFloat = supportFloatAnim;
    }

    /**
     * @param isPaid 是否已购买
     */
    public void setPaid(boolean isPaid) {
        this.paid = isPaid;
    }

    /**
     * Every flag and the list are reset first, so a repeated call does not keep an earlier result.
     */
    public boolean loadResources() {
        resourceDao = new McResourcesDao(context);
        // When getPrefs returns null, skinPath stays null and no skin is checked.
        SharedPreferences settings = LauncherUtil.getPrefs(1);
        skinPath = null;
        resources = null;
        hasAddOns = false;
        isEncryptedSkin = false;
        isZipSkin = false;
        if (settings != null) {
            skinPath = settings.getString("player_skin", null);
        }
        if (!paid) {

            // Unpaid path: only encrypted resources of base type 1 are listed; the current skin is
            // judged from its file instead.
            resources = resourceDao.listEncryptedByBaseType(1);
            if (skinPath != null) {
                File skinFile = new File(skinPath);
                // A .zip skin is flagged even when it is not encrypted; either flag alone is
                // enough to show the dialog.
                isEncryptedSkin = EncryptUtil.isEcrypteFile(skinFile, 2) > 0;
                if (skinFile.getAbsolutePath().endsWith(".zip")) {
                    isZipSkin = true;
                }
            }
        } else {
            // Paid path: if the current game version is on the add-on blacklist, the user's own
            // type-77, encrypt-type-2 records replace every other entry and hasAddOns skips the
            // loop.
            if (!TextUtils.isEmpty(Constant.addOnsBlackList)) {
                List<McResources> adoners = resourceDao.listByBaseTypeAndEncryptTypeAndUserId(77, 2, MyApplication.getInstance().getLoginUserId());
                if (adoners != null && adoners.size() > 0) {
                    if (Constant.addOnsBlackList.contains(McInstallInfoUtil.getVersionFromSo())) {
                        resources = new ArrayList<McResources>();
                        resources.addAll(adoners);
                        hasAddOns = true;
                    }
                }
            }
            if (!hasAddOns) {
                resourceIds = GameWorldManager.listYydatIds();
                List<McResources> baseList = resourceDao.listEncryptedExceptUser(MyApplication.getInstance().getLoginUserId());
                if (baseList != null) {
                    resources = new ArrayList<McResources>();
                    String jsOpened = AppUtil.getJsOpened();
                    for (McResources my : baseList) {
                        // With resourceIds null, a type-1 record falls through to the last else
                        // and is always added.
                        if (resourceIds != null && my.getBaseTypeId() == 1) {
                            if (resourceIds.contains(my.getId())) {
                                resources.add(my);

                            }
                        } else if (my.getBaseTypeId() == 2) {
                            // 皮肤
                            if (skinPath != null && new File(skinPath).getName().startsWith(my.getId() + ".")) {
                                resources.add(my);
                            } else {
                                skinPath = null;
                            }

                        } else if (my.getBaseTypeId() == 6) {
                            // 插件
                            String addOnIds = null;
                            // An entry matches only as a whole item between commas and is removed
                            // with one separator. For example, with "12.js,34.js" and id 12,
                            // "34.js" is left.
                            String wrapped = "," + jsOpened + ",";
                            // ".js" is tested before ".modpkg", so if both forms are present only
                            // the ".js" entry is consumed.
                            if (wrapped.indexOf("," + my.getId() + ".js,") > -1) {
                                addOnIds = my.getId() + ".js";
                            } else if (wrapped.indexOf("," + my.getId() + ".modpkg,") > -1) {
                                addOnIds = my.getId() + ".modpkg";
                            }
                            if (addOnIds != null) {
                                resources.add(my);
                                jsOpened = removeOpened(jsOpened, addOnIds);
                            }
                        } else {
                            resources.add(my);
                        }

                    }

                    addOnsRemain = jsOpened;
                }

            }
        }

        // bindViews runs only here, so views exist only after a true return; false means nothing
        // needs the dialog.
        if ((resources != null && resources.size() > 0) || isEncryptedSkin || isZipSkin) {
            bindViews();
            return true;

        } else {
            return false;
        }

    }

    /**
     * Precondition: entry is present as a whole item, which the caller checks first. Removing the
     * only entry, e.g. "12.js": wrapped ",12.js," gives at 0, and rest is ",", shorter than 2, so
     * "" is returned.
     */
    private static String removeOpened(String opened, String entry) {
        String wrapped = "," + opened + ",";
        int at = wrapped.indexOf("," + entry + ",");
        // The leading comma and the entry are cut and the trailing comma is kept, e.g.
        // ",12.js,34.js," becomes ",34.js,", and then "34.js".
        String rest = wrapped.substring(0, at) + wrapped.substring(at + entry.length() + 1);
        return rest.length() < 2 ? "" : rest.substring(1, rest.length() - 1);
    }

    /**
     * Needs the layout set by the constructor; the click listener set here on switchVersionView is
     * replaced by refreshView.
     */
    public void bindViews() {

        titleView = (TextView) findViewById(R.id.tv_title);
        switchVersionView = (TextView) findViewById(R.id.tv_switch_version);
        contentView = (TextView) findViewById(R.id.tv_content);
        cancelButton = (Button) findViewById(R.id.btn_cancle);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        floatLayout = (RelativeLayout) findViewById(R.id.rl_float);
        floatSwitch = (WiperSwitch) findViewById(R.id.floating_switch_btn);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        switchVersionView.setOnClickListener(this);
        final EncryResourceDialog dialog = this;
        floatSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {

            @Override
            public void onChanged(WiperSwitch ws, boolean checkState) {
                // 自动保存设置
                SettingsStore.setFloatingWindowStatus(dialog.context, checkState);
                // Each toggle is saved at once and keeps plugFlag in step with the switch.
                dialog.plugFlag = checkState ? Constant.startMcWithPlug : -1;
            }
        });
        refreshView();
    }

    /**
     * Title priority: blacklisted add-ons first, then paid, then float support; the float row is
     * hidden unless the last branch shows it.
     */
    public void refreshView() {

        floatLayout.setVisibility(View.GONE);
        if (hasAddOns) {

            titleView.setText(R.string.dialog_encryresource_nosupport_tip);
            switchVersionView.setVisibility(View.VISIBLE);
        } else if (paid) {
            titleView.setText(R.string.dialog_encryresource_pay_tip);
            switchVersionView.setVisibility(View.GONE);
        } else {
            if (supportsFloat) {
                // 有效版本且支持悬浮窗动画
                floatLayout.setVisibility(View.VISIBLE);
                switchVersionView.setVisibility(View.GONE);
                // Floating is forced on and saved whatever was stored before, so plugFlag starts
                // as startMcWithPlug.
                floatSwitch.setChecked(true);
                plugFlag = Constant.startMcWithPlug;
                titleView.setText(R.string.dialog_encryresource_support_tip);
                SettingsStore.setFloatingWindowStatus(context, true);
                ToastUtil.showLongToast(context.getApplicationContext(), "盒子已智能为你开启悬浮窗以保证资源正常加载");
            } else {
                titleView.setText(R.string.dialog_encryresource_nosupport_tip);
                switchVersionView.setText(Html.fromHtml("<u>切换版本</u>"));
                switchVersionView.setVisibility(View.VISIBLE);
            }
        }

        StringBuffer stringbuffer = new StringBuffer();
        if (resources != null && resources.size() > 0) {

            for (McResources res : resources) {

                // Each row is a coloured type label, the title and a line break.
                stringbuffer.append(String.format("%1$s%2$s%3$s",
                        " <span color='#FF4EB28E'>&nbsp;" + McResourceBaseTypeEnums.getName(res.getBaseTypeId()) + ":&nbsp;</span>",
                        res.getTitle(), "<br/>"));

            }
        }
        if (isEncryptedSkin || isZipSkin) {
            // The skin name is taken between the last '/' and the last '.', e.g. "/skins/42.png"
            // gives "42". If it is not a number or has no record, the exception is caught and the
            // file name is shown.
            String title = skinPath.substring(skinPath.lastIndexOf("/") + 1, skinPath.lastIndexOf("."));
            try {
                McResources mc = resourceDao.getById(Long.valueOf(title));
                title = mc.getTitle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            stringbuffer.append(String.format("%1$s%2$s%3$s",
                    " <span color='#FF4EB28E'>&nbsp;" + McResourceBaseTypeEnums.Skin.getName() + ":&nbsp;</span>",
                    title, "<br/>"));

        }
        Spanned spanned = Html.fromHtml(stringbuffer.toString(), null, new SpanTagHandler());
        contentView.setText(spanned);
        final EncryResourceDialog dialog = this;
        // This replaces the listener set in bindViews. "Switch version" then calls
        // listener.onCancel, opens the download page and dismisses.
        switchVersionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.listener.onCancel();
                UiUtil.openDownloadGame(dialog.context);
                dialog.dismiss();
            }
        });
    }


    /**
     * The list is cleared, so loadResources must run again before refreshView can show entries.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (resources != null) {
            resources.clear();
        }
    }

    public interface ResourceDialogListener {
        /**
         * 确认按钮点击事件
         */
        public void onConfirm(int plugFlag);

        /**
         * 取消按钮或切换版本点击事件
         */
        public void onCancel();

    }

    /**
     * Every click dismisses the dialog, including clicks from views not matched below.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(switchVersionView)) {
            listener.onCancel();
            UiUtil.openDownloadGame(context);
        } else if (v.equals(confirmButton)) {
            if (paid) {
                // Matched encrypted add-ons drop out of the stored opened list.
                AppUtil.saveJsOpened(addOnsRemain);
            }
            listener.onConfirm(plugFlag);
        } else if (v.equals(cancelButton)) {
            listener.onCancel();
        }
        dismiss();
    }

}
