package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mine.MineWorksFragment;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Work rooms: the main page lists the rooms, a room opens with its works and its members. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopHomePageActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\",\"brief\":\"We build\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1},{\"studioId\":401,\"userId\":8,\"memberType\":3}],"
                + "\"resources\":[{\"id\":501,\"userId\":8,\"baseTypeId\":1,\"title\":\"Castle\"}]}";
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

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
        assertEquals("2", ((TextView) row.findViewById(R.id.fans_num)).getText().toString());
        row.performClick();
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
        new Answer<Object>().await(() -> adapter(workList).getCount() == 2); // the day it was published, then the work
        assertEquals("Castle", text(workList, 1, R.id.title));
        final ListView memberList = members.getListView();
        new Answer<Object>().await(() -> adapter(memberList).getCount() == 2);
        assertEquals("Steve", text(memberList, 0, R.id.name));
        assertEquals("室长", text(memberList, 0, R.id.member_type));
        assertEquals("Alex", text(memberList, 1, R.id.name));
    }
    @Test
    public void theChiefRecommendsAMembersWork() throws Exception {
        signIn(7);
        com.selbezo.model.entity.loginentity.UserInfo me = new com.selbezo.model.entity.loginentity.UserInfo();
        me.userId = 7;
        com.duowan.groundhog.mctools.MyApplication.getInstance().setUserInfo(me);
        com.duowan.groundhog.mctools.MyApplication.getInstance().setLoggedIn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendResourceActivity.class)
                .putExtra("userId", 8L).putExtra("workshopId", 401L).putExtra("userName", "Alex");
        RecommendResourceActivity activity = Robolectric.buildActivity(RecommendResourceActivity.class, intent).setup().get();
        final TextView tip = (TextView) activity.findViewById(R.id.workshop_recommend_tip);
        final android.widget.ExpandableListView list = ((com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView)
                activity.findViewById(R.id.item_list)).getrefreshableView();
        final android.widget.ExpandableListAdapter works = list.getExpandableListAdapter();
        new Answer<Object>().await(() -> works.getGroupCount() == 1 && "今天还可以推荐3个资源".equals(tip.getText().toString()));
        View row = works.getChildView(0, 0, true, null, list);
        assertEquals("Castle", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.btn).performClick();
        new Answer<Object>().await(() -> works.getGroupCount() == 0);
        assertEquals("今天还可以推荐2个资源", tip.getText().toString());
        com.google.gson.JsonObject stored = server.store.first("studioRecommends", x -> true);
        assertEquals(501, stored.get("resourcesId").getAsLong());
        assertEquals(8, stored.get("memberUserId").getAsLong());
    }
}
