/*
 * Drives the work-room calls of the app's workshop API against a server filled from seed(),
 * switching users with signIn to check membership by invitation, the rooms main page, follows and
 * who may publish notices. Each call is given an Answer whose get() yields the response. info()
 * re-reads room 401 on each use, so counts checked after a change reflect the server state at that
 * moment.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.workshop.WorkRoomMainPageResult;
import com.selbezo.model.entity.workshop.WorkRoomMemebersResult;
import com.selbezo.model.entity.workshop.WorkshopBulletinResult;
import com.selbezo.model.entity.workshop.WorkshopInfoResult;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Work rooms: their page, members joining by invitation, subscriptions and notices. */
@RunWith(RobolectricTestRunner.class)
public class StudiosServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        // User 7 is the only member of studio 401 (memberType 1) and the author of resource 2001.
        // Resource 2002 has no userId, so only 2001 counts among the room's works in the first
        // test. User 9 has no nickname and no membership, which makes it the outsider of the
        // second test.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"},{\"userId\":9}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"title\":\"Studio Map\",\"userId\":7},{\"id\":2002,\"baseTypeId\":1,\"title\":\"Other\"}]}";
    }

    /**
     * Fetches room 401 anew on every call and returns only the result, dropping the response code.
     */
    private WorkshopInfoResult info() throws InterruptedException {
        Answer<ApiResponse<WorkshopInfoResult>> info = new Answer<ApiResponse<WorkshopInfoResult>>();
        ApiClient.getWorkshopApi().getWorkshopInfo(401, info);
        return info.get().getResult();
    }

    @Test
    public void anInvitedUserBecomesAMemberOnceAcceptingAndTheRoomsWorksAreItsMembers() throws Exception {
        signIn(7);
        Answer<BaseRespone> invite = new Answer<BaseRespone>();
        ApiClient.getWorkshopApi().inviteMember(401, 8, invite);
        // The invitation alone adds nobody: the count stays at the one seeded member until the
        // invited user replies.
        assertEquals(200, invite.get().getCode());
        assertEquals(1, info().studio.memberCounts);

        signIn(8);
        Answer<BaseRespone> accept = new Answer<BaseRespone>();
        // The reply is made while signed in as user 8, the invitee; the member list that follows
        // shows it taking effect.
        ApiClient.getWorkshopApi().replyWorkshopInvitation(401, 1, accept);
        assertEquals(200, accept.get().getCode());
        Answer<WorkRoomMemebersResult> members = new Answer<WorkRoomMemebersResult>();
        ApiClient.getWorkshopApi().getWorkshopMembers(401, 1, 20, members);
        // Page 1 with size 20 holds both members, and the seeded member Steve is listed first.
        assertEquals(2, members.get().items.size());
        assertEquals("Steve", members.get().items.get(0).user.getNickName());

        Answer<WorkRoomMainPageResult> page = new Answer<WorkRoomMainPageResult>();
        ApiClient.getWorkshopApi().getWorkRoomMainPage(page);
        assertEquals("Block Works", page.get().hotStudio.get(0).name);
        // Only 2001, whose author is a member, is among the latest resources; 2002 with no author
        // is left out.
        assertEquals(1, page.get().latestResources.size());
        assertEquals("Studio Map", page.get().latestResources.get(0).title);
    }

    @Test
    public void onlyAManagerPublishesNoticesAndSubscribersAreCounted() throws Exception {
        signIn(9);
        Answer<ApiResponse> refused = new Answer<ApiResponse>();
        // User 9 is not a member, so publishing is refused with 403.
        ApiClient.getWorkshopApi().publishWorkshopBulletin(401, "Hi", "from a stranger", 0, refused);
        assertEquals(403, refused.get().getCode());
        Answer<ApiResponse> follow = new Answer<ApiResponse>();
        // Following needs no membership: it sets this user's subscribe flag to 1 and raises the
        // fan count to 1, both read back through info() while still signed in as user 9.
        ApiClient.getWorkshopApi().followWorkshop(401, follow);
        assertTrue(follow.get().isSuccess());
        assertEquals(1, info().studio.subscribe);
        assertEquals(Integer.valueOf(1), info().studio.fansCounts);

        signIn(7);
        Answer<ApiResponse> notice = new Answer<ApiResponse>();
        // Signed in as member 7, the same call succeeds, and the notice is then first on page 1 of
        // the bulletins.
        ApiClient.getWorkshopApi().publishWorkshopBulletin(401, "Contest", "Build a castle", 1, notice);
        assertTrue(notice.get().isSuccess());
        Answer<WorkshopBulletinResult> notices = new Answer<WorkshopBulletinResult>();
        ApiClient.getWorkshopApi().getWorkshopBulletins(401, 1, 10, notices);
        assertEquals("Contest", notices.get().items.get(0).title);
    }
}
