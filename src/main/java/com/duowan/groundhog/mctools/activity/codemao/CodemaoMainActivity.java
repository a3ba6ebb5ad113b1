/*
 * Hosts a web-based block editor in a bridge WebView and serves its "save", "open" and "start"
 * calls against a script folder on external storage. Each handler parses a two-level JSON request
 * into a typed parameter object and checks it. It then does file work on the engine's executor and
 * replies through the bridge's callback on the UI thread with a JSON code/message/result object.
 * Saving writes a .bcmc and a .js pair, and opening lists .bcmc files in a picker dialog. Starting
 * copies the chosen .js into the launcher's script folder, registers it in the script database,
 * records it in the "js_opened" preference and launches the game. The back key is routed to the
 * page, which decides whether the activity closes.
 */
package com.duowan.groundhog.mctools.activity.codemao;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.util.GameUtils;
import com.selbezo.base.Engine;
import com.selbezo.model.Constant;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodemaoMainActivity extends Activity {
    /**
     * Set in initWebView; every bridge call and the back-key query go through it.
     */
    private BridgeWebView webView;
    /**
     * Folder on external storage that holds saved .bcmc/.js pairs; set by initScriptDir and read
     * by every handler.
     */
    private File scriptDir;
    /**
     * Set only once the page reports it has finished loading; until then onBackPressed closes the
     * activity without asking the page.
     */
    boolean pageLoaded;
    /**
     * Created at the end of onCreate and used by importJsFile on the executor thread to look up
     * and insert script entries.
     */
    private JsItemDao jsItemDao;

    private static interface ImportJsListener {
        void onJsImported(boolean success);
    }

    /**
     * Runs importJsFile on the engine executor so the copy and database work stay off the UI
     * thread, then delivers the result on the UI thread; a null listener just drops the result.
     */
    private void importJs(final File jsFile, final ImportJsListener listener) {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean result = importJsFile(jsFile);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onJsImported(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Merges jsName into the comma-separated "js_opened" preference without duplicating it, then
     * drops every other local .js from that list so the started one is the only local script
     * marked. Entries with no matching local file are kept. Example: stored "a.js,x.js", local
     * files a.js and b.js, starting b.js gives "a.js,x.js,b.js" after the merge and "x.js,b.js"
     * after pruning. The game launch happens inside the file-list callback, so it waits for the
     * folder listing.
     */
    private void markJsOpened(final String jsName) {
        String jsOpened = LauncherUtil.getPrefs(Context.MODE_PRIVATE).getString("js_opened", null);
        // A missing or blank preference would split into an empty entry, so the name alone becomes
        // the list.
        if (jsOpened == null || jsOpened.trim().length() == 0) {
            jsOpened = jsName;
        } else {
            if (!Arrays.asList(jsOpened.split(",")).contains(jsName)) {
                jsOpened = jsOpened + "," + jsName;
            }
        }
        Log.d("CODEMAO", "handleStart merged js opened:" + jsOpened);
        final List<String> jsList = new ArrayList<String>(Arrays.asList(jsOpened.split(",")));
        listLocalFiles(".js", new OnLoadLocalFilesListener() {
            @Override
            public void onLocalFiles(List<String> values) {
                // of the local scripts, only the started one stays in the opened list
                for (String name : values) {
                    if (!name.equals(jsName)) {
                        if (jsList.contains(name)) {
                            jsList.remove(name);
                        }
                    }
                }
                String jsListStr = TextUtils.join(",", jsList);
                // apply() writes asynchronously; the in-memory preference already holds the new
                // value when the game is started on the next line.
                LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit().putString("js_opened", jsListStr).apply();
                Log.d("CODEMAO", "handleStart final js opened:" + jsListStr);
                GameUtils.startGame(CodemaoMainActivity.this, Constant.startMcWithPlug);
                StatisticsUtil.onEvent(getApplicationContext(), "codemao_start_done", "");
            }
        });
    }

    private static interface OnLoadLocalFilesListener {
        void onLocalFiles(List<String> values);
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows links, then
     * requires a prefix match. The trailing separator stops a sibling such as "codemao2" from
     * passing as inside "codemao", and it also rejects scriptDir itself. Example: a name of "../x"
     * resolves to mctools/x.js, which lacks the "mctools/codemao/" prefix, so the result is false.
     * Any IOException counts as outside.
     */
    private boolean isInsideScriptDir(File file) {
        try {
            String base = scriptDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lists scriptDir on the executor, sorted by name, keeping names whose lower-cased form ends
     * with ext, so ext must be given in lower case. The result goes to the listener on the UI
     * thread.
     */
    private void listLocalFiles(final String ext, final OnLoadLocalFilesListener listener) {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<String> names = new ArrayList<String>();
                String[] fileNames = scriptDir.list();
                // File.list returns null when the folder is missing or cannot be read; treating
                // that as empty lets callers see an empty list.
                if (fileNames == null) {
                    fileNames = new String[0];
                }
                Arrays.sort(fileNames);
                for (String name : fileNames) {
                    if (name.toLowerCase().endsWith(ext)) {
                        names.add(name);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLocalFiles(names);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles the page's "save" request. Outer JSON gives JsCallParams whose param field is itself
     * a JSON string, and that is parsed again into SaveJsParams. Invalid input or a name that
     * would leave scriptDir is answered at once with CODE_ERR_INVALID_PARAMS. Otherwise the writes
     * run on the executor and the reply, which carries the final file name, is sent on the UI
     * thread.
     */
    private void handleSave(String s, final CallBackFunction function) {
        Log.d("CODEMAO", "save handler data:" + s);

        final JsCallbackParams callbackParams = new JsCallbackParams();
        callbackParams.code = JsCallbackParams.CODE_OK;
        callbackParams.msg = "Saved OK";

        // fromJson2 is given the generic type through an anonymous TypeToken so the nested type is
        // kept; the cast is unchecked.
        final JsCallParams<SaveJsParams> params = (JsCallParams<SaveJsParams>) JsonFileUtil.fromJson2(s, new TypeToken<JsCallParams<SaveJsParams>>() {
        }.getType());
        if (params != null && params.param != null) {
            Type valueType = new TypeToken<SaveJsParams>() {
            }.getType();
            params.jsp = (SaveJsParams) JsonFileUtil.fromJson2(params.param, valueType);
        }

        if (params == null || params.jsp == null || !params.jsp.isValid()) {
            callbackParams.code = JsCallbackParams.CODE_ERR_INVALID_PARAMS;
            callbackParams.msg = "Invalid Params";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            return;
        }

        // Both target files are checked, since the name comes from the page and could hold path
        // segments. The numbered variants tried later only add digits after this checked name.
        if (!isInsideScriptDir(new File(scriptDir, params.jsp.name + ".bcmc"))
                || !isInsideScriptDir(new File(scriptDir, params.jsp.name + ".js"))) {
            callbackParams.code = JsCallbackParams.CODE_ERR_INVALID_PARAMS;
            callbackParams.msg = "Invalid Params";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            return;
        }

        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // index stays 0 unless numbering is needed, and the reply name below is rebuilt
                // from it.
                int index = 0;
                File bcmcFile = new File(scriptDir, params.jsp.name + ".bcmc");
                File jsFile = new File(scriptDir, params.jsp.name + ".js");
                // with type 0, append a counter until no file of that name exists
                while (params.jsp.type == 0 && (bcmcFile.exists() || jsFile.exists())) {
                    index++;
                    bcmcFile = new File(scriptDir, params.jsp.name + index + ".bcmc");
                    jsFile = new File(scriptDir, params.jsp.name + index + ".js");
                }

                // The non-short-circuit & makes the .js write run even when the .bcmc write fails,
                // and result is true only if both succeed. With a type other than 0, existing
                // files of that name are overwritten.
                final boolean result = JsonFileUtil.writeText(bcmcFile, params.jsp.bcmc) & JsonFileUtil.writeText(jsFile, params.jsp.js);
                String name;
                if (index > 0) {
                    name = params.jsp.name + index;
                } else {
                    name = params.jsp.name;
                }
                Log.d("CODEMAO", "handleSave save files result:" + result + ", name:" + name);

                final String savedName = name;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply always carries the chosen name, even when the write failed and
                        // the code is CODE_ERR_SAVE.
                        if (!result) {
                            callbackParams.code = JsCallbackParams.CODE_ERR_SAVE;
                            callbackParams.msg = "Saved Error";
                        }
                        SaveJsResult saveResult = new SaveJsResult();
                        saveResult.name = savedName;
                        callbackParams.result = saveResult;
                        function.onCallBack(JsonFileUtil.toJson(callbackParams));
                        if (result) {
                            StatisticsUtil.onEvent(getApplicationContext(), "codemao_save_done", "");
                        }
                    }
                });
            }
        });
    }

    /**
     * Replies at once with CODE_ERR_NO_LOCAL_BCMC and a toast when the list is empty. Otherwise it
     * shows a list dialog and replies only when an item is tapped. Closing the dialog with its
     * close button dismisses it without calling function.
     */
    private void showBcmcPicker(final List<String> names, final CallBackFunction function) {
        final JsCallbackParams callbackParams = new JsCallbackParams();
        callbackParams.code = JsCallbackParams.CODE_OK;
        // The default message text is shared with the save reply; only code and result tell
        // callers what happened.
        callbackParams.msg = "Saved OK";
        if (names.size() == 0) {
            callbackParams.code = JsCallbackParams.CODE_ERR_NO_LOCAL_BCMC;
            callbackParams.msg = "No Available BCMC";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            Toast.makeText(this, "本地无MOD脚本", Toast.LENGTH_SHORT).show();
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.codemao_mcbc_dialog, null);
        ListView lv = (ListView) contentView.findViewById(R.id.list);
        // Rows are plain TextViews built once and reused through convertView; getItem and
        // getItemId are not used by this list.
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = new TextView(CodemaoMainActivity.this);
                    tv.setTextColor(getResources().getColor(R.color.my_wallet_brown));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(CodemaoMainActivity.this, 48)));
                }
                String name = names.get(position);
                // Every name came from the ".bcmc" listing, so a dot is always present and cutting
                // at the last one leaves the bare script name.
                tv.setText(name.substring(0, name.lastIndexOf(".")));
                return tv;
            }
        });

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        // The dialog is sized to the screen width minus 40dp and three quarters of the screen
        // height; the transparent background below lets the layout's own background show.
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(CodemaoMainActivity.this) - DensityUtil.dp2px(CodemaoMainActivity.this, 40),
                DensityUtil.getScreenHeight(CodemaoMainActivity.this) * 3 / 4);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenJsResult result = new OpenJsResult();
                String name = names.get(position);
                result.name = name.substring(0, name.lastIndexOf("."));
                // The read happens on the UI thread inside the click; a null result is treated as
                // an unreadable file and reported with CODE_ERR_CANNOT_OPEN_BCMC.
                result.bcmc = JsonFileUtil.readText(new File(scriptDir, name));
                Log.d("CODEMAO", "doOpen onItemClick read bcmc:" + result.bcmc);
                if (result.bcmc == null) {
                    callbackParams.code = JsCallbackParams.CODE_ERR_CANNOT_OPEN_BCMC;
                    callbackParams.msg = "Cannot open selected BCMC";
                    function.onCallBack(JsonFileUtil.toJson(callbackParams));
                } else {
                    callbackParams.result = result;
                    function.onCallBack(JsonFileUtil.toJson(callbackParams));
                    StatisticsUtil.onEvent(getApplicationContext(), "codemao_open_done", "");
                }
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies the script into mctools/scripts under its own file name, then registers it in the
     * script database keyed by the source file's absolute path. If an entry with that full name
     * already exists, it returns true without inserting. New entries get the name without ".js" as
     * both name and title, an oriId of -1, local set to true and a state of -1. Any exception,
     * including a failed copy, is logged and yields false.
     */
    private boolean importJsFile(File jsFile) {
        boolean result = false;
        try{
            String name = jsFile.getName();
            if(name.endsWith(".js")){
                name = name.substring(0, name.length() - ".js".length());
            }
            File destFile = new File(Environment.getExternalStorageDirectory(), "mctools/scripts");
            FileUtil.copy(jsFile, new File(destFile, jsFile.getName()));
            List<JsItem> jsItems = jsItemDao.getAll();
            for (int i = 0; i < jsItems.size(); i++) {
                JsItem item = jsItems.get(i);
                if (item.getFullName().equals(jsFile.getAbsolutePath())) {
                    return true;
                }
            }
            JsItem item = new JsItem();
            item.setFullName(jsFile.getAbsolutePath());
            item.setName(name);
            item.setTitle(name);
            item.setOriId(-1L);
            item.setLocal(true);
            item.setState(-1);
            jsItemDao.insert(item);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * JavaScript and DOM storage are required by the editor page and the bridge; the remaining
     * settings control scaling and zoom.
     */
    private void initWebView() {
        webView = (BridgeWebView) findViewById(R.id.webview);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setDefaultHandler(new DefaultHandler());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Enables the page-driven back behaviour in onBackPressed.
                pageLoaded = true;
                Log.d("CODEMAO", "onPageFinished url:" + url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler aborts any load whose certificate fails instead of
                // continuing with it.
                handler.cancel();
                Log.e("CODEMAO", "onReceivedSslError error:" + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing this site are handed to another app through ACTION_VIEW and are
                // not loaded here; all others go to the bridge client, which also needs its turn
                // to process bridge messages.
                if (url.contains("https://www.codemao.cn")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Loads the editor page and binds the three bridge names the page calls to their handlers.
     * Each handler receives the raw JSON string and a callback that must be invoked to answer the
     * page.
     */
    private void registerJsHandlers() {
        webView.loadUrl("https://mcpe-editor.example");
        webView.registerHandler("save", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                handleSave(data, function);
            }
        });
        webView.registerHandler("open", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                handleOpen(data, function);
            }
        });
        webView.registerHandler("start", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                handleStart(data, function);
            }
        });
    }

    /**
     * Ignores the request data; it lists local .bcmc files and lets the picker answer the page.
     */
    private void handleOpen(String s, final CallBackFunction function) {
        Log.d("CODEMAO", "open handler data:" + s);
        listLocalFiles(".bcmc", new OnLoadLocalFilesListener() {
            @Override
            public void onLocalFiles(List<String> values) {
                showBcmcPicker(values, function);
            }
        });
    }

    /**
     * Handles the page's "start" request. Parameters are parsed in two stages as in handleSave,
     * then the name plus ".js" must stay inside scriptDir and already exist, or the page gets
     * CODE_ERR_INVALID_PARAMS or CODE_ERR_START_JS_NOT_EXISTS. While importJs runs, a spinner that
     * cannot be cancelled blocks the screen.
     */
    private void handleStart(String s, final CallBackFunction function) {
        Log.d("CODEMAO", "start handler data:" + s);

        final JsCallbackParams callbackParams = new JsCallbackParams();
        callbackParams.code = JsCallbackParams.CODE_OK;
        callbackParams.msg = "Started OK";

        final JsCallParams<StartJsParams> params = (JsCallParams<StartJsParams>) JsonFileUtil.fromJson2(s, new TypeToken<JsCallParams<StartJsParams>>() {
        }.getType());
        if (params != null && params.param != null) {
            Type valueType = new TypeToken<StartJsParams>() {
            }.getType();
            params.jsp = (StartJsParams) JsonFileUtil.fromJson2(params.param, valueType);
        }

        if (params == null || params.jsp == null || !params.jsp.isValid()) {
            callbackParams.code = JsCallbackParams.CODE_ERR_INVALID_PARAMS;
            callbackParams.msg = "Invalid Params";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            return;
        }

        final String jsName = params.jsp.name + ".js";
        File file = new File(scriptDir, jsName);
        if (!isInsideScriptDir(file)) {
            callbackParams.code = JsCallbackParams.CODE_ERR_INVALID_PARAMS;
            callbackParams.msg = "Invalid Params";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            return;
        }
        if (!file.exists()) {
            callbackParams.code = JsCallbackParams.CODE_ERR_START_JS_NOT_EXISTS;
            callbackParams.msg = "The JS File Not Exists";
            function.onCallBack(JsonFileUtil.toJson(callbackParams));
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(CodemaoMainActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();

        importJs(file, new ImportJsListener() {
            @Override
            public void onJsImported(boolean success) {
                dialog.dismiss();
                if(success){
                    // The success reply is sent before markJsOpened, which then updates the
                    // preference and launches the game.
                    function.onCallBack(JsonFileUtil.toJson(callbackParams));
                    markJsOpened(jsName);
                }else{
                    callbackParams.code = JsCallbackParams.CODE_ERR_CANNOT_LOAD_JS;
                    callbackParams.msg = "Can Not Load This JS";
                    function.onCallBack(JsonFileUtil.toJson(callbackParams));
                    Toast.makeText(CodemaoMainActivity.this, "抱歉，不能加載该MOD", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses mctools/codemao under external storage; the mkdirs result is not checked, and a folder
     * that still is missing later shows up as an empty listing or a failed write.
     */
    public void initScriptDir() {
        scriptDir = new File(Environment.getExternalStorageDirectory(),
                "mctools/codemao");
        if (!scriptDir.exists()) {
            scriptDir.mkdirs();
        }
    }

    @Override
    public void onBackPressed() {
        if (!pageLoaded) {
            finish();
            return;
        }
        // Asks the page whether to leave. The activity finishes only if the reply's nested param
        // parses and has exit set to true; any other reply, or none, keeps it open.
        webView.callHandler("back", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.d("CODEMAO", "onBackPressed callback string:" + data);
                JsCallParams<BackJsParams> params = (JsCallParams<BackJsParams>) JsonFileUtil.fromJson2(data, new TypeToken<JsCallParams<BackJsParams>>() {
                }.getType());
                if (params != null && params.param != null) {
                    Type valueType = new TypeToken<BackJsParams>() {
                    }.getType();
                    params.jsp = (BackJsParams) JsonFileUtil.fromJson2(params.param, valueType);
                }
                if (params != null && params.jsp != null && params.jsp.exit) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.codemao_main_activity);
        initWebView();
        registerJsHandlers();
        // The handlers use scriptDir and jsItemDao, so both must be set before the page makes its
        // first bridge call.
        initScriptDir();
        jsItemDao = new JsItemDao(this);
    }

    /**
     * Request envelope: param holds the nested JSON text from the page, and jsp is filled only
     * after that text is parsed a second time.
     */
    public static class JsCallParams<T extends JsParams> {
        public T jsp;
        public String param;
    }

    public interface JsParams {
        boolean isValid();
    }

    /**
     * Reply envelope sent back to the page as JSON: code is CODE_OK (200) on success or one of the
     * negative error codes, and result is set only by the save and open replies.
     */
    public static class JsCallbackParams<T extends JsResult> {
        public static final int CODE_OK = 200;
        public static final int CODE_ERR_INVALID_PARAMS = -1;
        public static final int CODE_ERR_SAVE = -2;
        public static final int CODE_ERR_NO_LOCAL_BCMC = -3;
        public static final int CODE_ERR_CANNOT_OPEN_BCMC = -4;
        public static final int CODE_ERR_START_JS_NOT_EXISTS = -5;
        public static final int CODE_ERR_CANNOT_LOAD_JS = -6;
        public int code;
        public String msg;
        public T result;
    }

    public interface JsResult {

    }

    public static class BackJsParams implements JsParams {
        public boolean exit;

        @Override
        public boolean isValid() {
            return true;
        }
    }

    public static class SaveJsParams implements JsParams {
        public String name;
        public String js;
        public String bcmc;
        /**
         * 0 asks handleSave to add a number to the name until no .bcmc or .js with that name
         * exists; any other value overwrites.
         */
        public int type;

        @Override
        public boolean isValid() {
            // All three strings are required; empty strings pass this check.
            return js != null && bcmc != null && name != null;
        }
    }

    public static class SaveJsResult implements JsResult {
        public String name;
    }

    public static class OpenJsResult implements JsResult {
        public String name;
        public String bcmc;
    }

    public static class StartJsParams implements JsParams {
        /**
         * Script name without the ".js" extension, which handleStart appends.
         */
        public String name;

        @Override
        public boolean isValid() {
            return name != null;
        }
    }

    public static class StartJsResult implements JsResult {
    }
}
