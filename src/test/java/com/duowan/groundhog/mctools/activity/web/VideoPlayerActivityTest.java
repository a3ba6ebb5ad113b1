/*
 * Drives VideoPlayerActivity with Robolectric's ShadowMediaPlayer. Every MediaPlayer the activity
 * creates is collected through a create listener, so the tests can inspect the newest one's data
 * source or fire its error listener. One test passes a network video with two definitions, then
 * checks the buttons shown, the saved choice and the switch to the chosen URL. The other opens a
 * local file and checks that a playback error closes the screen and clears the saved definition.
 */
package com.duowan.groundhog.mctools.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.util.AppPreferences.VideoDefinitionPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's video player: the definitions a video comes in, and what happens when it can't play. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * Collects each MediaPlayer in creation order, so the last element is the newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private VideoPlayerActivity open(Intent intent) {
        // The listener is installed before the activity is built, so players created during setup
        // are captured too.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private static JsToJavaResponse.ClearItem clear(JsToJavaResponse response, String definition, String url) {
        // ClearItem is an inner class, so it needs an enclosing JsToJavaResponse instance to be
        // created.
        JsToJavaResponse.ClearItem item = response.new ClearItem();
        item.setDefinition(definition);
        item.setUrls(Collections.singletonList(url));
        return item;
    }

    @Test
    public void aNetworkVideoOffersItsDefinitionsAndRemembersTheChosenOne() {
        JsToJavaResponse response = new JsToJavaResponse();
        ArrayList<JsToJavaResponse.ClearItem> items = new ArrayList<JsToJavaResponse.ClearItem>();
        // The test expects definitions 350 and 1300 to show the fluent and high buttons and to
        // leave the standard button hidden.
        items.add(clear(response, "350", "http://127.0.0.1/v/fluent.mp4"));
        items.add(clear(response, "1300", "http://127.0.0.1/v/high.mp4"));
        Intent intent = new Intent().putExtra("uri", "http://127.0.0.1/v/fluent.mp4")
                .putExtra("title", "A video").putExtra("items", items);
        for (String url : new String[]{"http://127.0.0.1/v/fluent.mp4", "http://127.0.0.1/v/high.mp4"}) {
            // ShadowMediaPlayer needs media info registered for each data source, here a 60000 ms
            // duration and no preparation delay; without it the shadow does not know the source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // open registers the collecting listener before building, so every player is recorded.
        VideoPlayerActivity activity = open(intent);

        assertEquals("A video", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rb_fluent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rb_high).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rb_standard).getVisibility());

        ((RadioButton) activity.findViewById(R.id.rb_high)).setChecked(true);
        // The label shown and the value saved are both the string resource for high, not the raw
        // definition 1300.
        String high = activity.getString(R.string.video_player_high);
        assertEquals(high, ((TextView) activity.findViewById(R.id.type_video_tv)).getText().toString());
        // The empty default makes the assertion fail if no choice was saved.
        assertEquals(high, VideoDefinitionPrefs.getPlayDefinition(activity, ""));
        // The loading view shows while the newly chosen source prepares.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_loading).getVisibility());
        // The newest player must point at the high URL, so switching definition built a new player
        // on that source.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(activity, Uri.parse("http://127.0.0.1/v/high.mp4")),
                shadowOf(player).getDataSource());
    }

    @Test
    public void aSavedVideoThatCannotPlayClosesThePlayerAndForgetsTheDefinition() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // A fresh temporary file's absolute path is passed as the uri, and no items extra is
        // given.
        VideoPlayerActivity activity = open(new Intent().putExtra("uri", video.getAbsolutePath()));
        // A definition is saved after opening, so the error path below can be seen clearing it.
        VideoDefinitionPrefs.setPlayDefinition(activity, "x");
        MediaPlayer player = players.get(players.size() - 1);
        // a released MediaPlayer calls no more listeners (the shadow would still complete)
        player.setOnCompletionListener(null);
        // The shadow fires the error listener with these what and extra codes.
        shadowOf(player).invokeErrorListener(1, -1004);
        assertTrue(activity.isFinishing());
        // The default of none would come back if the key were removed, so the assertion checks
        // that the saved value is reset to an empty string.
        assertEquals("", VideoDefinitionPrefs.getPlayDefinition(activity, "none"));
    }
}
