/*
 * Seeds a rejected contribution from user 7: map 52, of type 31, with a review opinion. The first
 * test checks the details screen and its edit button. The details show the name, id, type, opinion
 * and a reject icon, and the edit button, found by tag in the data list, starts
 * ActivityDetailsActivity with the resource id and kind. The second test fills that form with a
 * zip chosen through a faked activity result, a description and five screenshots returned in a
 * bundle, then publishes and checks the stored record.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A contribution's review details, and its edit button that opens the contribution's form. */
@RunWith(RobolectricTestRunner.class)
public class PublishDetailsActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        // verifyStatus -1 with an opinion is the rejected state shown with the reject icon;
        // pending 0 lets the resubmission test see it change to 1.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"生存\"}],"
                + "\"resources\":[{\"id\":52,\"userId\":7,\"title\":\"Sky Base\",\"baseTypeId\":1,\"typeId\":31,\"isContribute\":1,"
                + "\"verifyStatus\":-1,\"verifyOpinion\":\"截图不清楚\",\"pending\":0}]}";
    }

    private static String text(PublishDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailsShowTheStateAndTheEditButtonOpensTheForm() throws Exception {
        signIn(7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishDetailsActivity.class)
                .putExtra("id", "52").putExtra("resourceId", "52").putExtra("baseTypeId", 1);
        final PublishDetailsActivity activity = Robolectric.buildActivity(PublishDetailsActivity.class, intent).setup().get();
        new Answer<Object>().await(() -> text(activity, R.id.res_name).length() > 0);
        assertEquals("Sky Base", text(activity, R.id.res_name));
        assertEquals("ID:52", text(activity, R.id.res_id));
        assertEquals("官方地图投稿", text(activity, R.id.res_type));
        assertEquals("截图不清楚", text(activity, R.id.info_content));
        assertEquals(R.drawable.contribute_detials_reject,
                shadowOf(((ImageView) activity.findViewById(R.id.state_icon)).getDrawable()).getCreatedFromResId());

        LinearLayout data = (LinearLayout) activity.findViewById(R.id.data_list);
        // The edit button is found by its tag inside the data list, not by an id.
        Button edit = (Button) data.findViewWithTag("readw-edit-btn");
        edit.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.mycontribute.ActivityDetailsActivity", open.getComponent().getClassName());
        assertEquals("52", open.getStringExtra("resourceId"));
        assertEquals(1, open.getIntExtra("baseTypeId", 0));
    }

    @Test
    public void aRejectedMapSentAgainFromItsFormIsStoredForReview() throws Exception {
        signInAs(7, "Steve");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetailsActivity.class)
                .putExtra("resourceId", "52").putExtra("baseTypeId", 1);
        final ActivityDetailsActivity form = Robolectric.buildActivity(ActivityDetailsActivity.class, intent).setup().get();
        // The form is ready once the name of seeded type 31 shows in the type field.
        new Answer<Object>().await(() -> ((TextView) form.findViewById(R.id.map_type_tv)).getText().toString().equals("生存"));
        File zip = tmp.newFile("Castle.zip");
        Files.write(zip.toPath(), "a castle world".getBytes("UTF-8"));
        // Tapping add-file starts a picker; its result is faked by handing the zip's path back
        // against the same started intent.
        form.findViewById(R.id.c_file_add).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("path", zip.getAbsolutePath()));
        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("A castle with four towers, a moat and a drawbridge.");
        ArrayList<String> shots = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            File png = File.createTempFile("shot", ".png", tmp.getRoot());
            // Each screenshot is a real 64 by 48 PNG written with ImageIO, not an empty file.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            shots.add(png.getAbsolutePath());
        }
        RecyclerView pics = (RecyclerView) form.findViewById(R.id.selected_pic);
        // The RecyclerView has no children until it is measured and laid out; the 2000 by 300 box
        // gives the first item room.
        pics.measure(0, 0);
        pics.layout(0, 0, 2000, 300);
        // The first item's image starts the picture chooser whose result carries the list of
        // files.
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", shots);
        // The list goes into a Bundle under "filelist", and that bundle goes into the result
        // intent under the same key, with result code 0.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), 0, new Intent().putExtra("filelist", b));
        form.findViewById(R.id.publish_bt).performClick();

        // sent again under its id: the server keeps the new version, waiting for review
        new Answer<Object>().await(() -> server.store.first("resources", o -> "Castle".equals(o.get("title").getAsString())) != null);
        // The record with id 52 now holds the new title, so the resubmission replaced it rather
        // than adding a new record.
        JsonObject map = server.store.byId("resources", 52);
        assertEquals("Castle", map.get("title").getAsString());
        assertEquals(1, map.get("pending").getAsLong());
        // Five screenshots were handed back, and four are expected in the stored record.
        assertEquals(4, map.getAsJsonArray("resourcesImages").size());
    }
}
