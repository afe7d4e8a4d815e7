package com.miridor.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.miridor.LoopbackServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make BitmapFactory decode real pixels, so widths can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    private final LoopbackServer mServer;

    /**
     * Shared by all callbacks and cleared with setLength(0) between calls in one test.
     */
    private final StringBuilder mAnswer = new StringBuilder();

    public UtilsTest() throws Exception {
        mServer = new LoopbackServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String request(String action) throws InterruptedException {
        ServerRequest request = new ServerRequest(action);
        // A space and an "&" show that values are encoded and cannot split the query.
        request.addGetParam("q", "a b&c");
        request.execute(new ServerRequest.OnRequestCompleteListener() {
            @Override
            public void onSuccess(Object result) {
                mAnswer.append("success ").append(((JSONObject) result).optString("key"));
            }

            @Override
            public void onNetworkUnavailable() {
                mAnswer.append("unavailable");
            }

            @Override
            public void onError(int statusCode, String errorType, String error) {
                mAnswer.append(statusCode).append(" ").append(errorType);
            }
        });
        LoopbackServer.settle();
        return mAnswer.toString();
    }

    private String loadImage(String url, int sampleSize) throws InterruptedException {
        new ImageLoader().loadImage(RuntimeEnvironment.getApplication(), url, sampleSize,
                new ImageLoader.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(Drawable drawable) {
                        mAnswer.append(((BitmapDrawable) drawable).getBitmap().getWidth());
                    }

                    @Override
                    public void onError() {
                        mAnswer.append("error");
                    }
                });
        LoopbackServer.settle();
        return mAnswer.toString();
    }

    @Test
    public void jsonAnswerReachesOnSuccessAndQueryIsEncoded() throws Exception {
        mServer.answer("show_ad", "{\"key\": \"value\"}");
        assertEquals("success value", request("show_ad"));
        // The space becomes "+" and "&" becomes "%26".
        assertEquals("/show_ad?q=a+b%26c", mServer.requests.get(0));
    }

    @Test
    public void failedRequestsReachOnErrorOrOnNetworkUnavailable() throws Exception {
        mServer.answer("status", 500, "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("500 http", request("status"));
        mAnswer.setLength(0);
        mServer.answer("text", 200, "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("200 json", request("text"));
        mAnswer.setLength(0);
        mServer.stop();
        // With the server stopped the connection is refused and no status is ever read, so it
        // counts as no network.
        assertEquals("unavailable", request("show_ad"));
    }

    @Test
    public void imageLoadsAsBitmapDrawableAtTheSampleSize() throws Exception {
        ImageLoader.init();
        String url = mServer.image("image.png");
        // Sample size 0 decodes the 48-pixel PNG at full width.
        assertEquals("48", loadImage(url, 0));
        mAnswer.setLength(0);
        // Comes back 24, not 48, because the cache key holds the sample size and the full-size
        // bitmap is not reused.
        assertEquals("24", loadImage(url, 2));
    }

    @Test
    public void imageThatCannotLoadReachesOnError() throws Exception {
        // A 404 reaches onError, not an exception.
        assertEquals("error", loadImage(mServer.url("missing.png"), 0));
        mAnswer.setLength(0);
        mServer.answer("text.png", 200, "not an image".getBytes(StandardCharsets.UTF_8));
        // A 200 with bytes that aren't an image also ends in onError.
        assertEquals("error", loadImage(mServer.url("text.png"), 0));
    }
}
