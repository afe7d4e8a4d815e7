package com.miridor.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET request to one action of the back end. It runs off the main thread and answers on it.
 */
public class ServerRequest {

    /**
     * Exactly one of these runs per execute(), always on the main thread.
     */
    public interface OnRequestCompleteListener {
        void onSuccess(Object result);

        void onNetworkUnavailable();

        /**
         * errorType is "http" for a status other than 200, with the status line's message as
         * error, and "json" for a 200 whose body doesn't parse.
         */
        void onError(int statusCode, String errorType, String error);
    }

    /** The back end's base address; the real one is not in this code. */
    public static String sServerUrl = "http://localhost:8080/";

    private final String mAction;

    private final StringBuilder mQuery = new StringBuilder();

    public ServerRequest(String action) {
        mAction = action;
    }

    /**
     * Parameters are sent in the order added; both name and value are form-encoded, so "a b&c"
     * travels as "a+b%26c".
     */
    public void addGetParam(String name, String value) {
        try {
            // The first parameter opens the query with "?" and later ones join with "&".
            mQuery.append(mQuery.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append("=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The base address, action and query are fixed here, so later calls to addGetParam don't
     * change a request already running.
     */
    public void execute(final OnRequestCompleteListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String url = sServerUrl + mAction + mQuery;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 0 means no response was read, and that is reported as onNetworkUnavailable.
                int status = 0;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    // Only a 200 body is read; for other codes the status line's message stands in
                    // for the text.
                    body = code == 200 ? read(connection.getInputStream()) : connection.getResponseMessage();
                    // Set only after the body is read, so a read that fails midway still counts as
                    // no network, never as a half-read success.
                    status = code;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final int statusCode = status;
                final String text = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checks run in this order: no response, then a status other than 200,
                        // then a body that isn't a JSON object.
                        if (statusCode == 0) {
                            listener.onNetworkUnavailable();
                        } else if (statusCode != 200) {
                            // Any status other than 200, including other 2xx codes, is an error.
                            listener.onError(statusCode, "http", text);
                        } else {
                            JSONObject result;
                            try {
                                // Only a JSON object succeeds; a top-level array or plain text
                                // gives a "json" error.
                                result = new JSONObject(text);
                            } catch (JSONException e) {
                                listener.onError(statusCode, "json", e.getMessage());
                                return;
                            }
                            listener.onSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads to the end of the stream and closes it; the whole body is held in memory.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
