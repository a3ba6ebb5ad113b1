/*
 * Settings screen where every row and the logout button go through the single onClick, which opens
 * another screen, starts a check or dialog, or acts directly. On create it hides the praise row,
 * syncs the feedback agent and starts a background task that sizes the picasso-cache folder under
 * the app cache dir. Clearing runs a confirm dialog, then CacheCleanTask. That task shows a
 * blocking progress dialog, deletes the folder off the UI thread, hides the dialog and sizes the
 * folder again. The logout button shows only while the application reports a login, rechecked on
 * each resume. Logout runs several independent steps, then closes the screen.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwUpdater;
import com.duowan.groundhog.mctools.activity.about.AboutActivity;
import com.duowan.groundhog.mctools.activity.appwall.AppWallActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.login.UserSettings;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.tencent.tauth.Tencent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;

public class SystemSettings extends BaseActionBarActivity implements OnClickListener {

    /**
     * Receives the parenthesised size text when CacheSizeTask finishes.
     */
    private TextView cacheSizeView;
    /**
     * Set together with cleanDialog in showCleanWaitingDialog and cleared together on dismiss;
     * non-null means the waiting dialog exists.
     */
    private TextView cleanMessageView;
    private Dialog cleanDialog;
    private FeedbackAgent feedbackAgent;
    /**
     * Its visibility is recomputed in onResume, not here.
     */
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_setting);
        setTitleText(getResources().getString(R.string.system_setting));
        findViewById(R.id.box_cache_clean_layout).setOnClickListener(this);
        findViewById(R.id.message_notify_setting_layout).setOnClickListener(this);
        findViewById(R.id.privacy_setting_layout).setOnClickListener(this);
        findViewById(R.id.checking).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.praise_layout).setOnClickListener(this);
        findViewById(R.id.video_settings_layout).setOnClickListener(this);
        findViewById(R.id.user_setting_layout).setOnClickListener(this);
        findViewById(R.id.contribute_rule).setOnClickListener(this);
        logoutButton = (Button) this.findViewById(R.id.user_logout_btn);
        logoutButton.setOnClickListener(this);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        // Must run after setContentView because it looks the row up by id.
        readwHidePraise();
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();
        // Asynchronous; the size text stays as laid out until the task posts its result.
        refreshCacheSize();
    }

    /**
     * Hides the praise row and, if it has a previous sibling in the same parent, that sibling too;
     * onClick also ignores the row. Any error is swallowed so the screen still opens.
     */
    private void readwHidePraise() {
        try {
            View praiseView = findViewById(R.id.praise_layout);
            if (praiseView == null) return;
            ViewGroup parent = (ViewGroup) praiseView.getParent();
            if (parent != null) {
                int idx = parent.indexOfChild(praiseView);
                if (idx > 0) {
                    View above = parent.getChildAt(idx - 1);
                    above.setVisibility(View.GONE);
                }
            }
            praiseView.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries to open a group card through a deep link built from groupId. If starting it throws,
     * the id is copied to the clipboard with a toast, and if the clipboard also fails the id is
     * only shown in a toast.
     */
    private void readwJoinQqGroup() {
        String groupId = "";
        String group = "";
        try {
            String url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + groupId
                    + "&card_type=group&source=qrcode";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
            try {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("" + "", groupId));
                ToastUtil.show(SystemSettings.this, "QQ群号已复制：" + groupId);
            } catch (Throwable clipboardError) {
                ToastUtil.show(SystemSettings.this, group + groupId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication myApplication = (MyApplication) this.getApplication();
        // Checked on every resume so the button reflects a login or logout done on another screen.
        if (myApplication.isLoggedIn()) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A standalone if, not part of the chain below: it opens a web page with a fixed address
        // and title. None of the branches that follow match this id.
        if (id == R.id.contribute_rule) {
            Intent inVipShpMaster = new Intent(this, WebNormalActivity.class);
            inVipShpMaster.putExtra("url", "https://static.example/usr/uploads/2026/05/3419187341.png");
            inVipShpMaster.putExtra("title", "头条投稿须知");
            startActivity(inVipShpMaster);
        }
        if (id == R.id.box_cache_clean_layout) {
            StatisticsUtil.logEvent(this, "clean_cache", null);
            showCleanCacheDialog();
        } else if (id == R.id.about_layout) {
            startActivity(new Intent(SystemSettings.this, AboutActivity.class));
        } else if (id != R.id.praise_layout) {
            if (id == R.id.checking) {
                ReadwUpdater.checkManually(this);
            } else if (id == R.id.app_layout) {
                Intent i = new Intent(this, AppWallActivity.class);
                startActivity(i);
                StatisticsUtil.logEvent(this, "resources_app_wall", null);
            } else if (id == R.id.feedback) {
                StatisticsUtil.logEvent(this, "sys_feedback", null);
                readwJoinQqGroup();
            } else if (id == R.id.user_setting_layout) {
                MyApplication app = MyApplication.getInstance();
                // Screens that need an account send a logged-out user to the login screen instead.
                if (app.isLoggedIn()) {
                    startActivity(new Intent(this, UserSettings.class));
                } else {
                    UiUtil.startLoginActivity(this, null, "");
                }
            } else if (id == R.id.privacy_setting_layout) {
                MyApplication app = MyApplication.getInstance();
                if (app.isLoggedIn()) {
                    startActivity(new Intent(this, PrivacySettings.class));
                } else {
                    UiUtil.startLoginActivity(this, null, "");
                }
            } else if (id == R.id.message_notify_setting_layout) {
                startActivity(new Intent(this, MessageNotifySettings.class));
            } else if (id == R.id.video_settings_layout) {
                startActivity(new Intent(this, VideoDownloadSettings.class));
            } else if (id == R.id.user_logout_btn) {
                // Only asks for confirmation; the logout itself happens from the dialog's confirm
                // button.
                showLogoutDialog();
            }
        }

    }

    protected void showLogoutDialog() {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.user_logout_tip))
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }

    /**
     * Each step has its own try, so a failure in one still lets the rest run, and finish() runs in
     * every case. The order is SDK session logout, server logout, the rule bridge, then the
     * application's own logout.
     */
    protected void logout() {
        MyApplication ta = (MyApplication) this.getApplication();
        try {
            // The SDK session is closed only when the application holds a non-blank open id for
            // it.
            if (!StringUtil.isBlank(ta.getQqOpenId())) {
                Tencent mTencent = Tencent.createInstance("", this);
                if (mTencent != null) {
                    mTencent.logout(this);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Fire-and-forget: both callbacks ignore the outcome, and isCanceled never reports
            // cancellation.
            ApiClient.getInstance().logout(new ApiCallback2<ApiResponse>() {
                @Override
                public void onApiFailure(int code, String msg) {
                    // ignore
                }

                @Override
                public void onApiSuccess(ApiResponse response) {
                    // ignore
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
        } catch (Throwable ignored) {
        }
        try { RuleApiBridge.onLogout(); } catch (Throwable ignored) {}
        try {
            ta.logout(this);
        } catch (Throwable ignored) {
        }
        // Closes the settings screen whether or not any step above failed.
        finish();
    }

    private void showCleanCacheDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before its window layout is set, so setLayout applies to an attached
        // window. The width is the display width minus 40 px (for example, 1080 gives 1040) and
        // the height wraps content.
        dialog.show();
        dialog.getWindow().setLayout(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth() - 40, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(this).inflate(R.layout.clean_cache_dialog, null);
        dialog.setContentView(view);
        Button confirmButton = (Button) view.findViewById(R.id.confirm);
        Button cancleButton = (Button) view.findViewById(R.id.cancle);
        cancleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A new task each time, since an AsyncTask instance can execute only once.
                new CacheCleanTask().execute();
            }
        });
    }

    /**
     * Builds the waiting dialog only when none exists. The dismiss listener clears both fields, so
     * the next clean builds a fresh one.
     */
    private void showCleanWaitingDialog() {
        if (cleanDialog == null) {
            View waitView = LayoutInflater.from(this).inflate(
                    R.layout.clean_cache_waitting, null);
            cleanMessageView = (TextView) waitView.findViewById(R.id.cache_clean_msg);
            cleanDialog = new AlertDialog.Builder(this).setView(waitView)
                    .show();
            // Neither back nor an outside touch closes it, so it stays up until hideCleanProgress
            // dismisses it.
            cleanDialog.setCancelable(false);
            cleanDialog.setCanceledOnTouchOutside(false);
            cleanDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cleanMessageView = null;
                            cleanDialog = null;
                        }
                    });
        }
    }

    /**
     * Called from onPreExecute on the UI thread; cleanMessageView is non-null here because
     * showCleanWaitingDialog has just run.
     */
    public void showCleanProgress() {
        showCleanWaitingDialog();
        cleanMessageView.setText(R.string.cache_clean_waitting_txt);
        cleanDialog.findViewById(R.id.pb_waitting).setVisibility(View.VISIBLE);
        cleanDialog.show();
    }

    public void hideCleanProgress() {
        if (cleanDialog != null) {
            // Dismissing fires the listener that nulls cleanDialog and cleanMessageView.
            cleanDialog.dismiss();
        }
        ToastUtil.show(getApplicationContext(), "");
    }

    /**
     * Each call starts a new task, which writes its result into cacheSizeView when done.
     */
    public void refreshCacheSize() {
        new CacheSizeTask().execute();

    }

    private class CacheSizeTask extends AsyncTask<Void, Long, Long> {
        /**
         * Returns a file's length, or for a directory the sum of everything beneath it; null,
         * missing, empty or unlistable entries count as 0. Example: a folder with files of 100 and
         * 250 bytes and a subfolder holding 50 bytes gives 400.
         */
        private long computeSize(File f) {
            if (f == null) {
                return 0;
            }
            if (f.isFile()) {
                return f.length();
            } else if (f.isDirectory()) {
                File[] childFiles = f.listFiles();
                if (childFiles != null && childFiles.length > 0) {
                    long size = 0;
                    for (File childFile : childFiles) {
                        size += computeSize(childFile);
                    }
                    return size;
                }
            }

            return 0;
        }

        @Override
        public void onProgressUpdate(Long... values) {
        }

        @Override
        public Long doInBackground(Void... params) {
            // Only the picasso-cache folder is measured, not the whole cache dir.
            File cache = new File(getCacheDir(), "picasso-cache");
            long fileSize = 0;
            if (cache.exists() && cache.isDirectory()) {
                fileSize += computeSize(cache);
            }

            return fileSize;

        }

        @Override
        public void onPostExecute(Long result) {
            // Runs on the UI thread; passing true selects the b-dependent branches of formatSize.
            cacheSizeView.setText("(" + formatSize(result, true) + ")");
        }
    }

    private class CacheCleanTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Children are deleted before their directory because File.delete fails on a non-empty
         * directory; results of each delete are not checked.
         */
        private void deleteRecursively(File f) {
            if (f == null) {
                return;
            }
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                File[] childFiles = f.listFiles();
                if (childFiles != null && childFiles.length > 0) {
                    for (File childFile : childFiles) {
                        deleteRecursively(childFile);
                    }
                }
                f.delete();
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            File cache = new File(getCacheDir(), "picasso-cache");
            if (cache.exists() && cache.isDirectory()) {
                deleteRecursively(cache);
            }

            // Returns true regardless of what was deleted.
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the waiting dialog is up before
            // deletion starts.
            showCleanProgress();
        }

        @Override
        public void onPostExecute(Boolean result) {
            hideCleanProgress();
            // Measures again; once the folder is gone the size task skips it and reports 0.
            refreshCacheSize();
        }

    }

    /**
     * Values up to 900 come back as the bare number; for example, 512 gives "512". Larger values
     * are divided by 1024 while above 900, at most five times. A format is then picked by
     * magnitude: b chooses between the two branches below 10, and at 10 or more it forces the
     * first of the last two branches.
     */
    public String formatSize(long size, boolean b) {

        String unit = "";
        if (size <= 900) {
            return size + "";
        }
        float f = (float) size;
        float out = f;
        if (out > 900) {
            out /= 1024;
            unit = "";
        }
        // Example: 2,000,000 becomes 1953.125 after one division and about 1.91 after this second
        // one, so it lands in the under-10 branch below.
        if (out > 900) {
            out /= 1024;
            unit = "";
        }
        if (out > 900) {
            out /= 1024;
            unit = "";
        }
        if (out > 900) {
            out /= 1024;
            unit = "";
        }
        if (out > 900) {
            out /= 1024;
            unit = "";
        }

        if (out < 1f) {
            return String.format("", out) + unit;
        }
        if (out < 10f) {
            if (b) {
                return String.format("", out) + unit;
            } else {
                return String.format("", out) + unit;
            }
        }
        if (out >= 100f || b) {
            return String.format("", out) + unit;
        } else {
            return String.format("", out) + unit;
        }

    }
}
