/*
 * Takes a contribution through ApiClient and its contribute API against the local server, seeded
 * with author 7 and users 8 to 10. The author uploads a cover image and a file and submits the
 * resource. Users 8 to 10 then each find it in the review list and approve it. The map list is
 * read before and after the reviews to check that the resource is listed only after them, and a
 * second test checks which reviews are refused.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

/** A contribution: its cover and file uploaded, the resource submitted, reviewed by three users and then listed. */
@RunWith(RobolectricTestRunner.class)
public class ContributeServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8},{\"userId\":9},{\"userId\":10}]}";
    }

    /**
     * Writes a 40 × 30 PNG, uploads it to the temporary images path and returns the first item,
     * whose width and big image URL are used in the submission.
     */
    private ContributeImageItem uploadCover() throws Exception {
        File png = tmp.newFile("cover.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Answer<ContributeUploadImagesResult> cover = new Answer<ContributeUploadImagesResult>();
        ApiClient.getInstance().uploadImages("http://api.example", cookies(), "token-7", 7, "1", "0", png.getAbsolutePath(),
                null, "/pub/app/uploadImagesTemporary", cover);
        return cover.get().getDataItems().get(0);
    }

    /**
     * Uploads the bytes as a file and returns its URL; after publishing, the same bytes must come
     * back from the listed address.
     */
    private String uploadFile(byte[] bytes) throws Exception {
        File zip = tmp.newFile("base.zip");
        Files.write(zip.toPath(), bytes);
        Answer<ContributeUploadFileResult> file = new Answer<ContributeUploadFileResult>();
        ApiClient.getInstance().uploadFile("http://api.example", cookies(), "token-7", 7, "mc/map", zip.getAbsolutePath(), null, file);
        return file.get().getDataItems().get(0).getUrl();
    }

    /**
     * Reads the first page of the map list with every filter empty.
     */
    private MapResourceListItemRespone maps() throws InterruptedException {
        Answer<MapResourceListItemRespone> list = new Answer<MapResourceListItemRespone>();
        ApiClient.getResourceApi().loadResourceList(1, "", "", "", "", 1, list);
        return list.get();
    }

    @Test
    public void aContributionIsPublishedAfterThreeApprovalsWithItsUploadedCoverAndFile() throws Exception {
        signIn(7);
        ContributeImageItem cover = uploadCover();
        assertEquals(40, cover.getImageWidth());
        byte[] bytes = "a world".getBytes("UTF-8");
        String fileUrl = uploadFile(bytes);
        Answer<ContributeSubmitResult> submitted = new Answer<ContributeSubmitResult>();
        // Submits with the cover's big image URL, the uploaded file's URL and the size as a
        // string, here "7" for the 7 bytes of "a world".
        ApiClient.getContributeApi().submitContribute(-1L, -1, "", "A base in the sky", 1, "", "token", "1.2", "5.0", "md5-1",
                "31", "1", "", "", "Sky Base", "Build in the clouds", cover.getBigImageUrl(), String.valueOf(bytes.length), fileUrl,
                Collections.singletonList(cover), submitted);
        submitted.get();
        assertEquals(null, submitted.code);
        // The resource has no reviews yet, so the map list is empty.
        assertTrue(maps().getDataItems().isEmpty());

        long id = 0;
        // Users 8, 9 and 10 each sign in, see the pending resource at the top of their review list
        // and vote 1; the third vote is what publishes it.
        for (long reviewer = 8; reviewer <= 10; reviewer++) {
            signIn(reviewer);
            Answer<ResourceReviewListEntity> waiting = new Answer<ResourceReviewListEntity>();
            ApiClient.getInstance().getLatestReviewList(1, 20, 1, waiting);
            assertEquals("Sky Base", waiting.get().dataItems.get(0).title);
            id = waiting.get().dataItems.get(0).id;
            Answer<JSONObject> vote = new Answer<JSONObject>();
            ApiClient.getContributeApi().submitReview(String.valueOf(id), 1, vote);
            vote.get();
        }

        MapResourceListItemRespone published = maps();
        // The published entry carries the title, the author's nickname and an address that serves
        // back the uploaded bytes.
        assertEquals("Sky Base", published.getDataItems().get(0).getTitle());
        assertEquals("Steve", published.getDataItems().get(0).userSimple.getNickName());
        try (InputStream in = new URL(published.getDataItems().get(0).getAddress()).openStream()) {
            assertEquals("a world", new String(LocalServer.readAll(in), "UTF-8"));
        }
    }

    @Test
    public void theAuthorCannotReviewTheirOwnContributionAndAUserVotesOnce() throws Exception {
        signIn(7);
        Answer<ContributeSubmitResult> submitted = new Answer<ContributeSubmitResult>();
        ApiClient.getContributeApi().submitContribute(-1L, -1, "", "short", 1, "", "token", "1.2", "5.0", "md5-2",
                "31", "1", "", "", "Cave", "desc", "", "1", "/files/cave.zip", null, submitted);
        submitted.get();
        // Takes the new resource's id straight from the server's store, as the first resource
        // titled Cave.
        long id = server.store.first("resources", o -> "Cave".equals(Json.str(o, "title"))).get("id").getAsLong();
        Answer<JSONObject> own = new Answer<JSONObject>();
        // User 7, the author, is still signed in, so their review is refused with 403.
        ApiClient.getContributeApi().submitReview(String.valueOf(id), 1, own);
        own.get();
        assertEquals(Integer.valueOf(403), own.code);

        signIn(8);
        Answer<JSONObject> first = new Answer<JSONObject>();
        ApiClient.getContributeApi().submitReview(String.valueOf(id), 0, first);
        first.get();
        Answer<JSONObject> second = new Answer<JSONObject>();
        // User 8 already voted 0, so a second vote is refused with 409 whatever its value.
        ApiClient.getContributeApi().submitReview(String.valueOf(id), 1, second);
        second.get();
        assertEquals(Integer.valueOf(409), second.code);
    }
}
