package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService with its workers and FileDownloader, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev842139.app1061805.";
    private static final String SHARED = "audio_cache.dat";
    private static final byte[] BODY = "ID3 cached sound".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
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
        // FileDeleteTask runs inline; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static and outlives a test.
        AudioCacheService.registerCache(SHARED, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/page.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("<p".getBytes());
            } else if (path.equals("/long.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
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
            } else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "SAVED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCache();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        server.stop(0);
    }

    private void startCache() {
        runner = new ServiceRunner();
        cache = runner.get(AudioCacheService.class);
        cache.switchTo(SHARED);
        runner.runStarted();
        broadcasts.clear(); // ERROR for the cache file not found on the first start
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private AudioCacheMap savedMap(String name) throws IOException {
        try (FileInputStream in = app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCache() throws Exception {
        String uri = url("/a.mp3");
        assertTrue(cache.startDownload(uri, false, false, null));
        runner.runStarted();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.keep);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(cache.getFilePath(uri).startsWith(cache.getCacheFolder()));
        CacheItem saved = savedMap(SHARED).getItem(uri);
        assertTrue(saved.keep);
        assertEquals(CacheState.DOWNLOADED, saved.state);
    }

    @Test
    public void autoplayIsSentWhenTheUpdaterCommitsToAnotherCache() throws Exception {
        String uri = url("/b.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.startDownload(uri, false, true, play);
        // The download finishes for a cache that is no longer current, so AudioCacheUpdater commits it.
        cache.switchTo("other_cache.dat");
        runner.runStarted();

        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(cache.containsItem(uri));
        CacheItem saved = savedMap(SHARED).getItem(uri);
        assertTrue(saved.keep && new File(saved.fileName).exists());
        assertEquals(CacheState.DOWNLOADED, saved.state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/long.mp3");
        cache.startDownload(uri, false, false, null);
        // The downloader works in the background while the cancel arrives; its stopSelf() ends it.
        runner.deliverStarted();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        runner.deliverStarted();
        resume.countDown();
        runner.runStarted();

        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/c.mp3");
        cache.startDownload(uri, false, false, null);
        runner.runStarted();
        String path = cache.getFilePath(uri);
        broadcasts.clear();

        assertTrue(cache.deleteCachedFile(uri));
        runner.idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(List.of("DELETED"), actions());
        assertEquals(path, broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void theCacheSurvivesARestartAndAbsorbsAScreenCache() throws Exception {
        String shared = url("/d.mp3");
        cache.startDownload(shared, false, false, null);
        runner.runStarted();
        AudioCacheMap screen = new AudioCacheMap(1024, null);
        screen.setPath("http://h/screen.mp3", "/screen.mp3");
        screen.setDownloaded("http://h/screen.mp3", true);
        try (OutputStream out = app.openFileOutput("Audio616878_cache.dat", Context.MODE_PRIVATE)) {
            screen.write(out);
        }
        cache.onDestroy();
        AudioCacheService.registerCache(SHARED, null); // a new process starts with an empty registry

        startCache();
        cache.loadAndMerge("Audio616878_cache.dat");
        runner.runStarted();
        assertTrue(cache.isInCache(shared));
        assertTrue(cache.isInCache("http://h/screen.mp3"));
        assertFalse(app.getFileStreamPath("Audio616878_cache.dat").exists());
        cache.onDestroy();
        runner.runStarted();
        assertTrue(savedMap(SHARED).isCached("http://h/screen.mp3"));
    }

    @Test
    public void refusedTypesAndServerErrorsEndInError() {
        String[][] cases = {{"/page.html", "text/html"}, {"/missing", "404"}};
        for (String[] c : cases) {
            broadcasts.clear();
            cache.startDownload(url(c[0]), false, false, null);
            runner.runStarted();
            assertEquals(CacheState.ERROR, cache.getItem(url(c[0])).state);
            Intent error = broadcasts.get(actions().indexOf("ERROR"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
        }
    }
}
