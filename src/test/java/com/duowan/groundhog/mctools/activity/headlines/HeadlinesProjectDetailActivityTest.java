package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A headline project (an article group) opened from the feed: its title and its articles from the server. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesProjectDetailActivityTest {

    @Rule
    public AccountServer account = new AccountServer();

    private static List<String> shown(ListView l) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) HeadlinesFragment2Test.texts(l.getAdapter().getView(i, null, l), out);
        return out;
    }

    @Test
    public void theProjectShowsItsTitleAndArticles() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        account.add("articles", "{\"id\":9,\"typeId\":67,\"title\":\"Not in it\"}");
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\",\"articleIds\":[8]}");
        HeadlineNavigator.instance = new HeadlineNavigator();
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        HeadlineNavigator.getInstance().openProject(feed, "Redstone week", 3);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(HeadlinesProjectDetailActivity.class.getName(), intent.getComponent().getClassName());

        HeadlinesProjectDetailActivity activity = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class, intent).setup().get();
        ListView articles = HeadlinesFragment2Test.list(activity.getWindow().getDecorView());
        waitMain(() -> shown(articles).contains("Caves update"));
        List<String> texts = shown(articles);
        assertTrue(texts.toString(), texts.contains("Redstone week") && texts.contains("All about redstone"));
        assertTrue(texts.toString(), texts.contains("Caves update") && !texts.contains("Not in it"));
    }

    private static int lists(View v) {
        if (v instanceof ListView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += lists(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aRecreatedScreenShowsTheProjectOnce() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\",\"articleIds\":[8]}");
        Intent intent = new Intent().putExtra("title", "Redstone week").putExtra("articleGroupId", 3);
        ActivityController<HeadlinesProjectDetailActivity> controller = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class, intent).setup();
        waitMain(() -> shown(HeadlinesFragment2Test.list(controller.get().getWindow().getDecorView())).contains("Caves update"));

        controller.recreate();
        View decor = controller.get().getWindow().getDecorView();
        waitMain(() -> shown(HeadlinesFragment2Test.list(decor)).contains("Caves update"));
        assertEquals(1, lists(decor));
        assertTrue(shown(HeadlinesFragment2Test.list(decor)).toString(), shown(HeadlinesFragment2Test.list(decor)).contains("Caves update"));
    }
}
