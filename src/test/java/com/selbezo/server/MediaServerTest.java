/*
 * Checks that the local server, filled from the seed below, answers the app's video and headline
 * calls: the video home and a video's detail, bullet comments placed by time, and one headline
 * tab's article list. Each test makes a call through ApiClient, waits on an Answer from
 * ServerTestBase until the callback runs, then reads fields off the parsed result. Only the
 * bullet-comment test signs in, because sending needs a user.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.video.DanmaCollectionResult;
import com.selbezo.model.entity.video.DanmaSendResult;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.model.result.VideoHeadlineListResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Headlines and videos: the video home by type, a video's detail, bullet comments, and a headline tab's articles. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Article 502 points at type 68, which is not seeded, so the type-67 tab should hold only
        // article 501. Both videos share type 70, and only 601 has recommend set, a file path and
        // an author.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"articleTypes\":[{\"id\":67,\"name\":\"News\",\"parentKey\":\"headline\"},{\"id\":70,\"name\":\"Guides\",\"parentKey\":\"video\"}],"
                + "\"articles\":[{\"id\":501,\"typeId\":67,\"title\":\"Update is out\"},{\"id\":502,\"typeId\":68,\"title\":\"Other news\"}],"
                + "\"videos\":[{\"id\":601,\"typeId\":70,\"title\":\"Building a house\",\"recommend\":1,\"src\":\"/files/house.mp4\",\"userId\":7},"
                + "{\"id\":602,\"typeId\":70,\"title\":\"Farming\"}]}";
    }

    @Test
    public void theVideoHomeListsTheTypesVideosAndADetailTellsWhereToPlayIt() throws Exception {
        Answer<VideoHeadlineListResult> home = new Answer<VideoHeadlineListResult>();
        ApiClient.getVideoApi().loadHeadlines(home);
        // 601 is the only recommended video, so it is expected first in the global list; the first
        // type then holds both type-70 videos.
        assertEquals("Building a house", home.get().global.get(0).title);
        assertEquals(2, home.get().types.get(0).items.size());

        Answer<VideoApiResultWrapper<VideoDetail>> detail = new Answer<VideoApiResultWrapper<VideoDetail>>();
        ApiClient.getVideoApi().loadVideoDetail(601, 0, detail);
        // The seeded src is a server-relative path, and the detail is expected to return it with
        // the server's base in front. The related list is expected to name the other video of the
        // same type.
        assertEquals(server.base() + "/files/house.mp4", detail.get().items.videoInfo.src);
        assertEquals("Steve", detail.get().items.userSimple.getNickName());
        assertEquals("Farming", detail.get().items.relaVideos.get(0).title);
    }

    @Test
    public void aBulletCommentIsShownAtItsTime() throws Exception {
        signIn(7);
        Answer<DanmaSendResult> sent = new Answer<DanmaSendResult>();
        ApiClient.getVideoApi().sendDanma(601, 2, 1, "Nice roof", 75, sent);
        assertEquals("Nice roof", sent.get().content);

        Answer<DanmaCollectionResult> atStart = new Answer<DanmaCollectionResult>();
        ApiClient.getVideoApi().loadDanmaList(601, 2, 0, atStart);
        // Asked from 0, the list is empty yet reports more to come; asked from 60, it holds the
        // comment sent above, so what comes back depends on the time asked for.
        assertEquals(0, atStart.get().items.size());
        assertEquals(true, atStart.get().hasNext);
        Answer<DanmaCollectionResult> atMinute = new Answer<DanmaCollectionResult>();
        ApiClient.getVideoApi().loadDanmaList(601, 2, 60, atMinute);
        assertEquals("Nice roof", atMinute.get().items.get(0).content);
    }

    @Test
    public void aHeadlineTabListsTheArticlesOfItsType() throws Exception {
        Answer<HeadlineItemsListEntity> tab = new Answer<HeadlineItemsListEntity>();
        // The URL keeps its placeholders unfilled; the type "67" passed after it matches article
        // 501's typeId.
        ApiClient.getResourceApi().loadHeadlines(1, "http://general.service.example/api/m/mc/v6/article/67/list-{deviceType}---{pageNum}-{pageSize}.html",
                "67", tab);
        assertEquals(1, tab.get().getItems().size());
        assertEquals("Update is out", tab.get().getItems().get(0).getTitle());
    }
}
