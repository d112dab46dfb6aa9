/*
 * Runs StreamInfoTask against a local HttpServer and logs what reaches its callback, in order, as
 * plain strings. The handler reads the status and body fields when each request arrives, so a test
 * changes them between runs, and it notes the path and User-Agent it was asked for. Each run waits
 * for the background work, then idles the main looper, where the callbacks are delivered.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    private HttpServer server;
    private int status;
    private String body;
    /**
     * Path and User-Agent of the last request, joined by a space, e.g. "/7.html Mozilla/5.0".
     */
    private String requested;
    /** What reached the callbacks, in order. */
    private final List<String> calls = new ArrayList<>();

    /** The ItemCallback helpers' shape: figures (or the empty result) plus the error report. */
    private final StreamInfoTask.AudioItemCallback streamCallback = new StreamInfoTask.AudioItemCallback() {
        @Override
        public void onResult(PlaylistResult r) {
            // Compared by reference: only a result that is the same object PlaylistResult.empty()
            // returns is logged as "empty", any other as its figures.
            calls.add(r == PlaylistResult.empty() ? "empty" : r.currentListeners + " " + r.streamStatus + " "
                    + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate
                    + " " + r.getSongTitle());
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html + " " + code);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Executes through the raw base type, as 617104 does, and delivers the result. */
    private List<String> run(InfoTask task, Object param) throws Exception {
        calls.clear();
        // get() blocks until the background step ends; the callbacks run only once the main looper
        // is idled, so without it calls would still be empty.
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void streamFiguresAndErrors() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3?x=1";

        status = 200;
        // The six leading numbers come out as current, status, peak, max, unique and bitrate; the
        // rest, commas included, becomes the trimmed song title.
        body = "<html><body>12,1,30,100,25,128, Artist - Song, Part 2 </body></html>";
        assertEquals(Arrays.asList("12 1 30 100 25 128 Artist - Song, Part 2"),
                run(new StreamInfoTask(streamCallback), uri));
        assertEquals("/7.html Mozilla/5.0", requested);
        // A cancelled task reports nothing, even when its lookup has finished.
        StreamInfoTask cancelled = new StreamInfoTask(streamCallback);
        calls.clear();
        cancelled.execute(uri).get();
        // Cancelled after the lookup finished but before the looper ran, so neither callback
        // fires.
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        body = "<html><body>up,1,30,100,25,128,Song</body></html>";
        // A non-numeric first figure ("up") gives code -1 and then the empty result; a 404 gives
        // -3 and a stopped server -2, each reported with the requested uri.
        assertEquals(Arrays.asList(uri + " -1", "empty"), run(new StreamInfoTask(streamCallback), uri));
        status = 404;
        assertEquals(Arrays.asList(uri + " -3", "empty"), run(new StreamInfoTask(streamCallback), uri));
        server.stop(0);
        server = null;
        assertEquals(Arrays.asList(uri + " -2", "empty"), run(new StreamInfoTask(streamCallback), uri));
    }
}
