/*
 * Exercises the account calls of the app's ApiClient against a server seeded with users 7 and 8.
 * Covered are login by name and password, which registers an unknown name, nickname changes with a
 * uniqueness check, follows counted from both sides, and the daily sign-in. Tests either log in
 * through login() or take an identity with signIn from the base class. They then read the results
 * back through other calls to check what the server kept.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in (the stand-in), follows and the daily sign-in, through the calls the account and user screens make. */
@RunWith(RobolectricTestRunner.class)
public class UsersServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The nickname Alex belonging to user 8 is what makes user 7's rename to Alex fail with
        // 409.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}]}";
    }

    /**
     * Field names and values are passed to login as alternating key and value strings. The whole
     * response is returned, so tests can check its code as well as its user.
     */
    private LoginRespone login(String name, String password) throws InterruptedException {
        Answer<LoginRespone> answer = new Answer<LoginRespone>();
        ApiClient.getInstance().login(11, answer, "userName", name, "password", password);
        return answer.get();
    }

    @Test
    public void theFirstSignInRegistersTheNameTheCookiesAreKeptAndAWrongPasswordIsRefused() throws Exception {
        LoginRespone first = login("amy", "pw1");
        // 201 marks a name seen for the first time, which creates the account. The later login
        // with the same password answers 200 and the same id.
        assertEquals(201, first.getCode());
        assertEquals("amy", first.getResult().getUserSimple().getNickName());
        String id = String.valueOf(first.getResult().getUserSimple().getUserId());
        // The login keeps the user's id and a token as cookies under the names defined in Users;
        // cookies() reads what the client kept.
        assertEquals(id, cookies().get(Users.ID_COOKIE));
        assertNotNull(cookies().get(Users.TOKEN_COOKIE));

        LoginRespone wrong = login("amy", "nope");
        // The same name with another password is refused rather than treated as a new account.
        assertEquals(403, wrong.getCode());

        LoginRespone again = login("amy", "pw1");
        assertEquals(200, again.getCode());
        assertEquals(id, String.valueOf(again.getResult().getUserSimple().getUserId()));
    }

    @Test
    public void aUsersProfileIsShownWithTheChangesTheyMade() throws Exception {
        signIn(7);
        Answer<LoginRespone> renamed = new Answer<LoginRespone>();
        ApiClient.getInstance().modifyNickname(false, renamed, "nickName", "Steve the Builder");
        assertEquals(200, renamed.get().getCode());
        Answer<LoginRespone> taken = new Answer<LoginRespone>();
        ApiClient.getInstance().modifyNickname(false, taken, "nickName", "Alex");
        // Nicknames must be unique across users: taking user 8's name answers 409.
        assertEquals(409, taken.get().getCode());

        Answer<com.selbezo.model.entity.loginentity.UserSimple> shown = new Answer<com.selbezo.model.entity.loginentity.UserSimple>();
        ApiClient.getUserApi().getUserSimple(7, shown);
        // Reading user 7 back shows the accepted rename, not the refused one.
        assertEquals("Steve the Builder", shown.get().getUserSimple().getNickName());
    }

    @Test
    public void aFollowIsCountedForBothUsers() throws Exception {
        signIn(7);
        Answer<ApiResponse> follow = new Answer<ApiResponse>();
        // Following user 8 as user 7 is checked from both sides: 8's fan count becomes 1, and the
        // relation read for 8 has attend set to 1.
        ApiClient.getUserApi().follow(1, 8, follow);
        assertTrue(follow.get().isSuccess());

        Answer<ApiResponse<UserRelaCount>> count = new Answer<ApiResponse<UserRelaCount>>();
        ApiClient.getUserApi().getRelaCount(8, count);
        assertEquals(1, count.get().getResult().fansCount);
        Answer<ApiResponse<UserRelativeResult>> rela = new Answer<ApiResponse<UserRelativeResult>>();
        ApiClient.getUserApi().getUserRelation(8, rela);
        assertEquals(1, rela.get().getResult().userRelaWrap.userRela.attend);

        Answer<ApiResponse> self = new Answer<ApiResponse>();
        ApiClient.getUserApi().follow(1, 7, self);
        // Following oneself is refused with 403.
        assertEquals(403, self.get().getCode());
    }

    @Test
    public void theDailySignInIsKeptOncePerDay() throws Exception {
        signIn(7);
        Answer<SignHistoryRespone> first = new Answer<SignHistoryRespone>();
        // The first sign-in of the day answers 200 with a total count of 1 and a history string of
        // "1".
        ApiClient.getSignApi().signIn(first);
        assertEquals(200, first.get().getCode());
        assertEquals(1, first.get().getResult().getItems().getSign().getAllSignCount());
        assertEquals("1", first.get().getResult().getItems().getSign().getSignHistory());

        Answer<SignHistoryRespone> second = new Answer<SignHistoryRespone>();
        ApiClient.getSignApi().signIn(second);
        // get() is used only to wait for the answer. The second sign-in on the same day is
        // reported as 201, which the test reads from the Answer's own code field.
        second.get();
        assertEquals(Integer.valueOf(201), second.code);
    }
}
