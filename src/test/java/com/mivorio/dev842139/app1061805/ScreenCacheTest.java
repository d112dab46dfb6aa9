/*
 * Opens the Audio617104 screen through AudioScreens and drives cache jobs on its remote track Song
 * from the track's context menu, checking the row's status and progress bar, the cached file, the
 * shared cache map and playback. A local HttpServer set as the HTTP proxy answers Song's URL in
 * the mode the reply field picks; the slow mode sends part of a large body and waits on a latch so
 * a download can be caught midway. Started services are run through screens.services at chosen
 * points, so state can be checked between steps.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache jobs on the Music Player (home row 2): its remote track Song (row 1), served by a local proxy. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    private static final String SONG = "http://audio.example.com/music/song.mp3";
    private static final String SHARED = "audio_cache.dat";
    /**
     * Body of a normal reply; a downloaded file must hold exactly these bytes.
     */
    private static final byte[] BODY = "ID3 song".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * halfSent opens once the slow reply has sent its first part; resume lets it send the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Volatile because the server thread reads it; "404", "html" and "slow" pick those replies,
     * anything else serves BODY as audio/mpeg.
     */
    private volatile String reply = "mp3";
    private HttpServer server;
    private AudioScreens screens;
    private ActivityController<Audio617104> controller;
    private Audio617104 screen;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run inline on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Emptied before each test so registrations do not carry over between tests in the same
        // JVM.
        AudioCacheService.registerCache(SHARED, null); // the registry is static
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            if (reply.equals("404")) {
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (reply.equals("html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("<p".getBytes());
            } else if (reply.equals("slow")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // Declares 5 MiB (5 << 20) but writes 2 MiB first, and the other 3 MiB only after
                // resume opens or ten seconds pass.
                exchange.sendResponseHeaders(200, 5 << 20);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[2 << 20]);
                out.flush();
                halfSent.countDown();
                try {
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(new byte[3 << 20]);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        open();
    }

    @After
    public void tearDown() {
        // Opening resume first frees a slow reply still waiting, so the server can stop.
        resume.countDown();
        screens.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void open() {
        screens = new AudioScreens();
        // The controller is kept so tests can move the screen through its lifecycle.
        controller = screens.open(Audio617104.class, 2);
        screen = controller.get();
    }

    private void close() {
        controller.pause().stop().destroy();
        cache().onDestroy();
    }

    private AudioCacheService cache() {
        return screens.services.get(AudioCacheService.class);
    }

    /** Song's entry of this group in its track menu, or null when the row does not offer it. */
    private MenuItem entry(int group) {
        // Song's context menu (adapter position 1) is built fresh each time so it reflects the
        // current cache state; the first item of the group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreatePlaylistContextMenu(menu, 1);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group) {
        MenuItem item = entry(group);
        assertNotNull("track menu offers " + group, item);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Song's row as drawn now. */
    private View row() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 480 by 800 measure and layout make the RecyclerView create holders for the
        // visible rows, position 1 included.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    /** The row's cache status ("" when none shows), with "+bar" while its progress bar shows. */
    private String status() {
        View row = row();
        TextView status = row.findViewById(R.id.track_row_status);
        // E.g. "Downloading…+bar" while a download runs, "Downloaded" after it, "" when nothing
        // shows.
        return (status.getVisibility() == View.VISIBLE ? status.getText().toString() : "")
                + (row.findViewById(R.id.track_row_progress).getVisibility() == View.VISIBLE ? "+bar" : "");
    }

    private void download() {
        // Group 12 starts the download job; runStarted then runs it to the end.
        choose(12);
        screens.services.runStarted();
    }

    @Test
    public void downloadShowsProgressThenKeepsAndSavesTheFile() throws Exception {
        choose(12);
        assertEquals("Downloading…+bar", status());
        // The shared map is not written before the job has run.
        assertFalse(app.getFileStreamPath(SHARED).exists());
        screens.services.runStarted();

        assertEquals("Downloaded", status());
        File file = new File(cache().getFilePath(SONG));
        // The file lies under the cache folder and holds the served bytes, and the map read back
        // from disk lists Song as cached.
        assertTrue(file.getPath().startsWith(cache().getCacheFolder()));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        try (FileInputStream in = app.openFileInput(SHARED)) {
            assertTrue(AudioCacheMap.read(in).isCached(SONG));
        }
        // Once cached, the menu offers groups 15 and 19 and no longer offers 12.
        assertNotNull(entry(15));
        assertNotNull(entry(19));
        assertNull(entry(12));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        choose(11);
        screens.playable(cache().getFilePath(SONG), 1500);
        // Group 11 downloads and then plays: once the job runs, the audio service plays Song's uri
        // without streaming it.
        screens.services.runStarted();

        AudioService audio = screens.services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(SONG, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelEndsARunningDownloadWithoutAFile() throws Exception {
        reply = "slow";
        choose(12);
        screens.services.deliverStarted(); // the download runs on while the screen is used
        // Waits until 2 MiB have been sent, so the job is truly in progress when the cancel
        // arrives.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        assertEquals("Downloading…+bar", status());
        // Group 13 cancels; its job is delivered while the download still blocks, then resume lets
        // the reply end and the remaining work runs.
        choose(13);
        screens.services.deliverStarted();
        resume.countDown();
        screens.services.runStarted();

        // A cancelled job leaves no status, no file and no toast, and the menu offers the download
        // again.
        assertEquals("", status());
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(SONG).state);
        assertFalse(new File(cache().getFilePath(SONG)).exists());
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(entry(12));
    }

    @Test
    public void aDownloadLeftMidWayIsKeptAndPlaysFromTheCacheWhenTheScreenOpensAgain() throws Exception {
        reply = "slow";
        choose(12);
        screens.services.deliverStarted();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        assertEquals("Downloading…+bar", status());
        controller.pause().stop(); // Home: the screen unbinds the services
        resume.countDown();
        screens.services.runStarted();

        // Reopening shows the download finished while the screen was stopped, and group 15 then
        // plays it without streaming.
        controller = screens.open(Audio617104.class, 2);
        screen = controller.get();
        assertEquals("Downloaded", status());
        screens.playable(cache().getFilePath(SONG), 1500);
        choose(15);
        screens.services.runStarted();
        assertTrue(screens.services.get(AudioService.class).isPlaying());
        assertFalse(screens.services.get(AudioService.class).isStreaming());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download();
        String path = cache().getFilePath(SONG);
        // Group 19 deletes the cached file and clears the row's status.
        choose(19);

        assertEquals("", status());
        assertFalse(new File(path).exists());
        assertNull(entry(19));
    }

    @Test
    public void theCacheSurvivesARestart() {
        download();
        // close ends the activity and the cache service; with the registry then emptied,
        // "Downloaded" can only come from what was saved to disk.
        close();
        screens.services.runStarted();
        AudioCacheService.registerCache(SHARED, null); // a new process starts with an empty registry

        open();
        assertEquals("Downloaded", status());
        assertNotNull(entry(15));
    }

    @Test
    public void refusedTypesAndServerErrorsShowTheirMessage() {
        // Each pair is a reply mode and text the toast must contain: the refused content type, or
        // the status code.
        for (String[] error : new String[][]{{"html", "text/html"}, {"404", "404"}}) {
            reply = error[0];
            download();
            assertTrue(ShadowToast.getTextOfLatestToast().contains(error[1]));
            assertEquals("Download failed", status());
        }
    }
}
