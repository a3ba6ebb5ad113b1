/*
 * Checks the map detail screen against a server filled from seed(): one map by user 7 with a zip
 * address, a related sound, a pack that holds the map, and user 7's favourite of the map. Each
 * test builds the activity with resourceId 2001 and polls with waitFor until the loaded data
 * shows. The first test then clicks the action button to download and import the map. The second
 * follows the relation list and the pack list, and the third signs in to check the favourite icon.
 */
package com.duowan.groundhog.mctools.activity.map;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.sound.SoundDetailActivity;
import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A map from the server: its details shown on screen, then downloaded and imported into the game's worlds folder; its related sound and the pack that holds it. */
@RunWith(RobolectricTestRunner.class)
public class MapDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The ids link the seeded tables: relations ties map 2001 to sound 9001, pack 1101 lists
        // 2001 in its resourceIds, and the favourite row with objectType 100 pairs user 7 with
        // 2001. The map's address, /files/sky.zip, is the path the first test writes its zip to.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"userId\":7,\"status\":1,\"objectSize\":1024,"
                + "\"address\":\"/files/sky.zip\",\"description\":\"An island in the sky\"},"
                + "{\"id\":9001,\"baseTypeId\":9,\"title\":\"Rain\",\"status\":1,\"objectSize\":300},"
                + "{\"id\":1101,\"baseTypeId\":11,\"title\":\"Sky Pack\",\"status\":1,\"resourceIds\":[2001]}],"
                + "\"relations\":[{\"resourceId\":2001,\"resourceIds\":[9001]}],"
                + "\"favorites\":[{\"userId\":7,\"objectType\":100,\"objectId\":2001}]}";
    }

    @Test
    public void theMapIsShownDownloadedAndImportedIntoTheWorldsFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A world folder holding only level.dat is zipped to files/sky.zip under the temporary
        // root, the same relative path as the seeded address.
        File world = tmp.newFolder("Sky");
        FileUtil.writeFile(new File(world, "level.dat"), "level", false);
        ZipUtil.zip(world, new File(tmp.getRoot(), "files/sky.zip"), "");

        Intent intent = new Intent().putExtra("resourceId", 2001L);
        final MapDetailActivity screen = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        // Waiting until the action button carries a tag makes the title check and the click happen
        // after the screen has filled in the detail.
        waitFor(() -> action.getTag() != null);
        final TextView title = (TextView) screen.findViewById(R.id.title_map);
        assertEquals("Sky Island", title.getText().toString());
        // laid out on the screen, below the tabs
        waitFor(() -> title.getGlobalVisibleRect(new Rect()));

        // The click starts the download and import, whose results are checked in a folder named
        // Sky under the worlds folder.
        action.performClick();
        final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        // The wait is needed because the import finishes after the click returns. The id file is
        // named after map 2001, but it holds "7", the seeded userId of the map's author.
        waitFor(() -> new File(worlds, "Sky/2001.yydat").length() > 0);
        assertEquals("level", FileUtil.readFile(new File(worlds, "Sky/level.dat")));
        assertEquals("7", FileUtil.readFile(new File(worlds, "Sky/2001.yydat")));
    }

    @Test
    public void theRelatedSoundOpensItsDetailAndThePackHoldingTheMapIsListed() throws Exception {
        final MapDetailActivity screen = Robolectric.buildActivity(MapDetailActivity.class, new Intent().putExtra("resourceId", 2001L)).setup().get();
        final ExpandableListView relations = (ExpandableListView) screen.findViewById(R.id.releations_list);
        // the relation row laid out in the detail's scroll view
        waitFor(() -> ListRows.shown(relations, "Rain") != null);
        // Clicking the Rain row starts the sound detail screen, whose intent carries the id as the
        // string "9001" under detailId, not as a long.
        ListRows.shown(relations, "Rain").performClick();
        Intent sound = shadowOf(screen).getNextStartedActivity();
        assertEquals(SoundDetailActivity.class.getName(), sound.getComponent().getClassName());
        assertEquals("9001", sound.getStringExtra("detailId"));

        // The header text must be the expand-package title, and tag_list must show a row for Sky
        // Pack, the seeded pack whose resourceIds include 2001.
        assertEquals(screen.getString(R.string.resource_details_expand_package_title), ((TextView) screen.findViewById(R.id.tuijian)).getText().toString());
        assertNotNull(ListRows.shown((ListView) screen.findViewById(R.id.tag_list), "Sky Pack"));
    }

    @Test
    public void aSignedInUserSeesTheMapAsFavourited() throws Exception {
        // Signs in as the user whose seeded favourite row names map 2001.
        signInAs(7, "Steve");
        final MapDetailActivity screen = Robolectric.buildActivity(MapDetailActivity.class, new Intent().putExtra("resourceId", 2001L)).setup().get();
        // the action bar's favourite button, its icon showing the state
        View button = screen.findViewById(R.id.favorite_layout);
        final ImageView favorite = (ImageView) button.findViewById(R.id.favorite_view);
        // The icon is checked by the drawable resource it was created from. The wait lets the
        // favourite state arrive after setup has returned.
        waitFor(() -> shadowOf(favorite.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_press);
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
