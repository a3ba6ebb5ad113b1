/*
 * Seeds the account server with two articles, mounts the headlines fragment in a bare activity and
 * switches its pager to the fourth page, where the comics tab is expected. The wait repeatedly
 * measures and lays out the window at 720 by 1280 and runs the looper, because the comic list
 * fills only after its page is laid out. It ends once the list has rows beyond its header and
 * footer. The first data row's first cell is then checked and clicked.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The headlines' comics tab: the server's comics in a grid of three, one opened on a tap. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesComicFragmentTest {

    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Searches only the headlines fragment's child fragments, where its tabs live, and reuses
     * HeadlinesFragment2Test.list to find the ListView anywhere in the tab's view.
     */
    private static ListView comics(HeadlinesFragment2 headlines) {
        for (Fragment f : headlines.getChildFragmentManager().getFragments()) {
            if (f instanceof HeadlinesComicFragment && f.getView() != null) return HeadlinesFragment2Test.list(f.getView());
        }
        return null;
    }

    @Test
    public void theComicsTabShowsTheServersComicsWhichOpen() throws Exception {
        // The test expects this typeId 116 article in the comics tab, with its ext1 of 12 shown in
        // the count text below.
        account.add("articles", "{\"id\":21,\"typeId\":116,\"title\":\"Creeper Tales\",\"ext1\":12,\"ext3\":2}");
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeadlinesFragment2 headlines = HeadlinesFragment2Test.open(activity);
        ViewPager pager = (ViewPager) headlines.getView().findViewById(R.id.detail_viewpager);
        // Index 3 is the fourth of the four bundled tabs that HeadlinesFragment2Test expects open
        // to load.
        pager.setCurrentItem(3);

        View root = activity.getWindow().getDecorView();
        waitMain(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            ListView l = comics(headlines);
            // The count must exceed the header and footer views, so an adapter that holds only
            // those still counts as not loaded.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount();
        });
        ListView list = comics(headlines);
        // Position getHeaderViewsCount() is the first data row; a row holds several comic cells
        // side by side.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        View cell = row.findViewById(R.id.plate_item1);
        assertEquals("Creeper Tales", ((TextView) cell.findViewById(R.id.name_txt)).getText().toString());
        assertEquals("12话", ((TextView) cell.findViewById(R.id.count_txt)).getText().toString());
        // With a single comic, the row's second cell is expected to be INVISIBLE, which keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.plate_item2).getVisibility());

        cell.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDirectionsActivity.class.getName(), open.getComponent().getClassName());
        // The article id travels as a string extra named objectId.
        assertEquals("21", open.getStringExtra("objectId"));
    }
}
