// Stand-in for jsbridge's BridgeWebView (com.github.lzyzsd:jsbridge is not served by Maven
// Central): a web view whose page and native code call each other by name with a text payload and
// get an answer back. The page side is the object window.WebViewJavascriptBridge (callHandler,
// registerHandler), put in each loaded page; it reaches native code through the Java object
// "_jsbridge" (send, reply).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},hs={},n=0;window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='js_'+(++n);cbs[id]=cb;}"
            + "_jsbridge.send(name,typeof data==='string'?data:JSON.stringify(data),id);},"
            + "registerHandler:function(name,h){hs[name]=h;},"
            + "_reply:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);},"
            + "_call:function(name,data,id){var h=hs[name];var done=function(r){_jsbridge.reply(id,"
            + "typeof r==='string'?r:JSON.stringify(r));};if(h)h(data,done);else done('');}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    private int nextId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_jsbridge");
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /** The handler of calls to names nobody registered. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(name, handler);
        }
    }

    /** Calls the page's handler of this name; its answer comes to the callback. */
    public void callHandler(String name, String data, CallBackFunction callback) {
        String id = "";
        if (callback != null) {
            id = "java_" + (++nextId);
            callbacks.put(id, callback);
        }
        evaluateJavascript("WebViewJavascriptBridge._call(" + JSONObject.quote(name) + ","
                + JSONObject.quote(data == null ? "" : data) + "," + JSONObject.quote(id) + ");", null);
    }

    /** Puts the page side of the bridge in the loaded page. */
    void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
    }

    /** From the page: a call of a native handler; its answer goes back to the page's callback. */
    @JavascriptInterface
    public void send(final String name, final String data, final String callbackId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = handlers.get(name);
                if (handler == null) {
                    handler = defaultHandler;
                }
                if (handler == null) {
                    return;
                }
                handler.handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String answer) {
                        if (callbackId != null && callbackId.length() > 0) {
                            evaluateJavascript("WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId) + ","
                                    + JSONObject.quote(answer == null ? "" : answer) + ");", null);
                        }
                    }
                });
            }
        });
    }

    /** From the page: the answer to a native call. */
    @JavascriptInterface
    public void reply(final String callbackId, final String data) {
        main.post(new Runnable() {
            @Override
            public void run() {
                CallBackFunction callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.onCallBack(data);
                }
            }
        });
    }
}
