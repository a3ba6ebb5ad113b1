/*
 * Checks that ApiClient.uploadTempImage sends a real PNG as a multipart POST to the local
 * ServerRule server and reports back through an ApiCallback2 and a main-looper Handler. The upload
 * helper writes the picture, starts the upload and blocks until either callback has filled
 * answers. Each test then reads answers, progress and the recorded request. One test queues a
 * coded success reply and the other a bare 500 status.
 */
package com.selbezo.core.remote;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.http.ServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload tasks: a picture goes to the server in a multipart form, with its progress. */
@RunWith(RobolectricTestRunner.class)
public class UploadTasksTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /**
     * Holds the parsed result on success or a "code message" string on failure, so one list covers
     * both outcomes and waitFor can stop at its first entry.
     */
    private final List<Object> answers = new ArrayList<Object>();
    /**
     * Each Handler message is kept as "what:obj", which lets a test look for one progress step by
     * plain string match.
     */
    private final List<String> progress = new ArrayList<String>();

    private void upload() throws Exception {
        File picture = dir.newFile("cover.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 40×30 bitmap compressed to PNG gives the upload a real, non-empty image file to send.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The handler is bound to the main looper, which waitFor idles, so progress messages are
        // delivered while the test waits.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.what + ":" + msg.obj);
            }
        };
        // The cookie map turns into the request's Cookie header and the path argument into the
        // request path, as the first test's assertions check.
        ApiClient.getInstance().uploadTempImage("http://upload.example", Collections.singletonMap("sid", "abc"), "tok", 7L,
                "700", "2", picture.getPath(), handler, "/pub/app/uploadImagesTemporary",
                new ApiCallback2<ContributeUploadImagesResult>() {
                    @Override
                    public void onSuccess(ContributeUploadImagesResult result) {
                        answers.add(result);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        answers.add(code + " " + msg);
                    }
                });
        // Returns once either callback has run; ServerRule.waitFor fails the test after ten
        // seconds.
        waitFor(() -> !answers.isEmpty());
    }

    @Test
    public void theCoverIsUploadedAndItsAddressComesBack() throws Exception {
        server.answer("{\"code\":200,\"result\":{\"dataItems\":[{\"bigImageUrl\":\"http://img/1.jpg\",\"imageWidth\":40}]}}");

        upload();

        ContributeUploadImagesResult result = (ContributeUploadImagesResult) answers.get(0);
        assertEquals("http://img/1.jpg", result.getDataItems().get(0).getBigImageUrl());
        RecordedRequest request = server.takeRequest();
        assertEquals("/pub/app/uploadImagesTemporary", request.getPath());
        assertEquals("sid=abc", request.getHeader("Cookie"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"type\""));
        assertTrue(body.contains("name=\"accessToken\""));
        // The part is named cover_image.jpg although the local file is cover.png, so the sent file
        // name comes from the upload code and not from the file.
        assertTrue(body.contains("name=\"uploadImages\"; filename=\"cover_image.jpg\""));
        // A message with what 4 whose object ends in ",100" marks the finished cover upload.
        assertTrue(progress.contains("4:封面图片,100"));
    }

    @Test
    public void aServerErrorFailsTheUploadWithItsMessage() throws Exception {
        // enqueue sends the 500 as it stands, with no body to decode.
        server.enqueue(new MockResponse().setResponseCode(500));

        upload();

        // The callback gets code 0 and a fixed failure text, not the HTTP status 500.
        assertEquals("0 抱歉！服务器异常，发布失败，请重新发布。", answers.get(0));
    }
}
