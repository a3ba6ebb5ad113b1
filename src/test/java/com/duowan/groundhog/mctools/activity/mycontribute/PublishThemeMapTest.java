/*
 * Robolectric tests that open the contribution form from a theme page, fill it in as a user would
 * and check the resource record the test server stores. themeForm starts ContributeThemeActivity
 * with a ContributeTheme extra, clicks its action button and builds EditContributeActivity from
 * the intent that click started. The tests then answer the file choice, pick list entries in
 * dialogs, type a description, hand back screenshots and press publish. Each test waits for a
 * "resources" record in server.store, checks its title, themeId and pending flag, and downloads
 * the file at its address to compare it with the local file.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.google.gson.JsonObject;
import com.selbezo.model.entity.ContributeTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A map or a skin sent to a theme's call for contributions: its own upload path (images, then the world), then stored under the theme for review. */
@RunWith(RobolectricTestRunner.class)
public class PublishThemeMapTest extends SignedInScreenTest {

    /**
     * Data the test server serves: one user, five themes with their baseTypeId, one game version
     * (attributeId 51), one attribute and three types. Types 31 and 32 have parent 1 (maps) and
     * type 21 has parent 2 (skins), which is why the skin test expects typeId 21 and the map test,
     * taking the second entry, expects 32.
     */
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"themes\":[{\"id\":5,\"themeName\":\"城堡征稿\",\"baseTypeId\":1},{\"id\":6,\"themeName\":\"骑士征稿\",\"baseTypeId\":2},"
                + "{\"id\":7,\"themeName\":\"插件征稿\",\"baseTypeId\":6},"
                + "{\"id\":8,\"themeName\":\"材质征稿\",\"baseTypeId\":4},{\"id\":9,\"themeName\":\"Add-On征稿\",\"baseTypeId\":77}],"
                + "\"versions\":[{\"attributeId\":51,\"attributeName\":\"1.1\"}],\"attrs\":[{\"attributeId\":61,\"attributeName\":\"16x\",\"baseTypeId\":4}],"
                + "\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"生存\"},{\"id\":32,\"parentTypeId\":1,\"typeName\":\"建筑\"},"
                + "{\"id\":21,\"parentTypeId\":2,\"typeName\":\"骑士\"}]}";
    }

    /** The theme's page opens its form, as the program does. */
    private EditContributeActivity themeForm(long id, String name, int kind) throws Exception {
        // The theme handed to the page under the "theme" extra; kind becomes its baseTypeId, and
        // the fragment checks below tie each kind to its form (2 to skins, 4 to textures, 6 to
        // plugins, 77 to add-ons).
        ContributeTheme t = new ContributeTheme();
        t.id = id;
        t.themeName = name;
        t.baseTypeId = kind;
        final ContributeThemeActivity theme = Robolectric.buildActivity(ContributeThemeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContributeThemeActivity.class).putExtra("theme", t)).setup().get();
        // A one-element array lets the lambda store the intent it sees; the lambda clicks the
        // action button and reports whether an activity was started, which is what await waits on.
        final Intent[] open = new Intent[1];
        new Answer<Object>().await(() -> {
            theme.findViewById(R.id.btn_action).performClick();
            open[0] = shadowOf(theme).getNextStartedActivity();
            return open[0] != null;
        });
        // The form is built from exactly the intent the theme page started, so whatever the page
        // put in it, such as the theme, reaches the form.
        return Robolectric.buildActivity(EditContributeActivity.class, open[0]).setup().get();
    }

    /**
     * Writes five blank 64x48 RGB PNG files into the test's temp folder and returns their absolute
     * paths, the form the image choice returns.
     */
    private ArrayList<String> shots() throws Exception {
        ArrayList<String> shots = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            File png = File.createTempFile("shot", ".png", tmp.getRoot());
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            shots.add(png.getAbsolutePath());
        }
        return shots;
    }

    /** The screenshots chosen in the image choice, handed back to the form. */
    private static void screenshots(EditContributeActivity form, ArrayList<String> shots) {
        // The RecyclerView has no child views until it is measured and laid out, so without these
        // two calls getChildAt(0) would find nothing to tap.
        RecyclerView pics = (RecyclerView) form.findViewById(R.id.selected_pic);
        pics.measure(0, 0);
        pics.layout(0, 0, 2000, 300);
        // Tapping the image in the first slot starts the image choice, whose intent is then
        // answered directly instead of running the chooser.
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        // The result copies the image choice's shape: a Bundle holding "filelist", nested under an
        // extra also named "filelist". Result code 0 is RESULT_CANCELED, the code ImageChooseTest
        // shows the folder list returning along with a choice.
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", shots);
        shadowOf(form).receiveResult(chooser, 0, new Intent().putExtra("filelist", b));
    }

    /**
     * A theme's form for a file, filled as a user does: the file from the file choice, the first
     * game version (and definition), a description, five screenshots; then published. Answers
     * what the server stored.
     */
    private JsonObject publish(long id, String name, int kind, Class<?> form, File file) throws Exception {
        // Everything the user does happens on this one form, and the server record is read back
        // only after the publish click.
        EditContributeActivity edit = themeForm(id, name, kind);
        assertTrue(form.isInstance(edit.getSupportFragmentManager().findFragmentById(R.id.container)));
        edit.findViewById(R.id.c_file_add).performClick();
        // Answers the file choice with result code 3 and the file's absolute path under "path";
        // the map test answers with RESULT_OK instead.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 3, new Intent().putExtra("path", file.getAbsolutePath()));
        // Both choosers are optional: a form without one of these views skips it. Otherwise the
        // chooser opens a dialog and the first row of its list is picked, which for versions is
        // attributeId 51, checked further down.
        for (int chooser : new int[]{R.id.map_type_click_iv, R.id.definition_type_click_iv}) {
            if (edit.findViewById(chooser) == null) continue;
            edit.findViewById(chooser).performClick();
            shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(0);
        }
        ((EditText) edit.findViewById(R.id.edit_map_desc)).setText("Made for this call, tried in a new world.");
        screenshots(edit, shots());
        edit.findViewById(R.id.publish_bt).performClick();
        // Waits for any "resources" record; the first test empties the store between calls, so the
        // record found is always the one this call published.
        new Answer<Object>().await(() -> server.store.first("resources", o -> true) != null);
        JsonObject sent = server.store.first("resources", o -> true);
        // The title is expected to be the file name without its extension: "Faithful.zip" gives
        // "Faithful"; lastIndexOf keeps any earlier dots in the name.
        assertEquals(file.getName().substring(0, file.getName().lastIndexOf('.')), sent.get("title").getAsString());
        assertEquals(id, sent.get("themeId").getAsLong());
        // pending 1 means the record is held for review rather than published at once.
        assertEquals(1, sent.get("pending").getAsLong());
        assertEquals(51, sent.getAsJsonArray("versions").get(0).getAsJsonObject().get("attributeId").getAsLong());
        assertEquals(4, sent.getAsJsonArray("resourcesImages").size());
        // Fetches the uploaded file from the stored address and compares its byte count with the
        // local file's.
        try (InputStream in = new URL(sent.get("address").getAsString()).openStream()) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
        return sent;
    }

    /**
     * Writes "the file <name>" in UTF-8, so each upload has a small non-empty body of known
     * length.
     */
    private File file(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), ("the file " + name).getBytes("UTF-8"));
        return f;
    }

    @Test
    public void aPluginATextureAndAnAddonSentToThemesAreUploadedWithTheirScreenshots() throws Exception {
        signInSteve();
        // Plugin (kind 6), texture (kind 4) and add-on (kind 77) each get their own fragment
        // class; the store is cleared between them so the next wait does not stop on the previous
        // record.
        publish(7, "插件征稿", 6, ContributePublishFragment.class, file("Sprint.js"));
        server.store.remove("resources", o -> true);
        publish(8, "材质征稿", 4, PublishTextureFragment.class, file("Faithful.zip"));
        server.store.remove("resources", o -> true);
        publish(9, "Add-On征稿", 77, PublishAddonFragment.class, file("Dragons.mcaddon"));
    }

    @Test
    public void aSkinSentToAThemeIsUploadedWithItsCoverAndWaitsForReview() throws Exception {
        signInSteve();
        File png = tmp.newFile("Knight.png");
        // A real 64x32 ARGB PNG, the size of a skin image, so the uploaded skin file and its cover
        // have actual pixels behind them.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        EditContributeActivity form = themeForm(6, "骑士征稿", 2);
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PublishSkinFragment);
        form.findViewById(R.id.c_file_add).performClick();
        // For skins the add button first opens a dialog, and its from_folder row starts the file
        // choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.from_folder).performClick();
        Intent files = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(files, 3, new Intent().putExtra("path", png.getAbsolutePath()));
        // The skin's title field is filled from the chosen file name without its extension.
        assertEquals("Knight", ((EditText) form.findViewById(R.id.edit_skin_title)).getText().toString());
        form.findViewById(R.id.map_type_click_iv).performClick();
        // Entry 0 of the type list is 21, the only type with parent 2, as the stored typeId
        // confirms.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(0);
        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("A knight in silver armour with a red cape.");
        form.findViewById(R.id.publish_bt).performClick();

        new Answer<Object>().await(() -> server.store.first("resources", o -> true) != null);
        JsonObject skin = server.store.first("resources", o -> true);
        assertEquals("Knight", skin.get("title").getAsString());
        assertEquals(6, skin.get("themeId").getAsLong());
        assertEquals(21, skin.get("typeId").getAsLong());
        assertEquals(1, skin.get("pending").getAsLong());
        // The skin path sends no screenshots, but the stored record must still carry a non-empty
        // coverImage.
        assertTrue(skin.get("coverImage").getAsString().length() > 0);
        try (InputStream in = new URL(skin.get("address").getAsString()).openStream()) {
            assertEquals(png.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void aMapSentToAThemeIsUploadedAndWaitsForReviewUnderTheTheme() throws Exception {
        signInSteve();
        File zip = tmp.newFile("Castle.zip");
        Files.write(zip.toPath(), "a castle world".getBytes("UTF-8"));
        ArrayList<String> shots = shots();
        final EditContributeActivity form = themeForm(5, "城堡征稿", 1);

        form.findViewById(R.id.c_file_add).performClick();
        Intent folders = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(folders, Activity.RESULT_OK, new Intent().putExtra("path", zip.getAbsolutePath()));
        form.findViewById(R.id.map_type_click_iv).performClick();
        // Entry 1 of the map types is expected to be type 32, the second type under parent 1.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(1);
        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("A castle with four towers, a moat and a drawbridge.");
        screenshots(form, shots);
        form.findViewById(R.id.publish_bt).performClick();

        new Answer<Object>().await(() -> server.store.first("resources", o -> true) != null);
        JsonObject map = server.store.first("resources", o -> true);
        assertEquals("Castle", map.get("title").getAsString());
        // userId 7 is the user signed in by signInSteve, so the upload is credited to the
        // signed-in account.
        assertEquals(7, map.get("userId").getAsLong());
        assertEquals(5, map.get("themeId").getAsLong());
        assertEquals(32, map.get("typeId").getAsLong());
        assertEquals(1, map.get("pending").getAsLong());
        assertEquals(4, map.getAsJsonArray("resourcesImages").size());
        try (InputStream in = new URL(map.get("address").getAsString()).openStream()) {
            // Compares the exact bytes of the world file, not just its length.
            assertEquals("a castle world", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
