package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contribution's review details, and its edit button that opens the contribution's form. */
@RunWith(RobolectricTestRunner.class)
public class PublishDetailsActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":52,\"userId\":7,\"title\":\"Sky Base\",\"baseTypeId\":1,\"isContribute\":1,"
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
        Button edit = (Button) data.findViewWithTag("readw-edit-btn");
        edit.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.mycontribute.ActivityDetailsActivity", open.getComponent().getClassName());
        assertEquals("52", open.getStringExtra("resourceId"));
        assertEquals(1, open.getIntExtra("baseTypeId", 0));
    }
}
