/*
 * Drives a comic from the article page into the reader against a seeded test server. The test
 * finds the chapter 2 link in the HTML the page loaded and calls its bridge method by reflection.
 * The started intent then opens CaricatureReadActivity, whose pager position, chapter title and
 * page counter are checked. Moving the pager afterwards must change the progress the bridge
 * reports. A second test opens the reader directly from a result extra.
 */
package com.duowan.groundhog.mctools.activity.caricature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.server.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A comic read: the article page asks for a chapter, the reader shows its pages and keeps the place read. */
@RunWith(RobolectricTestRunner.class)
public class CaricatureReadActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        // Each image points at the test server's file route, so the reader loads its pages from
        // that server.
        String img = "{\"imageUrl\":\"" + server.base() + "/files/p.png\"}";
        // Comic 9 has two chapters of 2 and 1 pages, so the reader's pager holds 3 items: 0 and 1
        // for chapter 1, and 2 for chapter 2.
        return "{\"articles\":[{\"id\":9,\"title\":\"Dragon\",\"baseType\":2,\"all\":["
                + "{\"tuji\":{\"serialNum\":1,\"total\":2,\"title\":\"Egg\"},\"images\":[" + img + "," + img + "]},"
                + "{\"tuji\":{\"serialNum\":2,\"total\":1,\"title\":\"Hatch\"},\"images\":[" + img + "]}]}]}";
    }

    /**
     * Invokes the first declared method with the given name, ignoring parameter types, because the
     * bridge object is only reached as an Object. If no method has that name, an AssertionError
     * naming it fails the test.
     */
    private static Object call(Object page, String name, String... args) throws Exception {
        for (Method m : page.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // The cast to Object[] spreads the strings as separate arguments instead of
                // passing the array as one.
                return m.invoke(page, (Object[]) args);
            }
        }
        throw new AssertionError(name);
    }

    private static android.support.v4.view.ViewPager pager(CaricatureReadActivity reader) {
        return (android.support.v4.view.ViewPager) reader.findViewById(R.id.view_pager);
    }

    private static String text(CaricatureReadActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    @Test
    public void theChapterAskedForIsShownAndThePageReadIsKept() throws Exception {
        // opened as the comics tab opens a comic (ComicAdapter)
        Intent article = new Intent(RuntimeEnvironment.getApplication(), WebDirectionsActivity.class)
                .putExtra("url", WebDirectionsActivity.buildArticleUrl(9)).putExtra("objectId", "9").putExtra("title", "Dragon");
        final WebDirectionsActivity web = Robolectric.buildActivity(WebDirectionsActivity.class, article).setup().get();
        final WebView view = (WebView) web.findViewById(R.id.web);
        Object page = shadowOf(view).getJavascriptInterface("mctools");
        // the page offers each chapter; the link of chapter 2 asks the bridge for it
        com.selbezo.netapi.http.ServerRule.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        // Captures the bridge method name and its three quoted arguments from the onclick of the
        // link labelled 第2话 Hatch; the middle argument may be empty.
        Matcher link = Pattern.compile("onclick=\"mctools\\.(\\w+)\\('(\\d+)','([^']*)','(\\d+)'\\)\">第2话 Hatch<")
                .matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        call(page, link.group(1), link.group(2), link.group(3), link.group(4));
        final Intent[] open = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait; the check
        // polls because the start may come after the bridge call returns.
        com.selbezo.netapi.http.ServerRule.waitFor(() -> (open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CaricatureReadActivity.class.getName(), open[0].getComponent().getClassName());

        final CaricatureReadActivity reader = Robolectric.buildActivity(CaricatureReadActivity.class, open[0]).setup().get();
        // 3 is the page count of both chapters together (2 + 1), so the reader loads the whole
        // comic, not only the chapter asked for.
        com.selbezo.netapi.http.ServerRule.waitFor(() -> pager(reader).getAdapter().getCount() == 3);
        // Item 2 is the single page of chapter 2, so the reader opened at the chapter the link
        // asked for.
        assertEquals(2, pager(reader).getCurrentItem());
        assertEquals("第2话 Hatch", text(reader, R.id.caricature_tuji));
        // The counter is the page within the chapter over that chapter's total, 1 of 1 here.
        assertEquals("1/1", text(reader, R.id.caricature_zhang));

        pager(reader).setCurrentItem(1); // back to the last page of chapter 1
        assertEquals("第1话 Egg", text(reader, R.id.caricature_tuji));
        assertEquals("2/2", text(reader, R.id.caricature_zhang));
        // Item 1 is the second page of chapter 1, so the bridge now reports chapter 1, image 2;
        // the image index is 1-based, like the 2/2 counter.
        JSONObject kept = new JSONObject((String) call(page, "getProgTuji"));
        assertEquals("1", kept.getString("curSerialNum"));
        assertEquals("2", kept.getString("curImageIndex"));
    }

    @Test
    public void aResultWithoutTheChaptersHeaderStillShowsItsPages() throws Exception {
        String img = "{\"imageUrl\":\"" + server.base() + "/files/p.png\"}";
        // The result holds the place, the current images and the chapter list, but no top-level
        // tuji object.
        String result = "{\"objectId\":9,\"curSerialNum\":1,\"curImageIndex\":1,\"images\":[" + img + "],"
                + "\"all\":[{\"tuji\":{\"serialNum\":1,\"total\":2,\"title\":\"Egg\"},\"images\":[" + img + "," + img + "]}]}";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CaricatureReadActivity.class).putExtra("result", result);
        final CaricatureReadActivity reader = Robolectric.buildActivity(CaricatureReadActivity.class, open).setup().get();
        // The count is 2 because it follows the chapter's two images in all, not the single image
        // in images.
        com.selbezo.netapi.http.ServerRule.waitFor(() -> pager(reader).getAdapter().getCount() == 2);
        // curImageIndex 1 lands on item 0, which again shows the stored index is 1-based.
        assertEquals(0, pager(reader).getCurrentItem());
    }
}
