package com.duowan.groundhog.mctools.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.start.StartApp;
import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A resource detail's comment page (CommentFragment on detail_fragment_comment_res) opens and lists the comments under its rating header. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCommentPageTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":55,\"title\":\"Sky Castle\",\"baseTypeId\":1,\"status\":1}],"
                + "\"comments\":[{\"id\":1,\"objectId\":\"55\",\"userId\":7,\"content\":\"Nice map\",\"commentSubjectType\":2,\"rate\":8}]}";
    }

    @Test
    public void aMapsCommentPageOpensWithItsComments() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailActivity.class)
                .putExtra("baseType", 1).putExtra("resourceId", 55L);
        final MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
        ((ViewPager) detail.findViewById(R.id.detail_viewpager)).setCurrentItem(1, false);
        new Answer<Object>().await(() -> detail.findViewById(R.id.top) != null);
        assertTrue(detail.findViewById(R.id.top) instanceof RelativeLayout);
        final android.widget.ExpandableListView list = (android.widget.ExpandableListView) ((com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView)
                detail.findViewById(R.id.listview)).getRefreshableView();
        // the comment's row laid out under the rating header, on the page shown
        new Answer<Object>().await(() -> ListRows.shown(list, "Nice map") != null);
        // scrolled up to the list's top, as the user does, its text is in sight (the row holds it above its end)
        list.setSelectionFromTop(list.getPositionForView(ListRows.shown(list, "Nice map")), 0);
        new Answer<Object>().await(() -> ListRows.shown(list, "Nice map") != null
                && StartApp.withText(ListRows.shown(list, "Nice map"), "Nice map").getGlobalVisibleRect(new Rect()));
        // the rating header counts the map's ratings
        assertEquals("1人评分", ((TextView) detail.findViewById(R.id.rate_num)).getText().toString());
    }

    @Test
    public void aCommentsRepliesShowUnderItWhenTapped() throws Exception {
        server.store.add("commentReplies", json("{\"commentId\":1,\"userId\":7,\"replyContent\":\"Thanks all\",\"floorCount\":1}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailActivity.class)
                .putExtra("baseType", 1).putExtra("resourceId", 55L);
        final MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
        ((ViewPager) detail.findViewById(R.id.detail_viewpager)).setCurrentItem(1, false);
        new Answer<Object>().await(() -> detail.findViewById(R.id.listview) != null);
        final android.widget.ExpandableListView list = (android.widget.ExpandableListView) ((com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView)
                detail.findViewById(R.id.listview)).getRefreshableView();
        new Answer<Object>().await(() -> ListRows.shown(list, "Nice map") != null);
        int row = list.getPositionForView(ListRows.shown(list, "Nice map"));
        settle();
        // the user taps the comment: its reply is listed under it
        list.performItemClick(ListRows.shown(list, "Nice map"), row, list.getItemIdAtPosition(row));
        // scrolled on to the row under it, as the user does
        list.setSelectionFromTop(row + 1, 0);
        new Answer<Object>().await(() -> StartApp.withText(list, "Thanks all") != null);
    }
}
