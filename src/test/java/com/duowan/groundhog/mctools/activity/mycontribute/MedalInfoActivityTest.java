/*
 * Seeds a user who holds medal 3, whose description contains HTML, and opens the medal page with
 * the medal id and user id as string extras. The shown description is read from the text view
 * placed just before the web view. For medal 3 the name and the description without its tags are
 * shown and the upgrade line is hidden; for an unknown id 99 the placeholder text appears.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A medal's page: its name and description from the server; a placeholder when it can't be had. */
@RunWith(RobolectricTestRunner.class)
public class MedalInfoActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        // The description mixes an img tag and bold tags with text, so the exact-match check below
        // only passes once every tag is dropped.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\",\"medalIds\":[3]}],"
                + "\"medals\":[{\"id\":3,\"name\":\"建筑师\",\"description\":\"<img src=\\\"a.png\\\">造了<b>十座</b>城\"}]}";
    }

    private static MedalInfoActivity open(String medalId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedalInfoActivity.class)
                .putExtra("medalId", medalId).putExtra("userId", "7");
        return Robolectric.buildActivity(MedalInfoActivity.class, intent).setup().get();
    }

    /** The description view stands where the web view was, just before it. */
    private static String description(MedalInfoActivity activity) {
        View web = activity.findViewById(R.id.webview);
        ViewGroup parent = (ViewGroup) web.getParent();
        // Takes the sibling at the web view's index minus one; the cast fails if that sibling is
        // not a TextView.
        return ((TextView) parent.getChildAt(parent.indexOfChild(web) - 1)).getText().toString();
    }

    @Test
    public void theMedalsNameAndDescriptionAreShown() throws Exception {
        final MedalInfoActivity activity = open("3");
        // Waits until the description has any text, because it arrives from the server after
        // setup.
        new Answer<Object>().await(() -> description(activity).length() > 0);
        assertEquals("建筑师", ((TextView) activity.findViewById(R.id.medal_tv)).getText().toString());
        assertEquals("造了十座城", description(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_tv).getVisibility());
    }

    @Test
    public void aMedalTheServerDoesNotHaveShowsThePlaceholder() throws Exception {
        // Medal 99 is not in the seed, so the page must fall back to its placeholder.
        final MedalInfoActivity activity = open("99");
        new Answer<Object>().await(() -> description(activity).length() > 0);
        assertEquals("暂无勋章说明", description(activity));
    }
}
