/*
 * Runs the service against a loopback HTTP server that answers every request with BODY as
 * audio/mpeg, and records the service's local broadcasts. Each test starts the service on the
 * SHARED cache through ServiceRunner, lets started work run with runStarted, then checks the
 * broadcasts, the item state and the cache file written to app storage.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app1061805.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its workers and FileDownloader, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev842139.app1061805.";
    /**
     * Name of the cache file in the app's private files, read back by savedMap.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final byte[] BODY = "ID3 cached sound".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceRunner runner;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static and outlives a test.
        AudioCacheService.registerCache(SHARED, null);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The exact length is declared, so the client receives a complete body of BODY.length
            // bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager delivers an intent only if the filter lists all of its categories,
        // so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCache();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Ends the service so its receivers and registered cache do not carry into the next test.
        cache.onDestroy();
        server.stop(0);
    }

    private void startCache() {
        runner = new ServiceRunner();
        cache = runner.get(AudioCacheService.class);
        // The cache is chosen before the first run, so the started work loads SHARED.
        cache.switchTo(SHARED);
        runner.runStarted();
        broadcasts.clear(); // ERROR for the cache file not found on the first start
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Strips the shared prefix, leaving e.g. DOWNLOADED.
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private AudioCacheMap savedMap(String name) throws IOException {
        // Reads the committed map straight from disk, apart from the service's in-memory state.
        try (FileInputStream in = app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void aFinishedDownloadOutlastsALateCancelAndASecondRequest() {
        String uri = url("/a.mp3");
        cache.startDownload(uri, false, false, null);
        cache.cancelDownload(uri); // reaches the downloader once the download has ended
        // Runs the download and the queued cancel; the finished file must not turn into an ERROR.
        runner.runStarted();
        assertFalse(actions().contains("ERROR"));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);

        // Asked again, the file on disk is kept and the service does not stay in the foreground.
        assertTrue(cache.startDownload(uri, false, false, null));
        runner.runStarted();
        // The second request finds the file cached, so the service leaves the foreground instead
        // of downloading again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void autoplayIsSentWhenTheUpdaterCommitsToAnotherCache() throws Exception {
        String uri = url("/b.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.startDownload(uri, false, true, play);
        // The download finishes for a cache that is no longer current, so AudioCacheUpdater commits it.
        cache.switchTo("other_cache.dat");
        runner.runStarted();

        // The play PendingIntent fired as an app broadcast, so autoplay reached its target.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(actions().contains("DOWNLOADED"));
        // The item went to SHARED's saved file, not to the now-current cache.
        assertFalse(cache.containsItem(uri));
        CacheItem saved = savedMap(SHARED).getItem(uri);
        assertTrue(saved.keep && new File(saved.fileName).exists());
        assertEquals(CacheState.DOWNLOADED, saved.state);
    }
}
