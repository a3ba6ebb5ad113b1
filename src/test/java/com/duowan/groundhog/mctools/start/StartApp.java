package com.duowan.groundhog.mctools.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnevik.sdk.kpay.KPaySDK;
import com.dallevex.statistics.report.StatisticsConfig;
import com.duowan.groundhog.mctools.ReadwUpdater;
import com.duowan.groundhog.mctools.activity.login.LoginManager;
import com.melvator.boxgamenative.util.Constants;
import com.selbezo.app.util.UiUtil;
import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.pesdk.archive.io.NBTTag;
import com.selbezo.util.FileUtil;
import com.yy.yycloud.bs2.BS2Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as Android does, in Robolectric: the Application the manifest names, then the
 * manifest's launcher activity; runs the main looper for a few seconds so the screens move on as
 * their code says (an activity one screen starts is started in turn); prints the texts the screen
 * on top shows and writes its picture to target/start/screen.png. Not a test: README's start
 * command runs it (mvn -q test -Dtest=StartApp). The app's server is taken on this machine
 * (-Dserver=http://127.0.0.1:8080 by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final long RUN_MS = Long.getLong("start.ms", 6000L);

    @Test
    public void start() throws Exception {
        // The app's server: on this machine (-Dserver=http://host:port).
        com.selbezo.netapi.http.HttpEngine.serverHost = System.getProperty("server", "http://127.0.0.1:8080");
        // the update check, the game box's page, the statistics reports, the cloud storage and the payment service: the same server
        String server = com.selbezo.netapi.http.HttpEngine.serverHost;
        ReadwUpdater.UPDATE_API_BASE = ReadwUpdater.UPDATE_API_BASE.replace("http://127.0.0.1", server);
        Constants.GAME_HALL_HOST = server.replaceFirst("^https?://", "");
        StatisticsConfig.DEFAULT_ENDPOINT = StatisticsConfig.DEFAULT_ENDPOINT.replace("http://127.0.0.1", server);
        BS2Client.serviceHost = java.net.URI.create(server).getHost();
        BS2Client.servicePort = java.net.URI.create(server).getPort();
        // a service of the app's own that the manifest declares, bound: created, and its onBind's binder handed to the connection, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        // the device's storage card, mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device's media player (its decoders are the device's, not rebuilt here): it opens each clip it is handed, a minute long
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        KPaySDK.getGlobalConfig().setServerUrl(server + "/kpay");
        if (System.getProperty("start.pictures") != null) {
            // the device's pictures, which the user lets the app read
            Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // -Dstart.worlds=Farm,Lake: the game's worlds on the device, one of each name
        for (String name : System.getProperty("start.worlds", "").split(",")) {
            if (!name.isEmpty()) world(name, name);
        }
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("no launcher activity in the manifest");
            return;
        }
        Activity top = open(launch);
        if (top == null) {
            return;
        }
        screens.push(top);
        top = run();
        // -Dstart.user=name:password: signed in as the sign-in SDK hands on a good password (its
        // check is native code, not rebuilt here): the app's own sign-in at its server, which refuses a wrong one
        String[] user = System.getProperty("start.user", "").split(":", 2);
        if (user.length == 2) {
            UiUtil.startLoginActivity(top, null, "我");
            top = run();
            System.out.println("sign in " + user[0]);
            LoginManager.getInstance().login(top, 15, new Object[]{"userName", user[0], "password", user[1]}, null);
            top = run();
        }
        // -Dstart.click=id1,id2: taps the views of these ids (R.id names) in turn, as a user would;
        // id=text types the text into that view instead
        for (String step : System.getProperty("start.click", "").split(",")) {
            String id = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
            int res = id.isEmpty() ? 0 : top.getResources().getIdentifier(id, "id", top.getPackageName());
            // a dialog shown over the screen is looked in first
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            // and a popup over both (a spinner's list) before them
            View popup = popup();
            window = popup != null ? popup : window;
            // a name that is no R.id: the first shown text of that title (the tabs built in code, a list's row)
            View view = res != 0 ? window.findViewById(res) : id.isEmpty() ? null : withText(window, id);
            view = view == null && res != 0 ? top.findViewById(res) : view;
            view = view == null && res == 0 && !id.isEmpty() ? withText(top.getWindow().getDecorView(), id) : view;
            if (view == null && res == 0 && !id.isEmpty() && tapWebLink(window, id)) {
                System.out.println("tap link " + id);
                top = run();
                continue;
            }
            System.out.println(id.isEmpty() ? "" : view == null ? "no view " + id : (id.equals(step) ? "tap " : "type ") + step);
            if (view != null && !id.equals(step)) {
                ((TextView) view).setText(step.substring(id.length() + 1));
            } else if (view != null) {
                tap(view);
                tapped = view;
                top = run();
            }
        }
        System.out.println("on screen: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        View decor = top.getWindow().getDecorView();
        printTexts(decor);
        // a dialog the screen shows over itself: its texts, and its picture over the screen's
        Dialog over = ShadowDialog.getLatestDialog();
        boolean ours = over != null && over.getContext() instanceof ContextWrapper && ((ContextWrapper) over.getContext()).getBaseContext() == top;
        View overDecor = ours && over.isShowing() ? over.getWindow().getDecorView() : null;
        if (overDecor != null) {
            printTexts(overDecor);
        }
        View popup = popup();
        if (popup != null) {
            printTexts(popup);
        }
        screenshot(decor, overDecor, popup, new File("target/start/screen.png"));
    }

    /** The view tapped last: a popup it opens (a spinner's list) is drawn under it. */
    private View tapped;

    /**
     * The root of the popup window shown (a spinner's list), laid out at the width it asks for:
     * Robolectric puts a popup in no window, so nothing else measures it; null when none is shown.
     */
    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return null;
        }
        View root = popup.getContentView().getRootView();
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        root.measure(popup.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    /** The app's screens, the one on top first: a screen that finishes gives the top back to the one below. */
    private final Deque<Activity> screens = new ArrayDeque<Activity>();

    /** How each screen was started: its intent and the request code its caller waits on (-1: none). */
    private final Map<Activity, ShadowActivity.IntentForResult> started = new HashMap<Activity, ShadowActivity.IntentForResult>();

    /** Runs the main looper for RUN_MS, opening each activity the screen on top starts; the new top. */
    private Activity run() {
        for (long t = 0; t < RUN_MS; t += 100) {
            try {
                Thread.sleep(100); // the network answers on their own threads, in real time
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult next = shadowOf(screens.peek()).getNextStartedActivityForResult();
            Activity opened = next == null ? null : open(next.intent);
            if (opened != null) {
                started.put(opened, next);
                screens.push(opened);
            }
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                Activity done = screens.pop();
                System.out.println("back to " + done.getClass().getName() + "'s caller");
                ShadowActivity.IntentForResult asked = started.get(done);
                if (asked != null && asked.requestCode >= 0) {
                    // the caller gets the screen's result, as Android hands it on
                    shadowOf(screens.peek()).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }
        return screens.peek();
    }

    /** The device's pictures (-Dstart.pictures=DIR): the image files of DIR, as the media store lists them. */
    public static class Pictures extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            File[] files = new File(System.getProperty("start.pictures", "")).listFiles();
            for (int f = 0; files != null && f < files.length; f++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // the path, else the folder's name (the bucket)
                    row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? files[f].getAbsolutePath() : files[f].getParentFile().getName();
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A world of the game on the device, as the game saves it: its folder with level.dat (the player's bag holding a stack) and levelname.txt. */
    public static void world(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/" + folder);
        dir.mkdirs();
        NBTTag tag = NBTTag.compound("");
        tag.put(NBTTag.compound("Player"));
        Level level = new Level(tag);
        level.setLevelName(name);
        level.getPlayer().getInventory().add(new InventorySlot((byte) 9, new ItemStack((short) 4, (short) 0, 12)));
        LevelDataConverter.write(level, new File(dir, "level.dat"));
        FileUtil.writeFile(new File(dir, "levelname.txt"), name, false);
    }

    /** A tap as a user's: on the view or the nearest one around it that takes taps, or on its row of a list. */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /**
     * A link of that text in the web page shown (<a onclick="bridge.method('a','b')">text</a>):
     * the page's script calls that method of the page's bridge with those texts, as the tap would.
     */
    private static boolean tapWebLink(View window, String text) throws Exception {
        WebView web = webView(window);
        ShadowWebView.LoadDataWithBaseURL page = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
        Matcher link = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\(([^\"]*)\\)\">" + Pattern.quote(text) + "<").matcher(page == null ? "" : page.data);
        if (!link.find()) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        for (Matcher arg = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(link.group(3)); arg.find(); ) {
            args.add(arg.group(1).replaceAll("\\\\(.)", "$1").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        Object bridge = shadowOf(web).getJavascriptInterface(link.group(1));
        for (Method method : bridge == null ? new Method[0] : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(link.group(2)) && method.getParameterCount() == args.size()) {
                method.setAccessible(true);
                method.invoke(bridge, args.toArray());
                return true;
            }
        }
        return false;
    }

    private static WebView webView(View view) {
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView && view.getVisibility() == View.VISIBLE ? (WebView) view : null;
    }

    private static Activity open(Intent intent) {
        if (intent.getComponent() == null) {
            // not a screen of the app (the system's settings, a web page, another app): left to Android
            System.out.println("leaves the app: " + intent);
            return null;
        }
        String name = intent.getComponent().getClassName();
        System.out.println("starting " + name);
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not in the build yet (README: what is out of the build)");
            return null;
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void screenshot(View decor, View over, View popup, File png) throws Exception {
        DisplayMetrics dm = decor.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (over != null) {
            // the dialog in the middle, the screen dimmed behind it
            over.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            over.layout(0, 0, over.getMeasuredWidth(), over.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((dm.widthPixels - over.getMeasuredWidth()) / 2f, (dm.heightPixels - over.getMeasuredHeight()) / 2f);
            over.draw(canvas);
        }
        if (popup != null) {
            // under the view that opened it
            int[] at = new int[2];
            if (tapped != null) {
                tapped.getLocationInWindow(at);
                at[1] += tapped.getHeight();
            }
            canvas.setMatrix(null);
            canvas.translate(at[0], at[1]);
            popup.draw(canvas);
        }
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screenshot: " + png.getPath());
    }
}
