package com.selbezo.netapi.http;

import static org.junit.Assert.fail;

import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

/** A server on this machine that HttpEngine is pointed at while a test runs. */
public class ServerRule extends ExternalResource {

    private final MockWebServer web = new MockWebServer();

    @Override
    protected void before() throws Throwable {
        web.start();
        HttpEngine.serverHost = "http://" + web.getHostName() + ":" + web.getPort();
    }

    @Override
    protected void after() {
        HttpEngine.serverHost = null;
        try {
            web.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** An answer as the app's server sends it: the JSON in the app's transport coding. */
    public void answer(String json) {
        web.enqueue(new MockResponse().setBody(XorCipher.encrypt(json, CachedValueHolder.getCachedValue())));
    }

    public void enqueue(MockResponse response) {
        web.enqueue(response);
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return web.takeRequest();
    }

    public int getRequestCount() {
        return web.getRequestCount();
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    /** Runs the main thread's queue until done says so (the answers come back there). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
