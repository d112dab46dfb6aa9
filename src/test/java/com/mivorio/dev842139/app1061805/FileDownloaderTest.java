package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev842139.app1061805.";
    private static final byte[] BODY = "ID3 sound bytes".getBytes();
    private HttpServer server;
    private FileDownloader downloader;
    private final List<Intent> broadcasts = new ArrayList<>();
    private File target;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        // Sends 2 MiB, cancels the download as it runs, then sends 2 MiB more.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[2 << 20]);
            out.flush();
            downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                    .putExtra(PREFIX + "extra.FROM_URI", url("/long.mp3")), 0, 2);
            out.write(new byte[3 << 20]);
            exchange.close();
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        target = new File(context.getCacheDir(), "track.mp3");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url(path))
                .putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath())
                .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            actions.add(b.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsTheFileAndReportsProgress() throws Exception {
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download("/track.mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        Intent progress = broadcasts.get(1);
        assertEquals(BODY.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        assertEquals(List.of("DOWNLOADING", "ERROR"), download("/page.html"));
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void reportsAServerError() {
        assertEquals(List.of("DOWNLOADING", "ERROR"), download("/missing.mp3"));
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        List<String> actions = download("/long.mp3");
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(target.exists());
    }
}
