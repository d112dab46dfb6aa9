package com.mivorio.dev842139.app1061805;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    private HttpServer server;
    private int status;
    private String body;
    private String requested;
    /** What reached the callbacks, in order. */
    private final List<String> calls = new ArrayList<>();

    /** The $16 helpers' shape: figures (or the empty result) plus the error report. */
    private final StreamInfoTask.AudioItemCallback streamCallback = new StreamInfoTask.AudioItemCallback() {
        @Override
        public void onResult(PlaylistResult r) {
            calls.add(r == PlaylistResult.empty() ? "empty" : r.currentListeners + " " + r.streamStatus + " "
                    + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate
                    + " " + r.getSongTitle());
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html + " " + code);
        }
    };

    /** The $17 helpers' shape. */
    private final DialogCallback dialogCallback = new DialogCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo i) {
            calls.add(i == null ? "null" : i.title + " " + i.artist + " " + i.album + " " + i.year);
        }
    };

    /** The shape of 616878's and 617104's inline callbacks, which pass every lookup to onResult. */
    private final InfoTask.Callback resultCallback = new InfoTask.Callback() {
        @Override
        public void onResult(PlaylistResult r) {
            calls.add(r == PlaylistResult.empty() ? "empty" : "figures");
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
        body = "<html><body>12,1,30,100,25,128, Artist - Song, Part 2 </body></html>";
        assertEquals(Arrays.asList("12 1 30 100 25 128 Artist - Song, Part 2"),
                run(new StreamInfoTask(streamCallback), uri));
        assertEquals("/7.html Mozilla/5.0", requested);
        // A cancelled task reports nothing, even when its lookup has finished.
        StreamInfoTask cancelled = new StreamInfoTask(streamCallback);
        calls.clear();
        cancelled.execute(uri).get();
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        body = "<html><body>12,1,30,100,25</body></html>";
        assertEquals(Arrays.asList(uri + " -1", "empty"), run(new StreamInfoTask(streamCallback), uri));
        body = "<html><body>up,1,30,100,25,128,Song</body></html>";
        assertEquals(Arrays.asList(uri + " -1", "empty"), run(new StreamInfoTask(streamCallback), uri));
        status = 404;
        assertEquals(Arrays.asList(uri + " -3", "empty"), run(new StreamInfoTask(streamCallback), uri));
        server.stop(0);
        server = null;
        assertEquals(Arrays.asList(uri + " -2", "empty"), run(new StreamInfoTask(streamCallback), uri));
    }

    @Test
    public void assetTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The retriever shadow reads no file: it answers by data source, keyed here by start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        AssetFileDescriptor tone = context.getAssets().openFd("tone.mp3");
        DataSource toneSource = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(toneSource, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, METADATA_KEY_YEAR, "2026");

        assertEquals(Arrays.asList("Tone Mivorio Samples 2026"), run(new AssetInfoTask(dialogCallback), tone));
        assertEquals(Arrays.asList("empty"),
                run(new AssetInfoTask(resultCallback), context.getAssets().openFd("tone.mp3")));

        File file = new File(context.getCacheDir(), "broken.mp3");
        Files.write(file.toPath(), "not audio".getBytes());
        AssetFileDescriptor broken = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, file.length()),
                new IllegalArgumentException("setDataSource failed"));
        assertEquals(Arrays.asList("null"), run(new AssetInfoTask(dialogCallback), broken));
    }

    @Test
    public void remoteTags() throws Exception {
        String url = "http://localhost/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2025");
        assertEquals(Arrays.asList("Remote null null 2025"), run(new RemoteInfoTask(dialogCallback), url));

        String missing = "http://localhost/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        assertEquals(Arrays.asList("null"), run(new RemoteInfoTask(dialogCallback), missing));
        // 617099's shape switches on the type itself.
        final Object[] got = new Object[1];
        new RemoteInfoTask(new InfoTask.Callback() {
            @Override
            public void onInfoReady(InfoType type, Object[] results) {
                got[0] = type + " " + Arrays.toString(results);
            }
        }).execute(new String[]{missing}).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BAD_INFO [" + missing + ", -2]", got[0]);
    }
}
