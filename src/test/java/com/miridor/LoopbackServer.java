package com.miridor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miridor.utils.ServerRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The back end in tests: a server on 127.0.0.1 that ServerRequest is pointed at. */
public class LoopbackServer {

    /** A small PNG, 48 pixels wide. */
    public static final String PNG = "src/main/res/drawable/pushico.png";

    /** The path and query of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Keyed by path with a leading "/"; the query is ignored when matching but kept in requests.
     */
    private final Map<String, Object[]> mAnswers = new ConcurrentHashMap<>();

    private final HttpServer mServer;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, so servers never collide; url() reads the one
        // chosen.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        // Every request made by the app from here on goes to this server; the latest one built
        // wins.
        ServerRequest.sServerUrl = url("");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
    }

    public void answer(String path, int status, byte[] body) {
        // A later answer for the same path replaces the earlier one.
        mAnswers.put("/" + path, new Object[] {status, body});
    }

    public void answer(String path, String json) {
        answer(path, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the PNG at path and gives its address. */
    public String image(String path) throws IOException {
        answer(path, 200, Files.readAllBytes(Paths.get(PNG)));
        return url(path);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        // Unknown paths get 404 with no body, the way a missing image or apk fails.
        Object[] answer = mAnswers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0]});
        byte[] body = (byte[]) answer[1];
        // For HttpServer, -1 means no body; 0 would send a chunked body of any length.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the main looper until no background thread of the app is left (they are the only
     * unnamed threads) and nothing is queued, for ten seconds at the most.
     */
    public static void settle() throws InterruptedException {
        // The cap makes a stuck thread end the wait after ten seconds instead of hanging the test;
        // settle then returns without failing.
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // do-while idles the looper at least once, even if no thread was ever started.
        do {
            Thread.sleep(10);
            main.idle();
        } while ((working() || !main.isIdle()) && System.currentTimeMillis() < end);
    }

    private static boolean working() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-N" is the default name of a thread created without one, which is how the
            // app's request and image threads are made.
            if (thread.getName().matches("Thread-\\d+")) {
                return true;
            }
        }
        return false;
    }
}
