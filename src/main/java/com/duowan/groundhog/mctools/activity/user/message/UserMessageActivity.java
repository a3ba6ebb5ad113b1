package com.duowan.groundhog.mctools.activity.user.message;

import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.StringUtil;

/**
 * A user's message board: the messages left on the user's page ("userId", the board's owner;
 * "userName", the owner's name for the title), listed and written in a CommentFragment.
 */
public class UserMessageActivity extends BaseActionBarActivity {

    /** Set when the board changed elsewhere; the board's fragment clears it when it has reloaded. */
    public static boolean needRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message_activity);
        long userId = getIntent().getLongExtra("userId", -1);
        String userName = getIntent().getStringExtra("userName");
        setTitleText(StringUtil.isBlank(userName) ? "留言板" : userName + "的留言板");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CommentFragment(userId, userName)).commit();
        }
    }
}
