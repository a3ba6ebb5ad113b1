/*
 * Builds and shows the app's modal dialogs. These cover tips, confirmations, renaming, market and
 * network-line pickers, skin and game-type choices, and the in-game screenshot, screen-recording,
 * saved-location and map-backup editors. Each method creates a Dialog, inflates a layout into it,
 * and wires buttons that dismiss it and report the user's choice through Callback.invoke as a
 * string or int code. Four static Dialog fields and recordFilePath carry state between a call and
 * the listeners it installs. The capture dialogs are built by a call with a path, and a later call
 * with the captured bitmap fills the preview. Bitmap compression and file writes run on Engine's
 * executor and post view changes back with runOnUiThread.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.StarActivity;
import com.duowan.groundhog.mctools.activity.adapter.AppInfoAdapter;
import com.duowan.groundhog.mctools.activity.adapter.PlayerCountAdapter;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinImageLoader;
import com.duowan.groundhog.mctools.activity.vip.VipPayActivity;
import com.duowan.groundhog.mctools.mcfloat.FloatMainView2;
import com.duowan.groundhog.mctools.mcfloat.FloatManager;
import com.duowan.groundhog.mctools.mcfloat.ScreenShortView;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.duowan.screenrecorder.Recorder;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AppInfo;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.McVersion;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.DeviceInfoHelper;
import com.selbezo.util.DrawableUtils;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static. The capture and recording dialogs keep their live Dialog in a shared
 * field, so building one of a kind replaces the dialog that the earlier listeners of that kind
 * refer to through the field.
 */
public class DialogHelper {

    /**
     * Shows a titleless dialog holding only a text line and returns it, with no button wired. The
     * caller must dismiss it, since a touch outside does not cancel it. If inflating or finding
     * the text view throws, the partly built dialog is still returned. Null comes back only when
     * the Dialog constructor itself fails.
     */
    public static Dialog showTipDialog(Context context,String tip){

        Dialog dialog = null;
        try{
            dialog = new Dialog(context,R.style.dialog_style_dust);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            // The window is shown before its content view is set. The other builders here follow
            // the same order and apply getWindow().setLayout only after show().
            dialog.show();

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.tip_dialog, null);
            dialog.setContentView(view);

            TextView textView = (TextView) view.findViewById(R.id.tip_txt);
            textView.setText(tip);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Passes null for the title, resource type and resource id. The layout's default title is
     * kept, and the market is opened with the package only.
     */
    public static void showAppMarketDialog(final Activity activity)
    {
        showAppMarketDialog(activity,null,null,null);
    }

    /**
     * Gates an action on the game being ready and reports "1" to the callback when it may go
     * ahead. If the stored install type is the not-installed code, it opens the download page,
     * finishes the calling activity and never calls back. A false result from prepareStartMc
     * returns silently with no callback either. Type 6 is handed to checkVersionMatch, which can
     * answer "1" or "2", or nothing at all.
     */
    public static void checkGameInstalled(Activity activity, int type, String versionRange, Callback callback){
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled.getCode()) {
            UiUtil.openDownloadGame(activity);
            activity.finish();
        } else {
            boolean gameInstalled = GameUtils.prepareStartMc(activity);
            if(!gameInstalled){
                return;
            }
            // 类型6(Mod)需要校验游戏版本
            if (type == 6) {
                // checkVersionMatch calls back with nothing when no launcher version can be read,
                // so callers must not rely on getting an answer.
                checkVersionMatch(activity, type, versionRange, callback);
            } else if (callback != null) {
                callback.invoke("1");
            }
        }


    }

    /**
     * Builds and fills the preview of an in-game screenshot in two steps. A call with a non-null
     * path builds the dialog in screenShotDialog and asks the launcher runtime for a capture. A
     * call with a non-null bitmap puts that image into the dialog already stored. This method,
     * showSavedScreenShotDialog and showScreenRecordDialog all lock on the class, so their builds
     * never interleave. The button and key listeners run later on the UI thread, outside the lock.
     */
    public static void showScreenShotDialog(final Activity activity, Bitmap bitmap,String path){
        synchronized (DialogHelper.class) {
            try{

                if(path != null){
                    screenShotDialog = null;
                    screenShotDialog = new Dialog(activity,R.style.loading_dialog);
                    screenShotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    screenShotDialog.setCanceledOnTouchOutside(false);
                    screenShotDialog.show();
                    WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    m.getDefaultDisplay().getMetrics(outMetrics);
                    // Multiplication happens before the integer division, so a 1920 by 1080
                    // display gives 1920*2/3 = 1280 wide and 1080*7/8 = 945 high. The same sizing
                    // appears in every capture, location and backup dialog.
                    int width = (outMetrics.widthPixels) * 2/3 ;
                    int height = (outMetrics.heightPixels) * 7/8 ;
                    screenShotDialog.getWindow().setLayout(width, height);


                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View view = inflater.inflate(R.layout.screen_short_dialog, null);
                    screenShotDialog.setContentView(view);
                    final Button confirm = (Button) view.findViewById(R.id.confirm);
                    Button cancle = (Button) view.findViewById(R.id.cancle);
                    Button share = (Button) view.findViewById(R.id.share_qq);
                    final ImageView imageView = (ImageView) view.findViewById(R.id.img);
                    final EditText mPostContentEd = (EditText) view.findViewById(R.id.edt_content);
                    // Only the non-null state of this instance is used below, as one of the two
                    // conditions that let the share button do any work. No method is called on it
                    // here.
                    final Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",activity.getApplicationContext());
                    // The share flow writes share.jpg in this folder under the external storage
                    // root, so each share overwrites the previous file.
                    final File shareDir = new File(Environment.getExternalStorageDirectory(), "mctools");
                    LauncherRuntime runtime=LauncherManager.getInstance().getLauncherRuntime();
                    // No result is read from this call. The preview is filled by the later call
                    // that passes the bitmap, which also hides the loading text. The second
                    // argument is the inverse of ScreenShortView.hideSelbezoIcon, the same flag
                    // that later decides whether the shared image gets a watermark.
                    runtime.takeScreenShotWithWM("acme_shots",!ScreenShortView.hideSelbezoIcon,true);
                    // The caption box is shown only for a positive GAME_LIVE_POSTID. The share
                    // step forwards its text only while it is visible, so with the box hidden no
                    // mPostContent extra is sent.
                    if(Constant.GAME_LIVE_POSTID >0){
                        mPostContentEd.setVisibility(View.VISIBLE);
                    }else{
                        mPostContentEd.setVisibility(View.GONE);
                    }

                    // Back tears the dialog down the same way cancel does. It restores the game
                    // GUI if hidden, recycles the preview, clears screenshotInProgress, dismisses
                    // the dialog and nulls the field. It returns true so the key goes no further,
                    // and other keys fall through with false. onKey fires for both key-down and
                    // key-up, so this block can run twice. The null checks on the drawable and on
                    // the field stop the second pass from recycling or dismissing again.
                    screenShotDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                try{
                                    LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                                    // changeGameGuiStatus is called only while isHideGameGui
                                    // reports true, so it is not invoked when the GUI is already
                                    // visible. Every exit path of these dialogs repeats this
                                    // guard.
                                    if(runtime !=null && runtime.isHideGameGui()){
                                        runtime.changeGameGuiStatus();
                                    }

                                    if(imageView.getDrawable() != null){
                                        DrawableUtils.recycleDrawable(imageView.getDrawable());
                                        imageView.setImageBitmap(null);
                                    }
                                    ScreenShortView.screenshotInProgress = false;
                                    if(screenShotDialog != null){
                                        screenShotDialog.dismiss();
                                        screenShotDialog = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // Share needs a preview image, and a toast stops it otherwise. A worker thread
                    // builds the image: it watermarks unless the icon is hidden, compresses at
                    // quality 20 and writes share.jpg. Its finally block clears the preview,
                    // closes the streams, recycles the work bitmap and, on the UI thread, opens
                    // SharePlaformActivity with reqType 5. Right after queueing the task, the
                    // click handler restores the GUI, dismisses the dialog and clears the
                    // in-progress flag. It does not wait for the file.
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try{

                                if(imageView.getDrawable() == null){
                                    ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_screenshort);
                                    return;
                                }
                                final Drawable drawable = imageView.getDrawable();
                                final File shareFile = new File(shareDir, "share.jpg");
                                // The drawable was already checked above. If mTencent is null,
                                // neither the write nor the teardown happens, and the dialog stays
                                // open.
                                if (drawable != null && mTencent != null) {

                                    Engine.getInstance().getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {

                                            Bitmap resultBt =null;
                                            ByteArrayOutputStream compresseBt = null;
                                            FileOutputStream fileOutputStream = null;
                                            try{
                                                // addWatermark runs only when the icon is not
                                                // hidden. Either a hidden icon or a null return from
                                                // addWatermark leads to the plain bitmap from the
                                                // drawable below.
                                                if (!ScreenShortView.hideSelbezoIcon){
                                                    resultBt=BitmapUtil.addWatermark(activity,R.drawable.watermark, DrawableUtils.toBitmap(drawable));
                                                }
                                                if(resultBt==null){
                                                    resultBt=DrawableUtils.toBitmap(drawable);
                                                }
                                                // Quality 20 is passed to compressToStream. If it
                                                // returns null, the FileOutputStream is still
                                                // opened, which creates or truncates share.jpg to
                                                // zero bytes, and the share screen is still started
                                                // from the finally block.
                                                compresseBt = BitmapUtil.compressToStream(resultBt, 20);
                                                fileOutputStream = new FileOutputStream(shareFile);
                                                if(compresseBt != null){
                                                    fileOutputStream.write(compresseBt.toByteArray());
                                                }

                                            } catch (Exception e){
                                                e.printStackTrace();
                                            } finally {
                                                // Posted to the UI thread because the ImageView
                                                // belongs to it. The view's bitmap is set to null
                                                // before the drawable is recycled, so the view is
                                                // not left pointing at a recycled bitmap.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(drawable !=null) {
                                                            imageView.setImageBitmap(null);
                                                            DrawableUtils.recycleDrawable(drawable);
                                                        }
                                                    }
                                                });
                                                // Both streams are closed in finally, so they are
                                                // released whether the write succeeded or threw.
                                                // Each close has its own try, so a failure closing
                                                // one does not skip the other.
                                                if(compresseBt != null){
                                                    try {
                                                        compresseBt.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if(fileOutputStream != null){
                                                    try{
                                                        fileOutputStream.close();
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }

                                                }
                                                // resultBt is either the watermarked bitmap or the
                                                // one taken straight from the drawable. The
                                                // isRecycled check avoids recycling it a second
                                                // time.
                                                if(resultBt != null && !resultBt.isRecycled()){
                                                    resultBt.recycle();
                                                }
                                                // Launched from finally, so the share screen opens
                                                // even after a failed write. It receives the
                                                // absolute path of share.jpg, reqType 5 and, only
                                                // when the caption box is visible, its text as
                                                // mPostContent.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(activity,SharePlaformActivity.class);
                                                        intent.putExtra("shareFile", shareFile.getAbsolutePath());
                                                        intent.putExtra("reqType", 5);
                                                        if(mPostContentEd.getVisibility() == View.VISIBLE){
                                                            intent.putExtra("mPostContent",mPostContentEd.getText().toString());
                                                        }
                                                        activity.startActivity(intent);
                                                    }
                                                });
                                            }

                                        }
                                    });
                                    // These steps run as soon as the task is queued. The dialog is
                                    // therefore closed while the worker may still be reading the
                                    // preview drawable through imageView, which it captured and
                                    // which is recycled only in its own finally.
                                    LauncherRuntime runtime=LauncherManager.getInstance().getLauncherRuntime();
                                    if(runtime != null && runtime.isHideGameGui()){
                                        runtime.changeGameGuiStatus();
                                    }

                                    if (screenShotDialog != null) {
                                        screenShotDialog.dismiss();
                                        screenShotDialog = null;
                                    }
                                    ScreenShortView.screenshotInProgress = false;

                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // Cancel throws the capture away. It recycles the preview, restores a hidden
                    // GUI, dismisses the dialog, nulls the field and clears screenshotInProgress.
                    // No file is written.
                    cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                if(imageView.getDrawable() != null){
                                    DrawableUtils.recycleDrawable(imageView.getDrawable());
                                    imageView.setImageBitmap(null);
                                }

                                LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                                if(runtime != null && runtime.isHideGameGui()){
                                    runtime.changeGameGuiStatus();
                                }

                                if (screenShotDialog != null) {
                                    screenShotDialog.dismiss();
                                    screenShotDialog = null;
                                }
                                ScreenShortView.screenshotInProgress = false;
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // Save closes the dialog and restores the GUI before it checks for a preview.
                    // With no image, it only shows a toast and returns, with the dialog already
                    // gone. Otherwise a worker thread posts a toast, compresses the preview, and
                    // hands a copy to the runtime to store under "acme_shots". It clears
                    // screenshotInProgress on success. Finally it clears the preview on the UI
                    // thread and recycles the compressed bitmap.
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                if (screenShotDialog != null) {
                                    screenShotDialog.dismiss();
                                    screenShotDialog = null;
                                }

                                LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                                if(runtime != null && runtime.isHideGameGui()){
                                    runtime.changeGameGuiStatus();
                                }

                                if(imageView.getDrawable()==null){
                                    ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_screenshort);
                                    return;
                                }

                                Engine.getInstance().getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap compresseBt = null;
                                        try{
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_screenshot_toast);
                                                }
                                            });

                                            // The worker still sees the preview here because the
                                            // UI-thread cleanup that clears it is posted only from
                                            // the finally block below.
                                            if(imageView.getDrawable() != null){
                                                // compressWithMinQuality is given 40. Its result is
                                                // then copied as mutable ARGB_8888 so the runtime
                                                // receives its own bitmap, savedBt, while
                                                // compresseBt itself is recycled in the finally
                                                // block.
                                                compresseBt = BitmapUtil.compressWithMinQuality(DrawableUtils.toBitmap(imageView.getDrawable()), 40);
                                                Bitmap savedBt = compresseBt.copy(Bitmap.Config.ARGB_8888,true);
                                                LauncherRuntime runtime=LauncherManager.getInstance().getLauncherRuntime();
                                                runtime.saveScreenShotBitmap(savedBt,"acme_shots");
                                            } else {
                                                ToastUtil.show(activity.getApplicationContext(), R.string.toast_save_faild);
                                            }
                                            // screenshotInProgress is cleared only when the save
                                            // path finishes without throwing. An exception skips
                                            // this line and leaves the flag as it was.
                                            ScreenShortView.screenshotInProgress = false;

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        } finally {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(imageView.getDrawable() !=null) {

                                                        DrawableUtils.recycleDrawable(imageView.getDrawable());
                                                        imageView.setImageBitmap(null);
                                                    }
                                                }
                                            });
                                            if(compresseBt != null && !compresseBt.isRecycled()){
                                                compresseBt.recycle();
                                            }
                                        }
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Second step: the preview goes into the dialog already held in screenShotDialog.
                // If no call with a path built it first, findViewById on the null field throws.
                // The catch below then restores the GUI, resets state and recycles the incoming
                // bitmap, since nothing will display it. A successful fill clears
                // screenshotInProgress and hides the loading text.
                if(bitmap != null){
                    ImageView imageView = (ImageView)screenShotDialog.findViewById(R.id.img);
                    if(bitmap != null){
                        imageView.setImageBitmap(bitmap);
                        screenShotDialog.findViewById(R.id.loading_txt).setVisibility(View.GONE);
                    }
                    ScreenShortView.screenshotInProgress = false;
                }

            }catch(Exception e){
                // Any failure while building or filling restores a hidden GUI and forgets the
                // dialog reference without dismissing it. It also clears screenshotInProgress and
                // recycles the passed bitmap when it is not already recycled.
                e.printStackTrace();
                LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                if(runtime != null && runtime.isHideGameGui()){
                    runtime.changeGameGuiStatus();
                }

                screenShotDialog = null;
                ScreenShortView.screenshotInProgress = false;
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Names a new saved location with a screenshot, in two steps. A call with a non-null path
     * builds goLocationDialog and asks the runtime to capture into that path. A call with a bitmap
     * fills the preview. path is also the key for the thumbnail map and the JPEG name, so it ties
     * the capture, the in-memory thumbnail and the stored file together.
     */
    public static void showGoLocationDialog(final Activity activity, String defalutName,Bitmap bitmap,final String path,final FloatMainView2 floatView,final Callback callback){
        try{
            if(path != null){
                goLocationDialog = new Dialog(activity,R.style.loading_dialog);
                goLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                goLocationDialog.show();
                WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                m.getDefaultDisplay().getMetrics(outMetrics);
                int width = (outMetrics.widthPixels) * 2 / 3;
                int height = (outMetrics.heightPixels) * 7 / 8;
                goLocationDialog.getWindow().setLayout(width, height);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.editext_dialog, null);
                goLocationDialog.setContentView(view);
                final EditText mapName = (EditText)view.findViewById(R.id.ed);
                mapName.setText(defalutName);
                // Placing the selection at the text length puts the cursor after the prefilled
                // name. For "Home", the cursor lands at index 4, ready for appending.
                mapName.setSelection(mapName.getText().length());
                final Button confirm = (Button) view.findViewById(R.id.confirm);
                Button cancle = (Button) view.findViewById(R.id.cancle);
                final ImageView imageView = (ImageView)view.findViewById(R.id.img);
                LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                runtime.takeScreenShot(path, true);

                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            if(imageView.getDrawable() != null){
                                DrawableUtils.recycleDrawable(imageView.getDrawable());
                                imageView.setImageBitmap(null);
                            }
                            // Cancel dismisses the dialog but leaves goLocationDialog pointing at
                            // it until the next build or a successful confirm replaces it.
                            if(goLocationDialog != null){
                                goLocationDialog.dismiss();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            String name = mapName.getText().toString();
                            // Checks run in this order: blank name, a name goPanel already has, a
                            // name StringUtil.containsMatch flags, then a missing preview. The
                            // first failure shows its toast and returns, leaving the dialog open
                            // for another try.
                            if(StringUtil.isBlank(name)){
                                ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_null);
                                return;
                            }
                            if(floatView.goPanel.hasLocationNamed(name)){
                                ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_name_exists);
                                return;
                            }
                            if(StringUtil.containsMatch(name)){
                                // The message resource is followed by a literal bracketed list of
                                // characters, shown to the user as written.
                                ToastUtil.show(activity.getApplicationContext(), activity.getResources().getString(R.string.mcfloat_special_characters) +"[$,'%&_*+\\-?=!:|\\/(){\\}]");
                                return;
                            }
                            if(imageView.getDrawable() == null){
                                ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_screenshort);
                                return;
                            }

                            // The callback gets the name before the thumbnail is compressed or
                            // saved, so the receiver sees the new name before the map entry or the
                            // file exists.
                            if(callback != null){
                                callback.invoke(name);
                            }
                            goLocationDialog.dismiss();
                            goLocationDialog = null;
                            Engine.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // Compression reads the preview drawable on the worker
                                        // thread. The UI-thread cleanup that recycles it is posted
                                        // only from finally, so the drawable is still valid here.
                                        Bitmap compressBt = BitmapUtil.compressWithMinQuality(DrawableUtils.toBitmap(imageView.getDrawable()),20);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The thumbnail is put into goPanel's map and the
                                                // "reflash" event is dispatched on the UI thread.
                                                // saveJpeg keeps running on the worker after
                                                // posting, so listeners of the event can run before
                                                // the file is on disk.
                                                floatView.goPanel.thumbnails.put(path, compressBt);
                                                LauncherEventDispatcher.getInstance().screenShotSucceed(null,"reflash");
                                            }
                                        });
                                        // The same compressed bitmap is written as a JPEG under
                                        // the shared screenshot directory, named by path. The
                                        // fourth argument is false.
                                        BitmapUtil.saveJpeg(ResourceCache.getScreenshotDir(),path,compressBt,false);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    } finally {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(imageView.getDrawable() !=null){
                                                    DrawableUtils.recycleDrawable(imageView.getDrawable());
                                                    imageView.setImageBitmap(null);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });

            }
            // Second step: the preview is set in the dialog stored by the earlier call and the
            // loading text is hidden. If that call never ran, the lookup throws on the null field
            // and the catch clears goLocationDialog.
            if(bitmap != null){
                ImageView imageView = (ImageView)goLocationDialog.findViewById(R.id.img);
                if(bitmap != null){
                    imageView.setImageBitmap(bitmap);
                    goLocationDialog.findViewById(R.id.loading_txt).setVisibility(View.GONE);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
            goLocationDialog = null;
        }
    }


    /**
     * Edits an existing saved location whose image is already in file f, so nothing is captured.
     * The preview is decoded from f when the file exists. Cancel recycles the preview, deletes f
     * and dismisses. Confirm applies the same checks as a new location, calls back with the name,
     * dismisses and recycles the preview while keeping f. Either way the dismiss listener hides
     * the system bars.
     */
    public static void showGoLocationEditDialog(final Activity activity, String defalutName,final File f,final FloatMainView2 floatView,final Callback callback){
        try{

            goLocationDialog = new Dialog(activity,R.style.loading_dialog);
            goLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            goLocationDialog.show();
            WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            m.getDefaultDisplay().getMetrics(outMetrics);
            int width = (outMetrics.widthPixels) * 2 / 3;
            int height = (outMetrics.heightPixels) * 7 / 8;
            goLocationDialog.getWindow().setLayout(width, height);


            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.editext_dialog, null);
            goLocationDialog.setContentView(view);
            final EditText mapName = (EditText)view.findViewById(R.id.ed);
            mapName.setText(defalutName);
            mapName.setSelection(mapName.getText().length());
            final Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancle = (Button) view.findViewById(R.id.cancle);
            TextView textView = (TextView) view.findViewById(R.id.loading_txt);
            textView.setVisibility(View.GONE);
            final ImageView imageView = (ImageView)view.findViewById(R.id.img);
            if(f.exists()){

                // Only the file's existence is checked before decoding. When f is missing, the
                // ImageView stays empty and confirm stops at the missing-screenshot check.
                imageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(f.getAbsolutePath())));

            }

            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(imageView.getDrawable() != null){
                            DrawableUtils.recycleDrawable(imageView.getDrawable());
                            imageView.setImageBitmap(null);
                        }
                        // Cancelling an edit deletes the image file itself. Only a successful
                        // confirm leaves f on disk.
                        if(f.exists()){
                            f.delete();
                        }
                        if(goLocationDialog != null){
                            goLocationDialog.dismiss();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String name = mapName.getText().toString();
                        if(StringUtil.isBlank(name)){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_null);
                            return;
                        }
                        // The duplicate check runs on whatever is in the box, including the
                        // prefilled name when the user leaves it unchanged.
                        if(floatView.goPanel.hasLocationNamed(name)){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_name_exists);
                            return;
                        }
                        if(StringUtil.containsMatch(name)){
                            ToastUtil.show(activity.getApplicationContext(), activity.getResources().getString(R.string.mcfloat_special_characters) +"[$,'%&_*+\\-?=!:|\\/(){\\}]");
                            return;
                        }
                        if(imageView.getDrawable() == null){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_go_location_screenshort);
                            return;
                        }
                        if(callback != null){
                            callback.invoke(name);
                        }
                        goLocationDialog.dismiss();
                        goLocationDialog = null;
                        if(imageView.getDrawable() != null){
                            DrawableUtils.recycleDrawable(imageView.getDrawable());
                            imageView.setImageBitmap(null);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
            // The dismiss listener runs after cancel, after confirm and after any other dismissal,
            // so the system bars are hidden again whichever way the dialog closes.
            goLocationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FloatManager.hideSystemBars();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            goLocationDialog = null;
        }
    }

    /**
     * Shown when a recording has finished. It shows a frame from the video, its duration and size,
     * and a name box. Confirm renames the file into Recorder.outputDir, cancel deletes it and
     * resets the recorder, and play opens it in VideoPlayingActivity. recordFilePath is cleared at
     * each show and set by confirm, so play can follow a rename. Back is swallowed, so only the
     * buttons close the dialog, and the dismiss listener recycles the thumbnail and clears
     * screenRecordDialog.
     */
    public static void showScreenRecordDialog(final Activity activity, final Recorder screenRecorder){
        synchronized (DialogHelper.class) {
            try {

                recordFilePath = null;
                screenRecordDialog = null;
                screenRecordDialog = new Dialog(activity, R.style.loading_dialog);
                screenRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                screenRecordDialog.setCanceledOnTouchOutside(false);
                screenRecordDialog.show();
                WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                m.getDefaultDisplay().getMetrics(outMetrics);
                int width = (outMetrics.widthPixels) * 2 / 3;
                int height = (outMetrics.heightPixels) * 7 / 8;
                screenRecordDialog.getWindow().setLayout(width, height);


                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.screen_record_dialog, null);
                screenRecordDialog.setContentView(view);
                final Button confirm = (Button) view.findViewById(R.id.confirm);
                Button cancle = (Button) view.findViewById(R.id.cancle);
                final ImageView imageView = (ImageView) view.findViewById(R.id.img);
                ImageView play = (ImageView)view.findViewById(R.id.play);
                final EditText mName = (EditText) view.findViewById(R.id.edt_content);
                final TextView showTc = (TextView)view.findViewById(R.id.tv_desc);
                // The file name is read from ScreenShortView.screenRecorder, while cancel resets
                // the screenRecorder parameter. Every occurrence of ".mp4" is removed, so
                // "rec_01.mp4" is shown as "rec_01".
                mName.setText(ScreenShortView.screenRecorder.getOutputFileName().replace(".mp4",""));
                try{
                    final String recordfilePath = Recorder.outputDir+"/"+ScreenShortView.screenRecorder.getOutputFileName();
                    File recordFileobj = new File(recordfilePath);
                    if (recordFileobj.exists()) {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(recordfilePath);

                        Bitmap bt = null;
                        try{
                            // getFrameAtTime takes microseconds, so 3000000 asks for a frame near
                            // 3 seconds. If that call throws, the parameterless overload picks the
                            // frame instead.
                            bt=media.getFrameAtTime(3000000);
                        } catch (Exception e){
                            e.printStackTrace();
                            bt=media.getFrameAtTime();
                        }

                        imageView.setImageBitmap(bt);
                        // The size string is built from the file length in bytes by
                        // LauncherMiscUtil.getFileSizeWithByte. The duration comes from
                        // METADATA_KEY_DURATION, which the platform gives in milliseconds.
                        String size=LauncherMiscUtil.getFileSizeWithByte(activity, String.valueOf(recordFileobj.length()));
                        String timeCost=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        media.release();
                        if(!StringUtil.isBlank(timeCost)){
                            // Milliseconds are turned into zero-padded minutes and seconds, with
                            // minutes not capped at 59. For example, 125400 gives 125 s, which is
                            // "02:05", and 3725000 gives "62:05". A blank duration is passed into
                            // the description unchanged. The surrounding catch is empty, so any
                            // failure here leaves the thumbnail and description unset.
                            int msec=Integer.valueOf(timeCost);
                            int sec=msec/1000;
                            int min=sec/60;
                            sec=sec%60;
                            timeCost=String.format("%02d:%02d",min,sec);
                        }
                        showTc.setText(String.format(activity.getResources().getString(R.string.game_screenshots_time), timeCost, size ));
                    }
                } catch (Exception e){

                }

                // Builds the target path from the typed name under Recorder.outputDir and adds
                // ".mp4" unless the name already ends with it, ignoring case. So "Clip" becomes
                // "Clip.mp4", while "clip.MP4" stays as is. recordFilePath is assigned before the
                // rename is attempted. A failed renameTo shows a long toast and returns with the
                // dialog still open. Otherwise it toasts, dismisses and reports the save event.
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FloatManager.hideSystemBars();
                            File recordfilePath = new File(Recorder.outputDir + "/" + ScreenShortView.screenRecorder.getOutputFileName());
                            recordFilePath = Recorder.outputDir+"/"+mName.getText().toString();

                            if(!recordFilePath.toLowerCase().endsWith(".mp4")){
                                recordFilePath += ".mp4";
                            }
                            File newFile = new File(recordFilePath);

                            // Comparing absolute paths skips renameTo entirely when the name is
                            // unchanged, so keeping the suggested name goes straight to the saved
                            // toast.
                            if (!recordfilePath.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                                if (!recordfilePath.renameTo(newFile)) {
                                    String saveInfo = activity.getResources().getString(R.string.game_screenrecord_rename_fail);
                                    Toast.makeText(activity, saveInfo, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            String saveInfo = activity.getResources().getString(R.string.game_screenrecord_saved);

                            Toast.makeText(activity, saveInfo, Toast.LENGTH_SHORT).show();
                            if(screenRecordDialog != null){
                                screenRecordDialog.dismiss();
                                screenRecordDialog = null;
                            }
                            StatisticsUtil.reportEvent(activity, "mcfloat_record_save", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                screenRecordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Returning true for the back key on both key-down and key-up keeps the
                        // dialog open. The user must choose save or delete.
                        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                            return true;
                        }
                        return false;
                    }
                });
                cancle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog is dismissed before the file is removed, so the dismiss
                            // listener recycles the thumbnail and clears screenRecordDialog first.
                            // The file is then deleted if present, and screenRecorder.reset() is
                            // called.
                            FloatManager.hideSystemBars();
                            screenRecordDialog.dismiss();
                            File recordfilePath = new File(Recorder.outputDir+ "/" + ScreenShortView.screenRecorder.getOutputFileName());
                            if(recordfilePath.exists()){
                                recordfilePath.delete();
                            }
                            screenRecorder.reset();
                            String saveInfo = activity.getResources().getString(R.string.game_screenrecord_deleted);
                            Toast.makeText(activity, saveInfo, Toast.LENGTH_SHORT).show();
                            StatisticsUtil.reportEvent(activity, "mcfloat_record_cancle", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            StatisticsUtil.reportEvent(activity, "mcfloat_record_stop_preview", null);
                            Intent play = new Intent(Intent.ACTION_VIEW);
                            // After confirm, playback uses recordFilePath, the renamed full path,
                            // for both the file URI and the fourth argument. Before any confirm,
                            // the path is rebuilt from the recorder's current output name, and
                            // only the bare file name is passed as the fourth argument.
                            if(recordFilePath != null){
                                VideoPlayingActivity.launch(activity, "", "file://" + recordFilePath,recordFilePath,0,null);
                            }else {
                                VideoPlayingActivity.launch(activity, "", "file://"+Recorder.outputDir+ "/" + ScreenShortView.screenRecorder.getOutputFileName(),ScreenShortView.screenRecorder.getOutputFileName(),0,null);
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // The dismiss listener runs for every way this dialog closes. It recycles the
                // thumbnail taken from the video and then clears screenRecordDialog, so the next
                // show starts from a null field.
                screenRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if(imageView.getDrawable() !=null) {

                                DrawableUtils.recycleDrawable(imageView.getDrawable());
                                imageView.setImageBitmap(null);
                            }
                            if(screenRecordDialog != null){
                                screenRecordDialog.dismiss();
                                screenRecordDialog = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                screenRecordDialog = null;
            }
        }
    }

    /**
     * Row holder for the operator list. It caches the label and the checkmark view of an inflated
     * row and stores itself as the row's tag, so recycled rows skip findViewById.
     */
    static class ItemHolder {
        public TextView countText;
        public View choiceCheckbox;
    }

    /**
     * Lets the user pick a network line from a fixed list of four labels. Row 0 is the default.
     * The marked row is the index stored under "operator_selected", which defaults to 0. A tap on
     * a row other than Constant.ip_option stores the index in Constant and in prefs and calls back
     * with that row's label. Every tap dismisses the dialog. A background query fills in the
     * current region and ISP, and the sync button reloads the domain config.
     */
    public static void showOperatorSelectDialog(final Activity activity,final Callback callback){
        try {

            final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            final LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.operator_select_dialog, null);
            final TextView currentOperator=(TextView) view.findViewById(R.id.current_operator);;

            dialog.setContentView(view);

            view.findViewById(R.id.sync_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.loadDomainConfig(activity, true);
                }
            });

            final SharedPreferences prefs=LauncherUtil.getPrefs(Context.MODE_PRIVATE);
            // The stored index is read once when the dialog opens. The mark does not need to move,
            // because any tap closes the dialog.
            final int selected= prefs.getInt("operator_selected", 0);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.operator_selected_item ){
                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    View view = convertView;
                    ItemHolder holder = null;

                    if (view == null) {
                        view = inflater.inflate(R.layout.operator_selected_item, null);
                        holder = new ItemHolder();
                        holder.choiceCheckbox = view.findViewById(R.id.choice_checkbox);
                        holder.countText = ((TextView) view
                                .findViewById(R.id.count));
                        view.setTag(holder);
                    } else {
                        holder = (ItemHolder) view.getTag();
                    }

                    // The bound check means a stored index outside the list marks no row. With
                    // four items, a stored 7 shows no checkmark.
                    if (selected<getCount() && selected==position) {
                        holder.choiceCheckbox.setVisibility(View.VISIBLE);
                    } else {
                        holder.choiceCheckbox.setVisibility(View.GONE);
                    }
                    holder.countText.setText(getItem(position));
                    return view;
                }
            };
            adapter.add("自动(默认)");
            adapter.add("电信");
            adapter.add("移动");
            adapter.add("联通");

            ListView listView = (ListView) view.findViewById(R.id.people_list);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // The comparison is against the in-memory Constant.ip_option, not the
                        // preference read above. A tap on the line already in use only dismisses.
                        // If Constant is 0 and the user taps row 2, the code toasts, sets both the
                        // constant and the preference to 2, and calls back with row 2's label.
                        if (Constant.ip_option!=position) {
                            ToastUtil.show(activity, "线路切换成功");
                            Constant.ip_option = position;
                            // commit() writes the preference synchronously on the UI thread before
                            // the callback runs.
                            prefs.edit().putInt("operator_selected",position).commit();
                            if(callback !=null){
                                callback.invoke(adapter.getItem(position));
                            }
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The device UUID identifies the request, with the current time in
                        // milliseconds used instead when it comes back blank. A null UUID throws
                        // at toString, and the catch then skips the query.
                        DeviceInfoHelper deviceInfoHelper=new DeviceInfoHelper(activity);
                        String seriaId= deviceInfoHelper.getDeviceUuid().toString();
                        if(StringUtil.isBlank(seriaId)){
                            seriaId= String.valueOf(System.currentTimeMillis());
                        }
                        ApiClient.getInstance().queryIpInfo(seriaId,new ApiCallback2<ApiResponse<IpInfo>>() {
                            @Override
                            public void onSuccess(ApiResponse<IpInfo> resp) {
                                // Text is set only for a successful response with a result and a
                                // non-blank ISP. A null province or city is shown as empty.
                                // isFinished lets the client drop the response once the activity
                                // is finishing.
                                if( activity!=null && !activity.isFinishing() && resp!=null && resp.isSuccess() && resp.getResult()!=null){
                                    final IpInfo result=resp.getResult();
                                    if(!StringUtil.isBlank(result.isp)){
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                currentOperator.setText(Html.fromHtml(String.format("当前网络运营商：%s%s <font color=\"#EDB159\">%s</font>",result.province==null?"":result.province,result.city==null?"":result.city,result.isp)));
                                            }
                                        });
                                    }
                                }
                            }
                            @Override
                            public void onFailure(int code, String msg) {
                                if( activity!=null && !activity.isFinishing()){
                                    currentOperator.setText("当前网络运营商：获取失败");
                                }

                            }

                            @Override
                            public boolean isFinished() {
                                return activity==null || activity.isFinishing();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a VIP-expired notice at the screen width minus 160 px, with the given text. Cancel
     * only dismisses. Confirm opens VipPayActivity with EXTRA_BOOL_KEEP_VIP true and
     * EXTRA_INT_VIP_FROM 5. It then reports an event tagged type 1 for a standard user and type 0
     * otherwise. This method has no try block, so a failure while building reaches the caller.
     */
    public static void showVipExpiredDialog(final Activity activity, String content) {
        final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(activity)-160, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_vip_expired_alert, null);
        dialog.setContentView(view);
        TextView contentTextView = (TextView) view.findViewById(R.id.content);
        contentTextView.setText(content);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        final TextView confirm = (TextView) view.findViewById(R.id.confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent openVip = new Intent(activity, VipPayActivity.class);
                openVip.putExtra("EXTRA_BOOL_KEEP_VIP", true);
                openVip.putExtra("EXTRA_INT_VIP_FROM", 5);
                activity.startActivity(openVip);
                boolean isStd=MyApplication.getInstance().isStdUser();
                int type=isStd?1:0;
                StatisticsUtil.reportEvent(activity.getApplicationContext(), "vip_from_reminder_click/@type:" +type, "");
            }
        });
    }
    /*******显示地图备份对话框start*****/
    public static void showMapBackupDialog(final Activity activity, String defalutName,Bitmap bitmap,final String path,final FloatMainView2 floatView,final Callback callback){
        // Names a map backup with a screenshot, in two steps. A call with a non-null path builds
        // mapBackupDialog and asks the runtime to capture into path, showing a backup-specific
        // loading text. A later call with a bitmap fills the preview. Confirm rejects a blank
        // name, a name screenshotPanel already has, or a missing preview, then calls back,
        // dismisses and saves the thumbnail on a worker thread.
        try{

            if(path != null){
                mapBackupDialog = new Dialog(activity,R.style.loading_dialog);
                mapBackupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mapBackupDialog.show();
                WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                m.getDefaultDisplay().getMetrics(outMetrics);
                int width = (outMetrics.widthPixels) * 2/3 ;
                int height = (outMetrics.heightPixels) * 7/8 ;
                mapBackupDialog.getWindow().setLayout(width, height);

                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.editext_dialog, null);
                mapBackupDialog.setContentView(view);
                final EditText mapName = (EditText)view.findViewById(R.id.ed);
                mapName.setText(defalutName);
                mapName.setSelection(mapName.getText().length());
                final Button confirm = (Button) view.findViewById(R.id.confirm);
                Button cancle = (Button) view.findViewById(R.id.cancle);
                final ImageView imageView = (ImageView)view.findViewById(R.id.img);
                TextView textView = (TextView) view.findViewById(R.id.loading_txt);
                textView.setText(R.string.mcfloat_mapbackup_screenshort);
                LauncherRuntime runtime= LauncherManager.getInstance().getLauncherRuntime();
                runtime.takeScreenShot(path, true);


                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            if(imageView.getDrawable() != null){
                                DrawableUtils.recycleDrawable(imageView.getDrawable());
                                imageView.setImageBitmap(null);
                            }
                            if(mapBackupDialog != null){
                                mapBackupDialog.dismiss();
                                mapBackupDialog = null;
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String name = mapName.getText().toString();
                            if (StringUtil.isBlank(name)) {
                                ToastUtil.show(activity.getApplicationContext(), R.string.mcfloat_mapbackup_null);
                                return;
                            }
                            if (floatView.screenshotPanel.exists(name)) {
                                ToastUtil.show(activity.getApplicationContext(), R.string.mcfloat_mapbackup_name_exists);
                                return;
                            }
                            if (imageView.getDrawable() == null) {
                                ToastUtil.show(activity.getApplicationContext(), R.string.mcfloat_mapbackup_screenshort);
                                return;
                            }

                            // The callback gets the backup name first, and the dialog is dismissed
                            // next. The thumbnail work after that runs without the dialog.
                            if (callback != null) {
                                callback.invoke(name);
                            }
                            if (mapBackupDialog != null) {
                                mapBackupDialog.dismiss();
                                mapBackupDialog = null;
                            }
                            Engine.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The preview is compressed on the worker thread with 20
                                        // passed to compressWithMinQuality. This bitmap becomes
                                        // both the in-memory thumbnail and the saved file.
                                        Bitmap drawable = BitmapUtil.compressWithMinQuality(DrawableUtils.toBitmap(imageView.getDrawable()), 20);
                                        // Every occurrence of "mapbackup" is removed from path to
                                        // form the key, so "mapbackup12" gives "12". The key names
                                        // both the map entry and the JPEG.
                                        String key = path.replace("mapbackup", "");
                                        // The map entry is put on the worker thread itself, while
                                        // only the "mapbackup" event is posted to the UI thread.
                                        // The event may fire before saveJpeg has written the file
                                        // under screenshotPanel's directory.
                                        floatView.screenshotPanel.bitmaps.put(key, drawable);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LauncherEventDispatcher.getInstance().screenShotSucceed(null, "mapbackup");
                                            }
                                        });
                                        BitmapUtil.saveJpeg(floatView.screenshotPanel.getDir(), key, drawable, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageView.getDrawable() != null) {
                                                    DrawableUtils.recycleDrawable(imageView.getDrawable());
                                                    imageView.setImageBitmap(null);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Second step: the preview goes into the dialog held in mapBackupDialog and the
            // loading text is hidden. Without an earlier call that built it, the lookup throws and
            // the catch clears the field.
            if(bitmap != null){
                ImageView imageView = (ImageView)mapBackupDialog.findViewById(R.id.img);
                if(bitmap != null){
                    imageView.setImageBitmap(bitmap);
                    mapBackupDialog.findViewById(R.id.loading_txt).setVisibility(View.GONE);
                }


            }
        }catch(Exception e){
            e.printStackTrace();
            mapBackupDialog = null;
        }
    }


    /**
     * Set by the recording dialog's confirm to the full renamed path and read by its play button.
     * It is reset to null each time that dialog opens, so null means no rename has been attempted
     * since then.
     */
    private static String recordFilePath;

    /************地图备份结束****************/

    /*******显示地图备份编辑对话框start*****/
    public static void showMapBackupEditDialog(final Activity activity, String defalutName,final File f,final FloatMainView2 floatView,final Callback callback){
        // Edits an existing map backup whose image is file f, without capturing. The preview is
        // decoded from f when it exists. Cancel recycles the preview, deletes f, dismisses and
        // nulls mapBackupDialog. Confirm checks for a blank name, a name screenshotPanel already
        // has, and a missing preview, then calls back and dismisses. It leaves the preview and f
        // alone. Every dismissal hides the system bars through the listener.
        try{


            mapBackupDialog = new Dialog(activity,R.style.loading_dialog);
            mapBackupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mapBackupDialog.show();
            WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            m.getDefaultDisplay().getMetrics(outMetrics);
            int width = (outMetrics.widthPixels) * 2/3 ;
            int height = (outMetrics.heightPixels) * 7/8 ;
            mapBackupDialog.getWindow().setLayout(width, height);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.editext_dialog, null);
            mapBackupDialog.setContentView(view);
            final EditText mapName = (EditText)view.findViewById(R.id.ed);
            mapName.setText(defalutName);
            mapName.setSelection(mapName.getText().length());
            final Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancle = (Button) view.findViewById(R.id.cancle);
            final ImageView imageView = (ImageView)view.findViewById(R.id.img);
            TextView textView = (TextView) view.findViewById(R.id.loading_txt);
            textView.setVisibility(View.GONE);

            if(f.exists()){

                imageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(f.getAbsolutePath())));

            }

            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(imageView.getDrawable() != null){
                            DrawableUtils.recycleDrawable(imageView.getDrawable());
                            imageView.setImageBitmap(null);
                        }
                        // Cancelling an edit removes the backup's image file. A successful confirm
                        // keeps it.
                        if(f.exists()){
                            f.delete();
                        }
                        if(mapBackupDialog != null){
                            mapBackupDialog.dismiss();
                            mapBackupDialog = null;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        String name = mapName.getText().toString();
                        if(StringUtil.isBlank(name)){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_mapbackup_null);
                            return;
                        }
                        if(floatView.screenshotPanel.exists(name)){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_mapbackup_name_exists);
                            return;
                        }
                        if(imageView.getDrawable() == null){
                            ToastUtil.show(activity.getApplicationContext(),R.string.mcfloat_mapbackup_screenshort);
                            return;
                        }


                        if(callback != null){
                            callback.invoke(name);
                        }
                        if(mapBackupDialog != null){
                            mapBackupDialog.dismiss();
                            mapBackupDialog = null;
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
            mapBackupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FloatManager.hideSystemBars();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            mapBackupDialog = null;
        }
    }


    /*******地图备份编辑结束*****/
    private static void checkVersionMatch(Activity activity, int downloadType, String versionRange, Callback callback){
        LauncherMcVersion mVersion = McInstallInfoUtil.getLauncherMcVersion(activity);
        if(mVersion !=null){
            if(downloadType == 6 && (McInstallInfoUtil.isV17() || McInstallInfoUtil.isNewerThanXNoEqual(LauncherMcVersion.fromVersionString("1.2.11.4")))){
                ToastUtil.showLong(activity.getApplicationContext(),"当前游戏版本暂不支持Mod加载，请更换游戏版本");
                if(callback != null){
                    callback.invoke("2");
                }
                return;
            }

            if(StringUtil.isBlank(versionRange)){
                if(callback != null){
                    callback.invoke("1");
                }
            } else if (versionRange.equals("通用")){
                if(callback != null){
                    callback.invoke("1");
                }
            } else {
                // The range is split on ResourceCache.VERSION_SEPARATOR, and each entry is parsed
                // by McVersion.fromVersionString.
                String[] versionRanges = versionRange.split( ResourceCache.VERSION_SEPARATOR);
                for(String version : versionRanges){
                    McVersion mVersionItem = McVersion.fromVersionString(version);
                    // Only major and minor are compared, so an installed 1.1.5 matches an entry of
                    // 1.1.0. The first match calls back "1" and returns.
                    if(mVersion.getMajor() == mVersionItem.getMajor() && mVersion.getMinor() == mVersionItem.getMinor()){
                        if(callback != null){
                            callback.invoke("1");
                        }
                        return ;
                    }
                }
                // With no match, the switch prompt is requested with the formatted message, and
                // "2" follows at once. "2" is sent even when showSwitchImmediatelyDialog returns
                // early because the user turned that prompt off.
                DialogHelper.showSwitchImmediatelyDialog(activity, String.format(activity.getResources().getString(R.string.unmatching_version), versionRange));
                if(callback != null){
                    callback.invoke("2");
                }
            }
        }
    }

    /**
     * 显示应用市场选择对话框
     * @param activity
     */    
    public static void showAppMarketDialog(final Activity activity, String title, final String resourceType, final String resourceId){
        // Opens a resource in an app market. The installed markets are looked up from a fixed list
        // of package names. With exactly one found, it is opened directly and no dialog appears.
        // With several, a grid lists them and a tap opens the chosen one and dismisses. With none,
        // or a null list, the dialog shows the no-market text instead of the grid. A touch outside
        // closes it.
        try {

            final List<AppInfo> appList = ResourceCache.findInstalledApps(activity, ";com.tencent.android.qqdownloader;com.baidu.appsearch;com.hiapk.marketpho;com.wandoujia.phoenix2;com.xiaomi.market;cn.goapk.market;" +
                    "com.diguayouxi;com.mumayi.market.ui;com.lenovo.leos.appstore;com.sogou.androidtool;com.eoemobile.netmarket;com.pp.assistant;" +
                    "com.oppo.market;com.yingyonghui.market;com.mappn.gfan;com.gionee.aora.market;com.taobao.appcenter;com.ijinshan.ShouJiKong.AndroidDaemon;" +
                    "com.huawei.appmarket;com.nduoa.nmarket;com.infinit.wostore.ui;");
            if(appList != null && appList.size() == 1){
                ResourceCache.openInMarket(activity, appList.get(0).getPackageName(), resourceType, resourceId);
            } else {
                final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                final WindowManager windowManager = (WindowManager) activity
                        .getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = windowManager.getDefaultDisplay().getWidth();

                // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so the height wraps the
                // content. The width is the display width less 40 px, so 1080 px gives 1040.
                dialog.getWindow().setLayout(screenWidth-40,-2);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.app_market_dialog, null);
                dialog.setContentView(view);

                TextView noAppMarket = (TextView) view.findViewById(R.id.no_market);
                View appMarketLayout = view.findViewById(R.id.market_layout);
                TextView titleTv = (TextView) view.findViewById(R.id.title);
                if(!StringUtil.isBlank(title)){
                    titleTv.setText(title);
                }
                GridView gridView = (GridView) view.findViewById(R.id.market_grid);

                if(appList != null && appList.size() >  0){
                    appMarketLayout.setVisibility(View.VISIBLE);
                    noAppMarket.setVisibility(View.GONE);
                    AppInfoAdapter adapter = new AppInfoAdapter(activity, appList);
                    gridView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            try {
                                AppInfo appInfo = appList.get(position);
                                ResourceCache.openInMarket(activity, appInfo.getPackageName(), resourceType, resourceId);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    appMarketLayout.setVisibility(View.GONE);
                    noAppMarket.setVisibility(View.VISIBLE);
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 显示改名对话框
     * @param context
     */
    public static void showRenameMapDialog(final Context context) {
        // Shows a rename box prefilled from SettingsStore.getPackerChannel. Save refuses an empty
        // name with a toast and otherwise dismisses. Cancel dismisses. If creating or showing the
        // dialog fails, the first catch returns before any layout work. That is also why w and h
        // are known to be set when the height is computed below.
        int h;
        int w;
        final Dialog dialog;
        try {
            dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            w = wm.getDefaultDisplay().getWidth();
            h = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The height is 30 percent of the display height, truncated by the cast, so 1920 gives
        // 576.
        int dialog_height = (int)(h*0.3);
        try {
            dialog.getWindow().setLayout(w-40, dialog_height);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.rename_map_dialog, null);
            dialog.setContentView(view);

            final EditText renameEd = (EditText) view.findViewById(R.id.rename_ed);
            renameEd.setText(SettingsStore.getPackerChannel(context));

            Button save = (Button) view.findViewById(R.id.save_btn);
            Button cacel = (Button) view.findViewById(R.id.cancle_btn);


            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        String name = renameEd.getText().toString();
                        if(name.isEmpty()){
                            ToastUtil.show(context.getApplicationContext(), R.string.map_save_name_null);
                            return;
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cacel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the floating tool's maximum connection count. PlayerCountAdapter marks the stored
     * count. A tap on a different count shows a long warning when it is above 5, stores it and
     * calls back with the int. Tapping the current count only dismisses.
     */
    public static void showMaxConnectionDialog(final Context context, final Callback callback) {
        try {
            final int lastCount = SettingsStore.getFloatMaxConnection(context);
          
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.max_server_connection_dialog, null);
            dialog.setContentView(view);
            
            
            final PlayerCountAdapter adapter = new PlayerCountAdapter(context, lastCount);

            ListView listView = (ListView) view.findViewById(R.id.people_list);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        int count=adapter.getCountAt(position);
                        if(count!=lastCount){
                            if(count>5){
                                ToastUtil.showLong(context.getApplicationContext(), R.string.toast_connection_count);
                            }
                        	SettingsStore.setFloatMaxConnection(context, count);
                            if(callback !=null){
                                callback.invoke(count);
                            }
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示皮肤模型选择对话框
     */
    public static void showSkinModelDialog(final Activity activity, String model, final String skinPath, final int skinType, final Callback callback){
        // Chooses the skin model. A model of "1" preselects the girl option, and anything else
        // keeps the layout's default. Confirm does nothing when callback is null. Otherwise it
        // dismisses and calls back "0" for the boy option and "1" for any other state. Preview
        // passes "1" or null as the model to SkinImageLoader without closing the dialog. Changing
        // the radio group updates the description text.
        try {
            final Dialog dialog = new Dialog(activity,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.skin_model_dialog, null);
            dialog.setContentView(view);

            final TextView skinInfo = (TextView) view.findViewById(R.id.skin_info);
            Button confirm = (Button) view.findViewById(R.id.btn_confirm);
            Button preview = (Button) view.findViewById(R.id.btn_preview);
            RadioGroup sexGroup = (RadioGroup) view.findViewById(R.id.sexly);
            final RadioButton boyCheck = (RadioButton) view.findViewById(R.id.boy_check);
            final RadioButton girlCheck = (RadioButton) view.findViewById(R.id.girl_check);
            if(model != null && model.equals("1")){
                girlCheck.setChecked(true);
                skinInfo.setText(R.string.myresource_skin_girl);
            }

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(callback != null){
                            dialog.dismiss();
                            if(boyCheck.isChecked()){
                                callback.invoke("0");
                            } else {
                                callback.invoke("1");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String selectedModel = girlCheck.isChecked() ? "1" : null;
                        SkinImageLoader.getInstance().openPreview(activity, skinPath, selectedModel, R.drawable.cross, skinType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if(boyCheck.getId() == checkedId){
                            skinInfo.setText(R.string.myresource_skin_boy);
                        } else {
                            skinInfo.setText(R.string.myresource_skin_girl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示提示对话框
     */
    public static void showSimpleConfirmDialog(Context context, String content, Callback callback) {
        // Goes through showConfirmDialog with null labels, so the buttons get the default resource
        // texts and the cancel button is shown. The callback receives int 1 for confirm and 0 for
        // cancel.
        showConfirmDialog(context, content, null, null, callback);
    }

    /**
     * 显示重命名对话框
     */
    public static void showNamedRenameDialog(final Context context, String oldName, String title,final Callback callback) {
        // Shows a rename box with the old name and a title, which falls back to the map-name
        // string when blank. Save rejects an empty name, a name shorter than 2 characters such as
        // "a", and a name StringUtil.fullMatch does not accept. It then calls back with the name
        // and the dialog. Save never dismisses the dialog itself, so closing it is up to the
        // callback, which receives it. Cancel only dismisses.
        int h;
        int w;
        try {
            if(StringUtil.isBlank(title)){
                title = context.getResources().getString(R.string.label_map_name);
            }

            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            w = outMetrics.widthPixels;
            h = outMetrics.heightPixels;
            int dialog_height = (int)(h*0.3);
            dialog.getWindow().setLayout(w-40, dialog_height);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.rename_map_dialog, null);
            dialog.setContentView(view);
            TextView titleTv = (TextView) view.findViewById(R.id.title);
            titleTv.setText(title);
            final EditText renameEd = (EditText) view.findViewById(R.id.rename_ed);
            renameEd.setText(oldName);
            renameEd.setSelection(renameEd.getText().toString().length());
            Button save = (Button) view.findViewById(R.id.save_btn);
            Button cacel = (Button) view.findViewById(R.id.cancle_btn);


            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        String name = renameEd.getText().toString();
                        if (name.isEmpty()) {
                            ToastUtil.show(context.getApplicationContext(), R.string.map_save_name_null);
                            return;
                        }
                        if (name.length() < 2) {
                            ToastUtil.show(context.getApplicationContext(), R.string.contribute_char_less_toast);
                            return;
                        }
                        if (!StringUtil.fullMatch(name)) {
                            ToastUtil.show(context.getApplicationContext(), context.getResources().getString(R.string.contribute_filename_contains_other));
                            return;
                        }
                        if (callback != null) {
                            callback.invoke(name, dialog);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cacel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 显示提示对话框
     */
    public static void showConfirmDialog(Context context, String content, String confirmLabel, String cancelLabel,final Callback callback) {
        // The cancel button is kept visible. Blank labels fall back to the confirm and cancel
        // resource strings in showSwitchGameDialog.
        showSwitchGameDialog(context, content, confirmLabel, cancelLabel, false, callback);
    }

    /**
     * 显示提示对话框
     */
    public static void showCheckBoxDialog(Context context, String title, String content, String confirmLabel, String cancelLabel, boolean checked, final Callback callback) {
        // Shows HTML content with an extra checkbox. Blank labels fall back to two fixed literals
        // and a blank title keeps the layout's default. Both buttons call back before dismissing,
        // with "1" or "0" first and the checkbox state second, so the caller also learns the box
        // state on cancel.
        try{

            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            dialog.getWindow().setLayout(screenWidth-40,-2);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.check_box_dialog, null);
            dialog.setContentView(view);
            final TextView content_txt = (TextView) view.findViewById(R.id.tip_txt);
            TextView title_txt = (TextView) view.findViewById(R.id.title);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.tip);
            checkBox.setTextColor(context.getResources().getColor( R.color.much_dark_orange));
            content_txt.setTextColor(context.getResources().getColor(R.color.much_dark_orange));
            content_txt.setText(Html.fromHtml(content));
            content_txt.setLineSpacing(2, 1.2f);
            Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancle = (Button) view.findViewById(R.id.cancle);

            if(!StringUtil.isBlank(title)) {
                title_txt.setText(title);
            }
            if(StringUtil.isBlank(confirmLabel)){
                confirmLabel = "确定";
            }
            if(StringUtil.isBlank(cancelLabel)){
                cancelLabel = "取消";
            }
            confirm.setText(confirmLabel);
            cancle.setText(cancelLabel);

            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback !=null){
                        callback.invoke("0", checkBox.isChecked());
                    }
                    dialog.dismiss();
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback !=null){
                        callback.invoke("1", checkBox.isChecked());
                    }
                    dialog.dismiss();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 显示切换版本提示框
     */
    public static void showSwitchGameDialog(Context context, String content, String confirmLabel, String cancelLabel, boolean hideCancel, final Callback callback) {
        // Generic two-button prompt that does not close on an outside touch. A blank confirm label
        // uses R.string.confirm. A blank cancel label uses R.string.cancel and also switches to
        // the grey button background. With hideCancel false the cancel button is made visible;
        // with true its visibility is left as the layout sets it. Each button dismisses first and
        // then passes int 1 or 0 to a non-null callback.
        try{
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.switch_game_dialog, null);
            dialog.setContentView(view);
            TextView tip_txt = (TextView) view.findViewById(R.id.tip_txt);
            tip_txt.setText(content);

            Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancel = (Button) view.findViewById(R.id.cancel);
            if(StringUtil.isBlank(confirmLabel)){
                confirm.setText(R.string.confirm);
            } else {
                confirm.setText(confirmLabel);
            }
            if(StringUtil.isBlank(cancelLabel)){
                cancel.setText(R.string.cancel);
                cancel.setBackgroundResource(R.drawable.grey_dark_btn_style);
            } else {
                cancel.setText(cancelLabel);
            }
            if(!hideCancel){
                cancel.setVisibility(View.VISIBLE);
            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        dialog.dismiss();
                        callback.invoke(0);
                    } else {
                        dialog.dismiss();
                    }
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        dialog.dismiss();
                        callback.invoke(1);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Returns true without showing anything when checkVersion is set and
     * GameUtils.isVersionWhitelisted reports false. Otherwise it returns false, also after a
     * failure while building. Confirm stores the current game version, starts StarActivity in a
     * new task and kills its own process. The dismiss after killProcess runs only if the process
     * outlives that call.
     */
    public static boolean showRestartGameDialog(final Context context, boolean checkVersion) {
        try {
            if(checkVersion){
                boolean isWhiteListVersion= GameUtils.isVersionWhitelisted(context);
                if(!isWhiteListVersion){
                    return true;
                }
            }
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            dialog.getWindow().setLayout(screenWidth-40,-2);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.switch_game_dialog, null);
            dialog.setContentView(view);         
            Button confirm = (Button) view.findViewById(R.id.confirm);

            confirm.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String currentVersion=McInstallInfoUtil.getMCVersion(context);
                    SettingsStore.setMcCurrentVersion(context,  currentVersion);
                    Intent intent = new Intent(context, StarActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    Process.killProcess(Process.myPid());
                    dialog.dismiss();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reviews a screenshot already saved at a fixed path under the external "mctools" folder, so
     * no capture is requested and the loading text is hidden. Cancel deletes that file. Save moves
     * it into the public Pictures/mctools folder. Share hands its path to SharePlaformActivity
     * with reqType 5. Each of the three clears screenShotDialog, and every dismissal hides the
     * system bars.
     */
    public static void showSavedScreenShotDialog(final Activity activity){
        synchronized (DialogHelper.class) {
            try{
                screenShotDialog = null;
                screenShotDialog = new Dialog(activity,R.style.loading_dialog);
                screenShotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                screenShotDialog.setCanceledOnTouchOutside(false);
                screenShotDialog.show();
                WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                m.getDefaultDisplay().getMetrics(outMetrics);
                int width = (outMetrics.widthPixels) * 2/3 ;
                int height = (outMetrics.heightPixels) * 7/8 ;
                screenShotDialog.getWindow().setLayout(width, height);


                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.screen_short_dialog, null);
                screenShotDialog.setContentView(view);
                Button confirm = (Button) view.findViewById(R.id.confirm);
                Button cancle = (Button) view.findViewById(R.id.cancle);
                Button share = (Button) view.findViewById(R.id.share_qq);
                view.findViewById(R.id.loading_txt).setVisibility(View.GONE);

                final ImageView imageView = (ImageView) view.findViewById(R.id.img);
                //设置截图
                final File shotFile = new File(Environment.getExternalStorageDirectory(),"mctools" + File.separator+"melvator_screen_short.jpg");
                if(shotFile.exists()){
                    Bitmap bm = BitmapFactory.decodeFile(shotFile.getAbsolutePath()) ;
                    imageView.setImageDrawable(new BitmapDrawable(bm));
                }
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shotFile.exists()) {
                            shotFile.delete();
                        }
                        if(screenShotDialog != null){
                            screenShotDialog.dismiss();
                            screenShotDialog = null;
                        }
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shotFile.exists()) {
                            // The name carries the time only to the minute, as
                            // "acme_shots-<year>-<month>-<day>-<hour>-<minute>.jpg", so two saves
                            // in the same minute target the same name. The success toast is shown
                            // whatever renameTo returns.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
                            String timeStamp = sdf.format(new Date());
                            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "mctools");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File targetFile = new File(dir, "acme_shots-" + timeStamp + ".jpg");
                            shotFile.renameTo(targetFile);
                            ToastUtil.showLong(activity.getApplicationContext(), R.string.toast_save_image_success);
                        }
                        if(screenShotDialog != null){
                            screenShotDialog.dismiss();
                            screenShotDialog = null;
                        }
                    }
                });

                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            Intent intent = new Intent(activity,SharePlaformActivity.class);
                            intent.putExtra("shareFile", shotFile.getAbsolutePath());
                            intent.putExtra("reqType", 5);
                            activity.startActivity(intent);
                            if(screenShotDialog != null){
                                screenShotDialog.dismiss();
                                screenShotDialog = null;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                screenShotDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FloatManager.hideSystemBars();
                    }
                });


            }catch(Exception e){
                e.printStackTrace();

            }

        }
    }



    /**
     * Returns at once when SettingsStore.isNoVer010Tip is set, so this prompt can be turned off.
     * It reuses the checkbox layout with the checkbox hidden. The switch button dismisses and
     * opens the game download page, and the close button only dismisses.
     */
    public static void showSwitchImmediatelyDialog(final Context context, String content) {
        try{
        	boolean noVer010Tip=SettingsStore.isNoVer010Tip(context);
        	if(noVer010Tip){
        		return;
        	}
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            dialog.getWindow().setLayout(screenWidth-40,-2);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.check_box_dialog, null);
            dialog.setContentView(view);
            view.findViewById(R.id.tip).setVisibility(View.GONE);
            TextView content_txt = (TextView) view.findViewById(R.id.tip_txt);
            
            content_txt.setText(content);
            Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancle = (Button) view.findViewById(R.id.cancle);
            cancle.setVisibility(View.VISIBLE);
            confirm.setText(context.getResources().getString(R.string.switch_immediately));
            cancle.setText(context.getResources().getString(R.string.online_regist_close_btn));
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    UiUtil.openDownloadGame(context);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * 下载对话框
     */
    public static void showDownloadDialog(Context context, String content, final Callback callback) {
        // Offers a download with two buttons and an underlined text link. Both buttons act only
        // with a non-null callback: they dismiss, then pass 1 for download now or 0 for the other
        // choice. With a null callback they do nothing. The link dismisses without calling back,
        // and an outside touch does not close the dialog.
        try{
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.switch_game_dialog, null);
            dialog.setContentView(view);
            TextView tip_txt = (TextView) view.findViewById(R.id.tip_txt);
            tip_txt.setText(content);
            Button confirm = (Button) view.findViewById(R.id.confirm);
            Button cancel = (Button) view.findViewById(R.id.cancel);
            TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
            tvDesc.setText(Html.fromHtml("<u>我不想安装</u>"));
            cancel.setVisibility(View.VISIBLE);
            confirm.setText(R.string.btn_download_immediately);
            cancel.setText(R.string.btn_download_mark);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        dialog.dismiss();
                        callback.invoke(0);
                    }
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        dialog.dismiss();
                        callback.invoke(1);
                    }
                }
            });

            tvDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Suggests the official game build. The confirm button dismisses and opens the download page.
     * The close button sets GameUtils.checkOfficialVersion to false before dismissing.
     */
    public static void showOfficialUseDialog(final Context context, String tip) {
        try{
        	
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            dialog.getWindow().setLayout(screenWidth-40,-2);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.check_box_dialog, null);
            dialog.setContentView(view);
            view.findViewById(R.id.tip).setVisibility(View.GONE);
            TextView content_txt = (TextView) view.findViewById(R.id.tip_txt);
            
            content_txt.setText(tip);
            Button confirm = (Button) view.findViewById(R.id.confirm);
            confirm.setText(context.getResources().getString(R.string.dialog_check_use_official));
            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    UiUtil.openDownloadGame(context);
                }
            });
            Button cancle = (Button) view.findViewById(R.id.cancle);
            cancle.setVisibility(View.VISIBLE);
            cancle.setText(context.getResources().getString(R.string.online_regist_close_btn));
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	GameUtils.checkOfficialVersion = false;
                    dialog.dismiss();
                }
            });
           
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	
	/**
	 * Uses the default map-name title, since the title passed on is null. Dismissing the dialog is
	 * left to the callback, as in showNamedRenameDialog.
	 */
	public static void showNamingDialog(Context context, String oldName, final Callback callback) {
		showNamedRenameDialog(context, oldName, null, callback);
		
	}

    //游戏类型选择

	public static void showGameTypeDialog(final Activity context, final String permission) {
		// Lets the user switch between the two game editions when both are installed. Only the
		// coexist game type relabels and prechecks the radios. Otherwise the layout's own labels
		// and state are used. On confirm, a choice that differs from the current install type is
		// stored as the default and the app restarts. With no radio checked, gameType stays -1,
		// which also counts as a change and is stored as "0".
		final Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setLayout(DensityUtil.getScreenWidth(context)-40, ViewGroup.LayoutParams.WRAP_CONTENT);
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_switch_game_type, null);
		dialog.setContentView(contentView);
        final RadioButton rbChina=(RadioButton) dialog.findViewById(R.id.rb_china);
        final RadioButton rbInternational=(RadioButton) dialog.findViewById(R.id.rb_international);
        if(GameWorldManager.getGameType()== InstallGameTypeEnums.coexistGame.getCode()){
            if(GameWorldManager.getInstallType()== InstallGameTypeEnums.ChinaGame.getCode()){
                rbChina.setText(permission);
                rbChina.setChecked(true);
                rbInternational.setText("国际版V"+McInstallInfoUtil.getMCVersion(context));
            }else {
                // When the primary package has no readable version name, the China option is
                // hidden. Otherwise its label ends with the last dot-separated part of the package
                // name, so a package "x.y.z" shows "(z)".
                String pkgInfoVersionName=McInstallInfoUtil.getVersionName(context, GameWorldManager.getPrimaryPackage());
                if(pkgInfoVersionName!=null){
                    String[] pkg=GameWorldManager.getPrimaryPackage().split("\\.");
                    rbChina.setText("中国版V"+pkgInfoVersionName+"("+pkg[pkg.length-1]+")");
                }else {
                    rbChina.setVisibility(View.GONE);
                }
                rbInternational.setText(permission);
                rbInternational.setChecked(true);
            }
        }
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioGroup radioGroup=(RadioGroup) dialog.findViewById(R.id.radio_group);
                int gameType=-1;
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.rb_china:
                        gameType=InstallGameTypeEnums.ChinaGame.getCode();
                        break;
                    case R.id.rb_international:
                        gameType=InstallGameTypeEnums.internationalGame.getCode();
                        break;
                    default:
                        break;
                }
                if(gameType!=GameWorldManager.getInstallType()){
                    // "1" is stored only for the China code. Every other value, including -1,
                    // stores "0" before the restart.
                    SettingsStore.setDefaultWyGame(context,gameType== InstallGameTypeEnums.ChinaGame.getCode()?"1":"0");
                    GameUtils.restartToStarActivity();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
	}

    /**
     * Each field holds the one live dialog of its kind so that listeners and later fill-in calls
     * can reach it. They are set to null when the dialog closes through most paths or when
     * building it fails. mapBackupDialog is shared by the backup and backup-edit dialogs,
     * goLocationDialog by the two location dialogs, and screenShotDialog by the live and saved
     * screenshot dialogs.
     */
    static Dialog mapBackupDialog;
    static Dialog goLocationDialog;
    static Dialog screenShotDialog;
    static Dialog screenRecordDialog;
    
    /**
     * Asks the user to install the game, in a translucent dialog that does not close on an outside
     * touch. The close image button only dismisses, while confirm dismisses and opens the game
     * download page.
     */
    public static void showInstallGameDialog(final Context context) {
		try {
			final Dialog dialog = new Dialog(context,
					R.style.Translucent_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.install_game_dialog, null);
			dialog.setContentView(view);

			Button confirm = (Button) view.findViewById(R.id.confirm);

			ImageButton ib_cancle = (ImageButton) view
					.findViewById(R.id.ib_cancle);

			ib_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					UiUtil.openDownloadGame(context);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 显示恢复确认对话框
     */
    public static void showRecoverDialog(Context context, String name, final Callback callback) {
        // Asks to confirm recovering the named item, with the name formatted into the tip and a
        // second tip line shown. Confirm dismisses and invokes the callback with 1 without a null
        // check, so the callback must be non-null or the click handler throws. Cancel only
        // dismisses.
        try{
            final Dialog dialog = new Dialog(context,R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.switch_game_dialog, null);
            dialog.setContentView(view);
            TextView tip_txt = (TextView) view.findViewById(R.id.tip_txt);
            tip_txt.setText(String.format(context.getResources().getString(R.string.mcfloat_recover_tip), name));
            view.findViewById(R.id.tip_txt2).setVisibility(View.VISIBLE);
            Button confirm = (Button) view.findViewById(R.id.confirm);
            confirm.setText(context.getResources().getString(R.string.confirm));
            Button cancel = (Button) view.findViewById(R.id.cancel);
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(context.getResources().getString(R.string.cancel));

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.invoke(1);
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
