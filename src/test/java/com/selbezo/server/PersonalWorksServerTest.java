/*
 * Checks that a work submitted by user 7 appears at once in that user's works as seen by user 8,
 * opens in detail, and can be deleted by 7 but not by 8. signIn changes which user each call acts
 * as, and every call is awaited before the next sign-in.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal works: a work kept without review is in its author's space at once, shown to others, and deleted by its author. */
@RunWith(RobolectricTestRunner.class)
public class PersonalWorksServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8}]}";
    }

    /**
     * Loads the works list of the given user, as whoever is signed in sees it, and blocks until
     * the callback answers.
     */
    private PersonalWorksListResult works(long userId) throws InterruptedException {
        Answer<PersonalWorksListResult> list = new Answer<PersonalWorksListResult>();
        ApiClient.getPersonalWorksApi().loadUserWorks(userId, 0, 1, 20, list);
        return list.get();
    }

    @Test
    public void aWorkIsShownInItsAuthorsSpaceAndDeletedByTheAuthorOnly() throws Exception {
        signIn(7);
        Answer<ContributeSubmitResult> kept = new Answer<ContributeSubmitResult>();
        ApiClient.getContributeApi().submitContribute(-1L, -1, "", "short", 0, "", "token", "1.2", "5.0", "md5-w",
                "31", "1", "", "", "My Farm", "A farm", "", "1", "/files/farm.zip", null, kept);
        // Awaiting here makes sure the work is stored before user 8 looks.
        kept.get();

        signIn(8);
        PersonalWorksListResult shown = works(7);
        // The new work's id is taken from the list, because the seed has no works and the id is
        // not known in advance.
        long id = shown.items.get(0).dataItems.get(0).id;
        assertEquals("My Farm", shown.items.get(0).dataItems.get(0).title);
        Answer<PersonalWorksResult> detail = new Answer<PersonalWorksResult>();
        ApiClient.getPersonalWorksApi().getPersonalWorkDetail(id, 0, detail);
        assertEquals("My Farm", detail.get().items.title);
        Answer<ApiResponse> refused = new Answer<ApiResponse>();
        ApiClient.getPersonalWorksApi().deleteWork(id, refused);
        // get() returns once the callback runs, whether it reports success or an error, so the
        // refusal shows only in the list still holding the work.
        refused.get();
        assertEquals(1, works(7).items.size());

        signIn(7);
        Answer<ApiResponse> deleted = new Answer<ApiResponse>();
        ApiClient.getPersonalWorksApi().deleteWork(id, deleted);
        deleted.get();
        // After the author's own delete, the list holds no items at all.
        assertTrue(works(7).items.isEmpty());
    }
}
