package com.duowan.groundhog.mctools.activity.user.message;

import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;

/**
 * All the replies of one comment ("commmendId"), in a CommentAllReplyFragment that sets the
 * title; "beReplyId" names the reply to answer (-2: open without the keyboard).
 */
public class CommentAllReplyActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message_activity);
        long commentId = getIntent().getLongExtra("commmendId", -1);
        long replyId = getIntent().getLongExtra("beReplyId", -2);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CommentAllReplyFragment(commentId, replyId)).commit();
        }
    }
}
