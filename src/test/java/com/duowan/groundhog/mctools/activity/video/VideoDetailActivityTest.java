/*
 * Runs the video screens under Robolectric against the server data that seed() supplies. The
 * newest-videos list opens the detail screen, and each test follows that step by building the next
 * activity from the intent it recorded. The detail screen's player is a ShadowMediaPlayer, which
 * only accepts a source registered with addMediaInfo. Rows are read by asking adapters for fresh
 * views, and loads that finish later are waited on with Answer.await. The VideoPlayRecordCache
 * singleton is shared state, so tests that count records clear it first.
 */
package com.duowan.groundhog.mctools.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.selbezo.model.entity.video.VideoSimpleInfo;

import java.util.ArrayList;
import java.util.List;

/** Videos: the newest list, a video opened from it, its detail shown, played and kept in the play records. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest extends SignedInScreenTest {
    /**
     * The clip address that every seeded video points to. The same URI is registered with
     * ShadowMediaPlayer so the detail screen's player can take it as its data source.
     */
    private static final String URL = "http://127.0.0.1/v/41-350.mp4";

    @Override
    protected String seed() {
        // JSON appended to each video object. It starts with a comma so it follows videoFlag, and
        // it adds src, a vid and one definition named "350" whose only URL is the clip.
        String defs = ",\"src\":\"" + URL + "\",\"vid\":\"v41\",\"definitions\":[{\"definition\":\"350\",\"urls\":[\"" + URL + "\"]}]";
        return "{\"videos\":[{\"id\":41,\"title\":\"Castle\",\"typeId\":5,\"videoFlag\":1" + defs + "},"
                + "{\"id\":42,\"title\":\"Tower\",\"typeId\":5,\"videoFlag\":1" + defs + "}]}";
    }

    /**
     * The screen a test leaves playing, left as a user leaves it: else its player's Timer thread goes on moving
     * the seek bar every 10 ms into the next tests, each move a 15 ms frame of their clock.
     */
    private ActivityController<VideoDetailActivity> playing;

    @After
    public void leaveThePlayer() {
        if (playing != null) playing.pause().stop().destroy();
    }

    @Test
    public void aListedVideoOpensPlaysAndIsKeptInThePlayRecords() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(60000, 0) gives the clip a 60 000 ms duration and no preparation delay.
        // Without this registration ShadowMediaPlayer rejects the URI as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Cleared so that a record of video 41 left by another test cannot satisfy the wait for
        // the new record below.
        VideoPlayRecordCache.getInstance().clear();

        NewestVideosActivity newest = Robolectric.buildActivity(NewestVideosActivity.class).setup().get();
        // The list of all newest videos is the view-pager page tagged -1L. The list shows Tower at
        // position 0 and Castle at position 1.
        final ListView all = (ListView) newest.viewPager.findViewWithTag(-1L);
        new Answer<Object>().await(() -> all.getAdapter().getCount() == 2);
        // A null convertView makes the adapter inflate and bind a new row without the list being
        // laid out.
        View row = all.getAdapter().getView(1, null, all);
        assertEquals("Castle", ((TextView) row.findViewById(R.id.txt_video_title)).getText().toString());
        // Position 1 with id 1 runs the list's item-click handler. Robolectric records the
        // activity it starts instead of launching it, and getNextStartedActivity takes that intent
        // off the queue.
        all.performItemClick(row, 1, 1);
        Intent open = shadowOf(newest).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), open.getComponent().getClassName());

        // Built from the recorded intent, so the detail screen gets the extras the list put in it.
        // The controller is kept in playing so the teardown can close it.
        playing = Robolectric.buildActivity(VideoDetailActivity.class, open).setup();
        final VideoDetailActivity detail = playing.get();
        // The record is written after the screen loads, so it is waited for. Only the opened video
        // is recorded; Tower, listed as related, is not.
        new Answer<Object>().await(() -> VideoPlayRecordCache.getInstance().isPlayed(41));
        assertFalse(VideoPlayRecordCache.getInstance().isPlayed(42));
        VideoPlayerFragment player = (VideoPlayerFragment) detail.getPlayerFragment();
        assertEquals("Castle", ((TextView) player.getView().findViewById(R.id.title)).getText().toString());
        ListView related = (ListView) detail.findViewById(R.id.list_recommend_videos);
        assertEquals("Tower", ((TextView) related.getAdapter().getView(0, null, related).findViewById(R.id.txt_video_title)).getText().toString());

        // the stand-in player has the clip ready and paused (no Wi-Fi): play asks first, then plays
        MediaPlayer media = players.get(players.size() - 1);
        // Compared as a DataSource built from the same URI, which shows the clip's single
        // definition was chosen.
        assertEquals(DataSource.toDataSource(detail, Uri.parse(URL)), shadowOf(media).getDataSource());
        player.getView().findViewById(R.id.start).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.video_no_wifi_layout).getVisibility());
        assertFalse(media.isPlaying());
        // Continuing from the prompt starts the same MediaPlayer whose source was checked above.
        detail.findViewById(R.id.video_no_wifi_continue_play).performClick();
        assertTrue(media.isPlaying());

        // the list marks the played video
        NewestVideosActivity again = Robolectric.buildActivity(NewestVideosActivity.class).setup().get();
        final ListView list = (ListView) again.viewPager.findViewWithTag(-1L);
        new Answer<Object>().await(() -> list.getAdapter().getCount() == 2);
        // The colour for a played title. A newly built list rereads the records, so Castle
        // (played) must use it and Tower (never opened) must not.
        int played = detail.getResources().getColor(R.color.headline_list_item_title_color_marked_read);
        assertEquals(played, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_video_title)).getCurrentTextColor());
        assertTrue(played != ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_video_title)).getCurrentTextColor());
    }
    @Test
    public void theDetailShowsTheInfoAndTheCommentsAndKeepsAFavourite() throws Exception {
        // Adds user 7 and one comment tied to video 41. The comment's objectId is the string "41",
        // while the video id is a number.
        server.store.load(new java.io.StringReader("{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"comments\":[{\"id\":1,\"objectId\":\"41\",\"userId\":7,\"content\":\"Great castle\"}]}"));
        signInSteve();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("EXTRA_VIDEO_ID", 41L).putExtra("EXTRA_GROUP_ID", -1L);
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        VideoInfoFragment info = null;
        com.duowan.groundhog.mctools.activity.map.CommentFragment comments = null;
        // The comment fragment is a top-level fragment of the activity. The info fragment is a
        // child of VideoDetailContainerFragment and is found in that container's child manager by
        // its view id. If either is missing, its variable stays null and its first use throws.
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.duowan.groundhog.mctools.activity.map.CommentFragment) comments = (com.duowan.groundhog.mctools.activity.map.CommentFragment) f;
            if (f instanceof VideoDetailContainerFragment) info = (VideoInfoFragment) f.getChildFragmentManager().findFragmentById(R.id.video_info_fragment);
        }
        final View infoView = info.getView();
        new Answer<Object>().await(() -> "Castle".equals(((TextView) infoView.findViewById(R.id.txt_video_title)).getText().toString()));
        // The comments are the groups of an ExpandableListView. The wait scans every group and
        // skips any that is not a CommentResource.
        final android.widget.ExpandableListAdapter listed = ((android.widget.ExpandableListView) comments.getListView()).getExpandableListAdapter();
        new Answer<Object>().await(() -> {
            for (int i = 0; i < listed.getGroupCount(); i++) {
                Object g = listed.getGroup(i);
                if (g instanceof com.selbezo.model.entity.CommentResource && "Great castle".equals(((com.selbezo.model.entity.CommentResource) g).getContent())) return true;
            }
            return false;
        });

        // Collect sends the favourite to the server. The test then waits for the store to hold one
        // for object 41 and expects it to belong to user 7.
        infoView.findViewById(R.id.btn_collect).performClick();
        new Answer<Object>().await(() -> server.store.first("favorites", f -> f.get("objectId").getAsLong() == 41) != null);
        assertEquals(7, server.store.first("favorites", f -> true).get("userId").getAsLong());
    }

    @Test
    public void aVideoStoredWithOnlyItsFilePlaysItAsItsOneDefinition() throws Exception {
        // as README's seed keeps its video: no definitions, the file's address on the server
        server.store.load(new java.io.StringReader("{\"videos\":[{\"id\":43,\"title\":\"House\",\"src\":\"/files/house.mp4\"}]}"));
        // The video's src is a bare path, and the player must receive it resolved against the
        // server's base address.
        Uri file = Uri.parse(server.base() + "/files/house.mp4");
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("EXTRA_VIDEO_ID", 43L);
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        final VideoPlayerFragment player = (VideoPlayerFragment) detail.getPlayerFragment();
        // rb_fluent becoming checked shows that the one definition built from src was selected.
        // The data source is only checked after that.
        new Answer<Object>().await(() -> ((android.widget.RadioButton) player.getView().findViewById(R.id.rb_fluent)).isChecked());
        assertEquals(DataSource.toDataSource(detail, file), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void thePlayRecordsListTheVideosPlayedOpenOneAndAreCleared() throws Exception {
        VideoPlayRecordCache.getInstance().clear();
        VideoSimpleInfo castle = new VideoSimpleInfo();
        castle.id = 41;
        castle.title = "Castle";
        castle.statPv = new com.selbezo.model.entity.video.VideoPvInfo();
        VideoPlayRecordCache.getInstance().addRecord(castle);
        VideoPlayRecordsActivity records = Robolectric.buildActivity(VideoPlayRecordsActivity.class).setup().get();
        ListView list = (ListView) records.findViewById(R.id.list_video_records);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Castle", ((TextView) row.findViewById(R.id.txt_video_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(41L, open.getLongExtra("EXTRA_VIDEO_ID", 0));

        View removeAll = null;
        // The remove-all control is found as the touchable ImageView whose drawable was created
        // from R.drawable.ic_remove_all. If none matches, removeAll stays null and the click
        // throws.
        for (View v : records.getWindow().getDecorView().getTouchables()) {
            if (v instanceof android.widget.ImageView && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_remove_all) removeAll = v;
        }
        removeAll.performClick();
        // The same adapter is read without rebuilding the screen, so clearing must empty the shown
        // list as well as the cache.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(VideoPlayRecordCache.getInstance().isPlayed(41));
    }
}
