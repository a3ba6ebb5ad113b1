package com.selbezo.compat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app-wide UI hooks. install registers them once per process (later calls do nothing); watch
 * ties an inline player's WebView to its activity, so the player pauses, resumes and is destroyed
 * with that activity.
 */
public final class ReadwUi {

    private static boolean installed;
    private static final Map<Activity, List<WebView>> watched = new WeakHashMap<Activity, List<WebView>>();

    private ReadwUi() {}

    public static synchronized void install(Application app) {
        if (installed || app == null) {
            return;
        }
        installed = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                for (WebView web : views(activity, false)) {
                    web.onResume();
                }
            }
            @Override public void onActivityPaused(Activity activity) {
                for (WebView web : views(activity, false)) {
                    web.onPause();
                }
            }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {
                for (WebView web : views(activity, true)) {
                    web.destroy();
                }
            }
        });
    }

    /**
     * Opens a contribution for editing: its publish form filled from the server
     * (ActivityDetailsActivity of mycontribute, named by class name so this hook builds apart
     * from the contribution screens).
     */
    public static void openEditContent(Activity activity, long contributeId, int baseTypeId) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.duowan.groundhog.mctools.activity.mycontribute.ActivityDetailsActivity");
        intent.putExtra("resourceId", String.valueOf(contributeId));
        intent.putExtra("baseTypeId", baseTypeId);
        activity.startActivity(intent);
    }

    public static synchronized void watch(Activity activity, WebView web) {
        if (activity == null || web == null) {
            return;
        }
        List<WebView> list = watched.get(activity);
        if (list == null) {
            list = new ArrayList<WebView>();
            watched.put(activity, list);
        }
        if (!list.contains(web)) {
            list.add(web);
        }
    }

    private static synchronized List<WebView> views(Activity activity, boolean remove) {
        List<WebView> list = remove ? watched.remove(activity) : watched.get(activity);
        return list == null ? new ArrayList<WebView>() : new ArrayList<WebView>(list);
    }
}
