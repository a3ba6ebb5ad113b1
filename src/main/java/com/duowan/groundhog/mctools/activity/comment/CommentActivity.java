/*
 * Hosts a CommentFragment for one object. The fragment is built from three intent extras:
 * objectId, resourceType and a focus flag.
 */
package com.duowan.groundhog.mctools.activity.comment;

import android.content.Intent;
import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.selbezo.util.StringUtil;

public class CommentActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment);
        setTitleText(getResources().getString(R.string.comment_title));
        Intent intent = getIntent();
        // -1 marks a missing int extra. The type may also arrive as a string, which is parsed with
        // a fallback of 1, so "3" gives 3 and an absent or non-numeric value gives 1.
        int resourceType = intent.getIntExtra("resourceType", -1);
        if (resourceType == -1) {
            resourceType = StringUtil.parseIntOrDefault(getIntent().getStringExtra("resourceType"),1);
        }
        String objectId = intent.getStringExtra("objectId");
        // False when the extra is absent.
        boolean focus = intent.getBooleanExtra("focus",false);
        getSupportFragmentManager().beginTransaction().add(R.id.container, new CommentFragment(objectId,resourceType,focus)).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
