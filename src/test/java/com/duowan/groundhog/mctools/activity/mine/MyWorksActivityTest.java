/*
 * Checks that MyWorksActivity lists only the signed-in user's works, under a day heading. It also
 * checks that its ScrollTabpage bar lays out five tabs side by side, each as wide as its text, and
 * that clicking a tab selects its page. The tab test runs in native graphics mode, so the
 * positions and text widths it compares are measured ones.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.widget.ScrollTabpage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The mine tab's works: the user's own works of a kind (its tab), by the day they were published. */
@RunWith(RobolectricTestRunner.class)
public class MyWorksActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theOwnMapsShowUnderTheirDay() throws Exception {
        account.add("resources", "{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\",\"userId\":42,\"perw\":1}");
        // A map by user 9 has to stay out of the list.
        account.add("resources", "{\"id\":2002,\"baseTypeId\":1,\"title\":\"Not mine\",\"userId\":9,\"perw\":1}");
        MyWorksActivity a = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        // The list is looked up inside the wait, and more than one data row means both the day
        // heading and a work have arrived.
        waitMain(() -> (list[0] = a.findViewById(R.id.list)) != null
                && list[0].getAdapter().getCount() - list[0].getFooterViewsCount() - list[0].getHeaderViewsCount() > 1);
        ListAdapter ad = list[0].getAdapter();
        int first = list[0].getHeaderViewsCount();
        // Exactly two data rows: the day heading at first, then Sky Island at first + 1; the other
        // user's map adds none.
        assertEquals(2, ad.getCount() - list[0].getFooterViewsCount() - first);
        assertEquals("Sky Island", ((TextView) ad.getView(first + 1, null, list[0]).findViewById(R.id.title)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theKindTabsLieSideBySideAndPickTheirKind() throws Exception {
        ActivityController<MyWorksActivity> screen = Robolectric.buildActivity(MyWorksActivity.class).setup();
        ScrollTabpage bar = screen.get().findViewById(R.id.tab_bar);
        // Waits until the bar has finished layout and the fifth tab, id 4, exists; the tabs carry
        // ids 0 to 4.
        waitMain(() -> !bar.isLayoutRequested() && bar.findViewById(4) != null);
        int right = 0;
        for (int i = 0; i < 5; i++) {
            TextView tab = bar.findViewById(i);
            // Each tab's left edge is at or past the previous tab's right edge, starting from 0,
            // so no two tabs overlap.
            assertTrue(tab.getText() + " beside the one before", tab.getLeft() >= right);
            // A tab narrower than its measured text would clip its label.
            assertTrue(tab.getText() + " as wide as its text", tab.getWidth() >= tab.getPaint().measureText(tab.getText().toString()));
            right = tab.getRight();
        }
        bar.findViewById(1).performClick();
        assertEquals(1, ((ViewPager) screen.get().findViewById(R.id.viewpager)).getCurrentItem());
        // The controller takes the activity through pause, stop and destroy before the test ends.
        screen.pause().stop().destroy();
    }
}
