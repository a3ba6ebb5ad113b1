/*
 * Builds a HelpConfigItem by hand, passes it to a HelpDetailFragment under the helpConfig argument
 * key and adds the fragment to a bare FragmentActivity, with no server involved. The test checks
 * the group title and the two question rows, then clicks each question. The one with a link must
 * start the in-app web page with that url; the one with a null link must start nothing.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.HelpConfigItem;
import com.selbezo.model.entity.HelpConfigSubItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** One group of the help centre: its title and questions; a question opens its page in the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpDetailFragmentTest {

    /**
     * Builds one question; a null url makes a question with no link.
     */
    private static HelpConfigSubItem question(String title, String url) {
        HelpConfigSubItem item = new HelpConfigSubItem();
        item.title = title;
        item.linkUrl = url;
        return item;
    }

    @Test
    public void theGroupShowsItsQuestionsAndAQuestionOpensItsPage() {
        HelpConfigItem group = new HelpConfigItem();
        group.title = "账号问题";
        group.subItems = new ArrayList<HelpConfigSubItem>();
        group.subItems.add(question("忘记密码", "http://127.0.0.1/help/1.html"));
        group.subItems.add(question("没有链接", null));
        HelpDetailFragment fragment = new HelpDetailFragment();
        Bundle args = new Bundle();
        // The fragment shows the group passed in this Serializable argument, so the argument must
        // be set before the fragment is added.
        args.putSerializable("helpConfig", group);
        fragment.setArguments(args);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view at once, so getView below is not
        // null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals("账号问题", ((TextView) fragment.getView().findViewById(R.id.type_name)).getText().toString());
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates child views only on layout, so without measuring and laying it
        // out getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("忘记密码", first.getText().toString());

        first.performClick();
        // getNextStartedActivity removes the intent it returns, so the later check sees only what
        // the second click started.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.web.WebNormalActivity", page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/help/1.html", page.getStringExtra("url"));

        // a question without a link goes nowhere
        ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
