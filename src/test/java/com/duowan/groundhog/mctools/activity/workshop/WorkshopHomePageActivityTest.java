/*
 * Follows a work room from the room lists and rankings into its home page, and checks the works,
 * members, notices and recommendations shown there against the seeded store. Most tests add their
 * own rows to the store before building an activity, then wait for lists that fill asynchronously.
 * The static helpers unwrap header adapters, find a shown fragment by type, reach the list inside
 * a pull-to-refresh view and pick from a header picker dialog. Positions passed to text() are
 * therefore data positions with header rows already stripped.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.mine.MineWorksFragment;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Work rooms: the main page lists the rooms, a room opens with its works and its members. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopHomePageActivityTest extends SignedInScreenTest {

    @Override
    protected String seed() {
        // One room, 401, with two members, and one work, Castle (501, baseTypeId 1), owned by
        // Alex, a member of 401.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\",\"brief\":\"We build\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1},{\"studioId\":401,\"userId\":8,\"memberType\":100}],"
                + "\"resources\":[{\"id\":501,\"userId\":8,\"baseTypeId\":1,\"title\":\"Castle\"}]}";
    }

    /**
     * A list with header or footer views wraps its adapter in a HeaderViewListAdapter; unwrapping
     * it lets callers use position 0 for the first data row.
     */
    private static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Reads a TextView's text from a row that the unwrapped adapter builds fresh for the given
     * data position.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) adapter(list).getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aRoomOpensFromTheMainPageWithItsWorksAndMembers() throws Exception {
        WorkRoomMainActivity main = Robolectric.buildActivity(WorkRoomMainActivity.class).setup().get();
        final ListView rooms = (ListView) main.findViewById(R.id.hot_list);
        new Answer<Object>().await(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
        View row = rooms.getAdapter().getView(0, null, rooms);
        assertEquals("Block Works", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // fans_num shows "2", matching the two seeded members of room 401.
        assertEquals("2", ((TextView) row.findViewById(R.id.fans_num)).getText().toString());
        row.performClick();
        // The started activity is read from the application's shadow rather than the activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorkshopHomePageActivity.class.getName(), open.getComponent().getClassName());

        final WorkshopHomePageActivity room = Robolectric.buildActivity(WorkshopHomePageActivity.class, open).setup().get();
        new Answer<Object>().await(() -> "Block Works".equals(((TextView) room.findViewById(R.id.workshop_name)).getText().toString()));
        MineWorksFragment works = null;
        WorkshopMemberFragment members = null;
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineWorksFragment) works = (MineWorksFragment) f;
            if (f instanceof WorkshopMemberFragment) members = (WorkshopMemberFragment) f;
        }
        final ListView workList = works.getListView();
        // The works list puts a publish-day row before each work, so with one work there are 2
        // rows and Castle is at position 1.
        new Answer<Object>().await(() -> adapter(workList).getCount() == 2); // the day it was published, then the work
        assertEquals("Castle", text(workList, 1, R.id.title));
        final ListView memberList = members.getListView();
        new Answer<Object>().await(() -> adapter(memberList).getCount() == 2);
        assertEquals("Steve", text(memberList, 0, R.id.name));
        // Steve is listed first and labelled with the chief label, matching his memberType 1.
        assertEquals("室长", text(memberList, 0, R.id.member_type));
        assertEquals("Alex", text(memberList, 1, R.id.name));
    }
    @Test
    public void aRoomOpenedFromALinkLeavesOnBackOnly() throws Exception {
        // Opened from a view link, the room id comes from the URI's workshopId query parameter
        // instead of an extra.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mctools://workshop?workshopId=401"))
                .setClass(RuntimeEnvironment.getApplication(), WorkshopHomePageActivity.class);
        WorkshopHomePageActivity room = Robolectric.buildActivity(WorkshopHomePageActivity.class, link).setup().get();
        // A key other than back leaves the room open.
        room.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(room.isFinishing());
        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(room.isFinishing());
        // Back on a linked room finishes it and starts the app's MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void theChiefRecommendsAMembersWork() throws Exception {
        signInSteve();
        // Steve, the chief, recommends one of Alex's works in room 401; userName is shown on the
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendResourceActivity.class)
                .putExtra("userId", 8L).putExtra("workshopId", 401L).putExtra("userName", "Alex");
        RecommendResourceActivity activity = Robolectric.buildActivity(RecommendResourceActivity.class, intent).setup().get();
        final TextView tip = (TextView) activity.findViewById(R.id.workshop_recommend_tip);
        final android.widget.ExpandableListView list = ((com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView)
                activity.findViewById(R.id.item_list)).getrefreshableView();
        final android.widget.ExpandableListAdapter works = list.getExpandableListAdapter();
        // Before anything is recommended, the tip says 3 recommendations are left for today, and
        // Alex's one work forms the single group.
        new Answer<Object>().await(() -> works.getGroupCount() == 1 && "今天还可以推荐3个资源".equals(tip.getText().toString()));
        View row = works.getChildView(0, 0, true, null, list);
        assertEquals("Castle", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.btn).performClick();
        // Once the work is recommended its group leaves the list, and the tip's count drops from 3
        // to 2.
        new Answer<Object>().await(() -> works.getGroupCount() == 0);
        assertEquals("今天还可以推荐2个资源", tip.getText().toString());
        // With nothing else in studioRecommends, the first row is the one just written, holding
        // the work id and the member's user id.
        com.google.gson.JsonObject stored = server.store.first("studioRecommends", x -> true);
        assertEquals(501, stored.get("resourcesId").getAsLong());
        assertEquals(8, stored.get("memberUserId").getAsLong());
    }
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(android.support.v4.app.FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static ListView pulled(Fragment f) {
        // The fragment's R.id.list is a pull-to-refresh wrapper; the ListView that holds the rows
        // is its refreshable view.
        return ((com.selbezo.app.widget.pulltorefresh.PullToRefreshListView) f.getView().findViewById(R.id.list)).getrefreshableView();
    }

    /** Picks a row of the list's header picker (a type, a sort). */
    private static void pick(ListView list, int button, int row) {
        // The button opens a dialog whose list holds the choices; the row index picks one of them.
        list.findViewById(button).performClick();
        shadowOf((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(row);
    }

    @Test
    public void theRoomListAndTheHotRankingOpenARoom() throws Exception {
        // inMonth is 10 days ago and older is 40 days ago, so inMonth counts for the month but not
        // the week, and older counts for neither.
        long inMonth = System.currentTimeMillis() - 10 * 86400000L, older = inMonth - 30 * 86400000L;
        // Downloads: work 502 (Kai, room 402) has 3, one of them untimed and two older; work 501
        // (room 401) has 2 inside the month. The overall ranking is therefore 402 with 3, then 401
        // with 2.
        server.store.load(new java.io.StringReader("{\"users\":[{\"userId\":9,\"nickName\":\"Kai\"}],"
                + "\"studios\":[{\"id\":402,\"name\":\"Redstone Lab\"}],\"studioMembers\":[{\"studioId\":402,\"userId\":9,\"memberType\":1}],"
                + "\"resources\":[{\"id\":502,\"userId\":9,\"baseTypeId\":1,\"title\":\"Clock\"}],\"downloads\":[{\"resourceId\":502},{\"resourceId\":502,\"createTime\":" + older + "},{\"resourceId\":502,\"createTime\":" + older
                + "},{\"resourceId\":501,\"createTime\":" + inMonth + "},{\"resourceId\":501,\"createTime\":" + inMonth + "}]}"));
        WorkRoomListActivity activity = Robolectric.buildActivity(WorkRoomListActivity.class).setup().get();
        final ListView rooms = pulled(page(activity, WorkRoomListFragment.class));
        new Answer<Object>().await(() -> adapter(rooms).getCount() == 2);
        assertEquals("Block Works", text(rooms, 0, R.id.title));
        // The room list shows Block Works first, with its 2 members.
        assertEquals("2", text(rooms, 0, R.id.fans_num));

        final ListView ranked = pulled(page(activity, WorkRoomHotSortFragment.class));
        new Answer<Object>().await(() -> adapter(ranked).getCount() == 2);
        assertEquals("Redstone Lab", text(ranked, 0, R.id.title)); // the most downloaded first
        // The second-ranked room, Block Works, shows its 2 downloads.
        assertEquals("2", text(ranked, 1, R.id.number));
        // Clicking at position getHeaderViewsCount() hits the first data row, Redstone Lab, so
        // workshopId is 402.
        ranked.performItemClick(null, ranked.getHeaderViewsCount(), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkshopHomePageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(402L, open.getLongExtra("workshopId", 0));

        pick(ranked, R.id.check_rank, 1); // 月下载: the month's downloads
        // By the month's downloads, only 501's two count, so Block Works leads with 2.
        new Answer<Object>().await(() -> "Block Works".equals(text(ranked, 0, R.id.title)) && "2".equals(text(ranked, 0, R.id.hot_num)));
        pick(ranked, R.id.check_rank, 2); // 周下载: the week's
        // By the week's downloads, only 502's untimed download counts, so Redstone Lab leads with
        // 1 and 501's 10-day-old downloads drop out.
        new Answer<Object>().await(() -> "Redstone Lab".equals(text(ranked, 0, R.id.title)) && "1".equals(text(ranked, 0, R.id.hot_num)));
    }

    @Test
    public void theWorksListsShowTheNewestAndTheMostDownloaded() throws Exception {
        // Tower's publishTime is a minute in the future, so it sorts first by newest; Skin is the
        // only work with baseTypeId 2; the seeded Castle gets the single download.
        server.store.load(new java.io.StringReader("{\"resources\":[{\"id\":502,\"userId\":7,\"baseTypeId\":1,\"title\":\"Tower\",\"publishTime\":" + (System.currentTimeMillis() + 60000) + "},"
                + "{\"id\":503,\"userId\":8,\"baseTypeId\":2,\"title\":\"Skin\"}],"
                + "\"downloads\":[{\"resourceId\":501}]}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkRoomWorkListActivity.class).putExtra("newest", true);
        WorkRoomWorkListActivity activity = Robolectric.buildActivity(WorkRoomWorkListActivity.class, intent).setup().get();
        final ListView newest = pulled(page(activity, WorkRoomListFragment2.class));
        new Answer<Object>().await(() -> adapter(newest).getCount() == 3);
        assertEquals("Tower", text(newest, 0, R.id.title));
        // Row 2 of the type picker keeps only Skin, so the list narrows to one row.
        pick(newest, R.id.type_rank, 2); // 皮肤
        new Answer<Object>().await(() -> adapter(newest).getCount() == 1 && "Skin".equals(text(newest, 0, R.id.title)));

        final ListView ranked = pulled(page(activity, WorkRoomWorkListFragment.class));
        new Answer<Object>().await(() -> adapter(ranked).getCount() == 3);
        View first = adapter(ranked).getView(0, null, ranked);
        assertEquals("Castle", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Castle is ranked first with its one download; the other two works have none.
        assertEquals("1", ((TextView) first.findViewById(R.id.number)).getText().toString());
        first.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Clicking a work opens its detail screen with the work id as the long extra "resourceId".
        assertEquals(com.duowan.groundhog.mctools.activity.map.MapDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(501L, open.getLongExtra("resourceId", 0));
    }

    @Test
    public void theRoomsNoticesAreListedAndReadInFull() throws Exception {
        // topest is set to 1 on this notice.
        server.store.add("studioNotices", json("{\"studioId\":401,\"title\":\"Castle contest\",\"content\":\"Build a castle by Sunday.\",\"topest\":1}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkshopHomePageActivity.class)
                .putExtra("workshopId", 401L).putExtra("pageIndex", 2);
        WorkshopHomePageActivity room = Robolectric.buildActivity(WorkshopHomePageActivity.class, intent).setup().get();
        final ListView notices = page(room, WorkshopBulletinFragment.class).getListView();
        new Answer<Object>().await(() -> adapter(notices).getCount() == 1);
        View row = adapter(notices).getView(0, null, notices);
        assertEquals("Castle contest", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // No user is signed in for this test, so the delete control on a notice is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility()); // a visitor can't delete
        row.performClick();
        android.app.Dialog read = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Tapping the notice shows its full content in a dialog's message view.
        assertEquals("Build a castle by Sunday.", ((TextView) read.findViewById(R.id.message)).getText().toString());
    }
}
