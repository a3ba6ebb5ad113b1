package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The headlines tab: its tabs from the bundled list, the first tab's articles and the projects tab's projects from the server, one opened. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesFragment2Test {

    @Rule
    public AccountServer account = new AccountServer();

    public static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void theTabsShowAndTheFirstListsTheServersArticlesWhichOpen() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\",\"introduction\":\"New caves\"}");
        account.add("articles", "{\"id\":9,\"typeId\":115,\"title\":\"A guide\"}");
        MyApplication.tabList.clear();
        // the navigator lives as long as the process: one made in an earlier test holds that test's database
        HeadlineNavigator.instance = new HeadlineNavigator();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeadlinesFragment2 fragment = new HeadlinesFragment2();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        waitMain(() -> fragment.tabs.size() > 0);
        List<String> bar = new ArrayList<String>();
        texts(fragment.getView().findViewById(R.id.top_bar), bar);
        bar.remove("");
        assertEquals("[头条, 攻略, 专题, 漫画]", bar.toString());

        View root = activity.getWindow().getDecorView();
        waitMain(() -> {
            // the pager picks its shown page when laid out
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            // the lists start loading a moment after they are shown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof HeadlinesListFragment && f.getView() != null) {
                    ListView l = list(f.getView());
                    ListAdapter a = l.getAdapter();
                    // past the list's ad header and load-more footer
                    if (a != null && a.getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount()) return true;
                }
            }
            return false;
        });
        HeadlinesListFragment first = (HeadlinesListFragment) fragment.getChildFragmentManager().getFragments().get(0);
        ListView list = list(first.getView());
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.title) != null) row = v;
        }
        assertEquals("Caves update", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.sprend_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDirectionsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8L, open.getLongExtra("readw_cid", 0));
        assertTrue(open.getBooleanExtra("news", false));
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theProjectsTabListsTheServersProjectsWhichOpen() throws Exception {
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\"}");
        MyApplication.tabList.clear();
        HeadlineNavigator.instance = new HeadlineNavigator();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeadlinesFragment2 fragment = new HeadlinesFragment2();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitMain(() -> fragment.tabs.size() > 0);

        withText(fragment.getView().findViewById(R.id.top_bar), "专题").performClick();
        View[] row = new View[1];
        waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof HeadlineListFragment && f.getView() != null) {
                    ListView l = list(f.getView());
                    for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) {
                        row[0] = l.getAdapter().getView(i, null, l);
                    }
                }
            }
            return row[0] != null;
        });
        assertEquals("Redstone week", ((TextView) row[0].findViewById(R.id.title)).getText().toString());
        assertEquals("All about redstone", ((TextView) row[0].findViewById(R.id.desc)).getText().toString());

        row[0].findViewById(R.id.action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeadlinesProjectDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("articleGroupId", 0));
        assertEquals("Redstone week", open.getStringExtra("title"));
    }
}
