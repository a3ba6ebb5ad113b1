package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.workshop.WorkRoomMemebers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What a manager may do with a member: only the chief sets permissions, the chief can't be removed, nobody manages themself. */
@RunWith(RobolectricTestRunner.class)
public class WorkRoomMemberMenuDialogTest {

    private static WorkRoomMemebers member(long userId, int type) {
        WorkRoomMemebers m = new WorkRoomMemebers();
        m.user = new UserInfo();
        m.user.userId = userId;
        m.user.nickName = "user" + userId;
        m.memberType = type;
        return m;
    }

    private static String shown(WorkRoomMemberMenuDialog dialog) {
        return (dialog.findViewById(R.id.btn_permissions).getVisibility() == View.VISIBLE ? "permissions " : "")
                + (dialog.findViewById(R.id.btn_remove).getVisibility() == View.VISIBLE ? "remove" : "");
    }

    @Test
    public void theButtonsFollowTheViewersAndTheMembersRoles() {
        MyApplication app = MyApplication.getInstance();
        UserInfo me = new UserInfo();
        me.userId = 7;
        app.setUserInfo(me);
        app.setLoggedIn(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkRoomMemberMenuDialog dialog = new WorkRoomMemberMenuDialog(activity);

        dialog.bindMember(member(8, 100), 1); // the chief looks at a member
        assertEquals("permissions remove", shown(dialog));
        dialog.bindMember(member(7, 1), 1); // the chief looks at themself
        assertEquals("", shown(dialog));
        dialog.bindMember(member(8, 100), 2); // a second chief looks at a member
        assertEquals("remove", shown(dialog));
        dialog.bindMember(member(9, 1), 2); // a second chief looks at the chief
        assertEquals("", shown(dialog));
    }
}
