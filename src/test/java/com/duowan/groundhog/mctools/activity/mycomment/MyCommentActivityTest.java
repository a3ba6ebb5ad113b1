package com.duowan.groundhog.mctools.activity.mycomment;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My comments: the signed-in user's comments with the resource each is on. */
@RunWith(RobolectricTestRunner.class)
public class MyCommentActivityTest extends SignedInScreenTest {

    @Test
    public void myCommentsAreListedWithTheirResource() throws Exception {
        server.store.add("resources", json("{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\"}"));
        server.store.add("comments", json("{\"userId\":7,\"objectId\":2001,\"commentSubjectType\":1,\"content\":\"Great map\"}"));
        server.store.add("comments", json("{\"userId\":8,\"objectId\":2001,\"commentSubjectType\":1,\"content\":\"Not mine\"}"));
        signInSteve();
        MyCommentActivity page = open(MyCommentActivity.class, new Intent());
        shown(page, "Great map");
        org.junit.Assert.assertNull(find(page.getWindow().getDecorView(), "Not mine"));
    }
}
