package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Work rooms found by name and opened; a member leaving from the settings. */
@RunWith(RobolectricTestRunner.class)
public class WorkRoomSearchAndSettingTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\",\"brief\":\"Castles\"},{\"id\":402,\"name\":\"Redstone Lab\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1},{\"studioId\":401,\"userId\":8,\"memberType\":3}]}";
    }

    @Test
    public void aRoomFoundByNameOpensItsHomePage() throws Exception {
        WorkRoomSearchActivity activity = Robolectric.buildActivity(WorkRoomSearchActivity.class).setup().get();
        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.search_action).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        ((EditText) bar.findViewById(R.id.search_txt)).setText("Block");
        bar.findViewById(R.id.search_action).performClick();
        new Answer<Object>().await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Block Works", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Castles", ((TextView) row.findViewById(R.id.brief)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_work_tip).getVisibility());
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkshopHomePageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(401L, open.getLongExtra("workshopId", 0));
    }

    @Test
    public void aMemberLeavesTheRoomFromItsSettings() throws Exception {
        signIn(8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkRoomSettingActivity.class)
                .putExtra("studioId", 401L).putExtra("memberType", 3);
        WorkRoomSettingActivity activity = Robolectric.buildActivity(WorkRoomSettingActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.ly_function).getVisibility() != View.VISIBLE);

        activity.findViewById(R.id.ly_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        new Answer<Object>().await(activity::isFinishing);
        assertNull(server.store.first("studioMembers", m -> m.get("studioId").getAsLong() == 401 && m.get("userId").getAsLong() == 8));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("exitWorkshop", false));
    }
}
