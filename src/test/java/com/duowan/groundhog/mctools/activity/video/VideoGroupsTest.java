/*
 * Tests the video headlines fragment hosted in a bare FragmentActivity and the collection list it
 * opens. It also covers a group's videos listed over the detail screen, the per-type batch
 * switching and the banner adapter, all against the data from seed(). Recycler rows are read
 * through bound(), which binds a holder without laying the list out. Started intents are followed
 * by building the next activity from them, and later loads are waited on with Answer.await.
 */
package com.duowan.groundhog.mctools.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video headlines, the collections opened from them, and a collection's videos over the detail. */
@RunWith(RobolectricTestRunner.class)
public class VideoGroupsTest extends ServerTestBase {

    @Override
    protected String seed() {
        // The same single-definition clip for every seeded video, appended after each object's
        // other fields.
        String defs = ",\"src\":\"http://127.0.0.1/v/1.mp4\",\"definitions\":[{\"definition\":\"350\",\"urls\":[\"http://127.0.0.1/v/1.mp4\"]}]";
        // One type (5, "Builds"), one group (9, "Castle series") and two videos belonging to both,
        // of which only 41 is recommended.
        return "{\"articleTypes\":[{\"id\":5,\"name\":\"Builds\",\"parentKey\":\"video\"}],"
                + "\"videoGroups\":[{\"id\":9,\"name\":\"Castle series\"}],"
                + "\"videos\":[{\"id\":41,\"title\":\"Castle\",\"typeId\":5,\"groupId\":9,\"videoFlag\":1,\"recommend\":1" + defs + "},"
                + "{\"id\":42,\"title\":\"Tower\",\"typeId\":5,\"groupId\":9,\"videoFlag\":1" + defs + "}]}";
    }

    /**
     * Each call creates a new holder of the position's view type and binds it. The returned item
     * view carries that position's text and click listeners even though the RecyclerView never
     * laid out a child.
     */
    private static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void theHeadlinesShowEachTypeAndOpenTheCollections() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoHeadlinesFragment headlines = VideoHeadlinesFragment.newInstance("");
        // commitNow adds the fragment synchronously, so recyclerView already exists when it is
        // read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, headlines).commitNow();
        final RecyclerView list = headlines.recyclerView;
        // Three headline rows: the row at position 0 holds the group-videos button, and the row at
        // position 2 is the Builds type row.
        new Answer<Object>().await(() -> list.getAdapter().getItemCount() == 3);
        View type = bound(list, 2).itemView;
        assertEquals("Builds", ((TextView) type.findViewById(R.id.txt_type_name)).getText().toString());

        bound(list, 0).itemView.findViewById(R.id.btn_group_videos).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoCollectionListActivity.class.getName(), open.getComponent().getClassName());
        VideoCollectionListActivity collections = Robolectric.buildActivity(VideoCollectionListActivity.class, open).setup().get();
        // One collection, group 9. Its tag carries the count 2 for the group's two videos, and
        // since that single collection is the whole answer, noMoreItems ends up true.
        new Answer<Object>().await(() -> collections.videoGroups.size() == 1);
        View cell = bound(collections.recyclerView, 0).itemView;
        assertEquals("Castle series", ((TextView) cell.findViewById(R.id.txt_video_title)).getText().toString());
        assertEquals("共2集", ((TextView) cell.findViewById(R.id.txt_video_tag)).getText().toString());
        assertTrue(collections.noMoreItems);
    }

    @Test
    public void aCollectionsVideosListedOverTheDetailOpenThePickedOne() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                org.robolectric.RuntimeEnvironment.getApplication(), android.net.Uri.parse("http://127.0.0.1/v/1.mp4")),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("EXTRA_VIDEO_ID", 41L).putExtra("EXTRA_GROUP_ID", -1L);
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The view-more text and the visible group container are both waited for, because the
        // group's videos arrive after the screen loads.
        new Answer<Object>().await(() -> detail.findViewById(R.id.txt_view_more_videos) != null
                && detail.findViewById(R.id.gather_group_videos_container).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.txt_view_more_videos).performClick();
        // Idling the main looper runs the posted work that shows the list of the group's videos.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ListView more = (ListView) detail.findViewById(R.id.list_group_videos);
        new Answer<Object>().await(() -> more.getAdapter().getCount() == 2);
        View row = more.getAdapter().getView(1, null, more);
        // Picking position 1 (Tower) hides the list's container as INVISIBLE rather than GONE. It
        // switches the player to that video inside the same activity.
        more.performItemClick(row, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.more_group_videos_fragment_container).getVisibility());
        new Answer<Object>().await(() -> "Tower".equals(((TextView) ((VideoPlayerFragment) detail.getPlayerFragment())
                .getView().findViewById(R.id.title)).getText().toString()));
    }
    @Test
    public void aTypesNextBatchReplacesItsVideos() throws Exception {
        // Adds six videos (43 to 48) to type 5, so the type holds eight. The json helper comes
        // from ServerTestBase.
        for (int id = 43; id <= 48; id++) server.store.add("videos", json("{\"id\":" + id + ",\"title\":\"V" + id + "\",\"typeId\":5}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoHeadlinesFragment headlines = VideoHeadlinesFragment.newInstance("");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, headlines).commitNow();
        final RecyclerView list = headlines.recyclerView;
        new Answer<Object>().await(() -> list.getAdapter().getItemCount() == 3);
        ViewGroup type = (ViewGroup) bound(list, 2).itemView;
        RecyclerView videos = (RecyclerView) type.findViewById(R.id.videos_area);
        // The type row shows six videos at a time, and the next-batch control is taken as the
        // row's last child.
        assertEquals(6, videos.getAdapter().getItemCount());

        type.getChildAt(type.getChildCount() - 1).performClick(); // 换一批视频
        assertEquals(2, videos.getAdapter().getItemCount()); // the next six of the type's newest: the last two
        assertEquals("Tower", ((TextView) bound(videos, 0).itemView.findViewById(R.id.txt_video_title)).getText().toString());
        type.getChildAt(type.getChildCount() - 1).performClick();
        assertEquals(6, videos.getAdapter().getItemCount()); // the first six again
    }

    @Test
    public void aSingleBannersShownCopyTapsWithoutACrash() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The pager is made in code and never laid out; the adapter only builds pages into it
        // through instantiateItem.
        android.support.v4.view.ViewPager pager = new android.support.v4.view.ViewPager(host);
        VideoRecommendBannerAdapter banners = new VideoRecommendBannerAdapter(host, "sp", pager, null);
        // One banner item parsed from JSON, linked to video 41 and carrying one image path.
        banners.setItems(java.util.Collections.singletonList(new com.google.gson.Gson().fromJson(
                "{\"contentRecModuleItems\":{\"relatedId\":41},\"extFieldValueShowViews\":[{\"fieldValue\":\"/files/b.png\"}]}",
                com.selbezo.model.entity.McResourceRecommendItems.class)));
        ((View) banners.instantiateItem(pager, 0)).performClick(); // a single banner's pager stays on page 0, its looping copy
        ((View) banners.instantiateItem(pager, 1)).performClick();
        // After both taps, the first activity started must be the video detail screen.
        assertEquals(VideoDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
