/*
 * Exercises Playlist directly: moving with next and previous under each repeat mode, shuffling
 * with a seeded random source, saving and loading JSON through PlaylistFile, and building from
 * arrays whose feed entries are fetched from a local HttpServer and expanded into tracks. Helpers
 * build a playlist of n plain files and play it through with manual next calls, recording each
 * index.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivorio.dev842139.app1061805.AudioItem.TrackType;
import com.mivorio.dev842139.app1061805.Playlist.AdvanceReason;
import com.mivorio.dev842139.app1061805.Playlist.PlaybackOrder;
import com.mivorio.dev842139.app1061805.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app1061805.Playlist.PlaylistFile;
import com.mivorio.dev842139.app1061805.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final AdvanceReason MANUAL = AdvanceReason.MANUAL;
    private static final AdvanceReason ENDED = AdvanceReason.TRACK_ENDED;
    /**
     * The channel has an image url with its own link, a separate channel link and two categories;
     * the first item has an image enclosure before its audio one, the second has no enclosure and
     * the third a video one.
     */
    private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><image><url>https://show.example.com/art.png</url><link>https://other.example.com/</link></image>"
            + "<link>https://show.example.com/</link><description>About</description>"
            + "<itunes:author>Ann</itunes:author><category>News</category><category>Tech</category>"
            + "<item><title>One</title><description>First</description><itunes:author>Bob</itunes:author>"
            + "<enclosure url=\"https://show.example.com/1.jpg\" type=\"image/jpeg\"/>"
            + "<enclosure url=\"https://show.example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Two</title><enclosure url=\"https://show.example.com/2.m4v\" type=\"video/mp4\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tracks are t0.mp3, t1.mp3 and so on, with no titles, descriptions or types.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
        }
        return new PlaylistBuilder("id", "name").addTracks(files, null, null, null).build();
    }

    private static List<Integer> playThrough(Playlist playlist) {
        // Starts with the current index, then adds the index after each successful next(MANUAL)
        // until it returns false.
        List<Integer> visited = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.next(MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    private static void assertMove(boolean moved, int index, boolean result, Playlist playlist) {
        assertEquals(moved, result);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist empty = playlist(0);
        assertMove(false, -1, empty.next(MANUAL), empty);
        assertNull(empty.getCurrentItem());

        Playlist playlist = playlist(3);
        // Index 7 is past the last of three tracks, yet the index is not -1 and play-through
        // starts at 0.
        playlist.setCurrentIndex(7);
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(Arrays.asList(0, 1, 2), playThrough(playlist));
        // Repeat OFF at the last track: an ended track does not advance.
        assertMove(false, 2, playlist.next(ENDED), playlist);
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track on TRACK_ENDED, but a manual next wraps from 2 to 0 and
        // previous wraps from 0 to 2.
        assertMove(true, 2, playlist.next(ENDED), playlist);
        assertMove(true, 0, playlist.next(MANUAL), playlist);
        assertMove(true, 2, playlist.previous(), playlist);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an ended last track (2) to the first (0).
        assertMove(true, 0, playlist.next(ENDED), playlist);
        playlist.repeatMode = RepeatMode.OFF;
        // With OFF again, previous at index 0 does not move.
        assertMove(false, 0, playlist.previous(), playlist);
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndVisitsEachOnce() {
        // The random source is set through a static method, so seeding it here fixes the order the
        // next shuffle draws.
        Playlist.setRandom(new Random(42));
        Playlist playlist = playlist(6);
        Playlist twin = playlist(6);
        playlist.setCurrentIndex(3);
        playlist.playbackOrder = PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        // The twin is still in sequential order, so differing from it shows the shuffle changed
        // the order.
        assertFalse(twin.hasSameOrder(playlist));
        List<Integer> order = playThrough(playlist);
        // Six distinct indices over six tracks: each track is visited once.
        assertEquals(6, new HashSet<>(order).size());

        twin.setCurrentIndex(3);
        twin.playbackOrder = PlaybackOrder.SHUFFLE;
        // Same seed and same starting track, so the twin draws the same order.
        Playlist.setRandom(new Random(42));
        twin.shuffle();
        assertTrue(twin.hasSameOrder(playlist));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS an ended last shuffled track wraps to the shuffle's first, the track
        // current when shuffle() ran (3).
        assertMove(true, 3, playlist.next(ENDED), playlist);
        playlist.playbackOrder = PlaybackOrder.SEQUENTIAL;
        // Back in sequential order, next moves from index 3 to 4.
        assertMove(true, 4, playlist.next(MANUAL), playlist);
    }

    @Test
    public void fileRoundTripsAndReadsAHandWrittenList() throws Exception {
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.name = "Audio616878/playlist_0";
        builder.ownerClassName = "owner.Screen";
        builder.playbackOrder = PlaybackOrder.SHUFFLE;
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.author = "Ann";
        // Three files, two titles, no descriptions, and only the third given a type ("stream").
        Playlist original = builder.addTracks(new String[] {"tone.mp3", "https://a.example.com/1.mp3", "http://r.example.com:8000/"},
                new String[] {"Tone", "One"}, null, new String[] {null, null, "stream"}).build();
        original.setCurrentIndex(2);
        original.getItem(0).artist = "Mivorio";
        // The reloaded copy keeps the repeat mode, author, an item's artist and track type, and
        // matches the original until its current track moves.
        new PlaylistFile(original).save(app, "list.json");

        PlaylistFile file = new PlaylistFile();
        file.load(app, "list.json");
        Playlist loaded = file.getPlaylist(app);
        // matches takes the current track into account, since one next call makes the copies
        // differ.
        assertTrue(loaded.matches(original));
        assertEquals(Playlist.PlaylistSource.FILE, loaded.source);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Ann", loaded.author);
        assertEquals("Mivorio", loaded.getItem(0).artist);
        assertEquals(TrackType.STREAM, loaded.getItem(2).type);
        loaded.next(MANUAL);
        assertFalse(loaded.matches(original));

        // A minimal hand-written file with uris and one title loads at index 0, with a bare file
        // name typed ASSET and an http uri typed REMOTE.
        try (OutputStream out = app.openFileOutput("hand.json", 0)) {
            out.write("{\"tracks\": [{\"uri\": \"tone.mp3\"}, {\"uri\": \"http://127.0.0.1:9/a.mp3\", \"title\": \"A\"}]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        file.load(app, "hand.json");
        Playlist hand = file.getPlaylist(app);
        assertEquals(0, hand.getCurrentIndex());
        assertEquals(TrackType.ASSET, hand.getItem(0).type);
        assertEquals(TrackType.REMOTE, hand.getItem(1).type);
        assertEquals(Arrays.asList(0, 1), playThrough(hand));

        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        // Truncated JSON: load reports failure through hasFailed instead of throwing, and no
        // playlist results.
        file.load(app, "bad.json");
        assertTrue(file.hasFailed());
        assertNull(file.getPlaylist(app));
        // A missing file, by contrast, makes load throw FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new PlaylistFile().load(app, "none.json"));
        PlaylistFile cancelled = new PlaylistFile();
        // A loader already marked CANCELLED stays cancelled through load and yields no playlist.
        cancelled.state = PlaylistFile.LoaderState.CANCELLED;
        cancelled.load(app, "list.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }

    @Test
    public void builderExpandsFeedsAndKeepsOtherTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves FEED at /feed.xml, a 404 at /gone.xml and a truncated rss document on any other
        // path, such as /bad.xml.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/feed.xml") ? FEED : "<rss><channel><item>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/gone.xml") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            PlaylistBuilder builder = new PlaylistBuilder("id", "name");
            builder.author = "Preset";
            Playlist playlist = builder.addTracks(
                    new String[] {"tone.mp3", "https://a.example.com/1.mp3", "http://r.example.com:8000/", base + "/feed.xml"},
                    new String[] {"Tone", "One", "Live", "Feed"}, null, new String[] {"asset", "remote", "stream", "feed"}).build();
            // Three direct tracks plus two from the feed: the item without an enclosure is dropped
            // and the feed entry is replaced by its items.
            assertEquals(5, playlist.size());
            TrackType[] types = {TrackType.ASSET, TrackType.REMOTE, TrackType.STREAM, TrackType.REMOTE, TrackType.REMOTE};
            for (int i = 0; i < types.length; i++) {
                assertEquals(types[i], playlist.getItem(i).type);
            }
            AudioItem first = playlist.getItem(3);
            // The audio enclosure is taken over the item's earlier image enclosure.
            assertEquals("https://show.example.com/1.mp3", first.uri);
            assertEquals("One", first.title);
            assertEquals("First", first.description);
            assertEquals("Bob", first.artist);
            assertEquals("https://show.example.com/2.m4v", playlist.getItem(4).uri);
            // The preset author wins over the channel's itunes:author; the first category, the
            // image url and the channel link, not the image's own link, fill the rest.
            assertEquals("Preset", playlist.author);
            assertEquals("About", playlist.description);
            assertEquals("News", playlist.category);
            assertEquals("https://show.example.com/art.png", playlist.artwork);
            assertEquals("https://show.example.com/", playlist.homeUrl);
            assertEquals("id", playlist.id);

            for (String failing : new String[] {"/gone.xml", "/bad.xml"}) {
                // A feed that returns 404 or cannot be parsed makes build return null, not a
                // partial playlist.
                assertNull(new PlaylistBuilder("id", "name")
                        .addTracks(new String[] {base + failing}, null, null, new String[] {"feed"}).build());
            }
            PlaylistBuilder cancelled = new PlaylistBuilder("id", "name");
            // Cancelling before tracks are added also makes build return null.
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {"tone.mp3"}, null, null, null).build());
        } finally {
            server.stop(0);
        }

        assertTrue(Playlist.isExpandable(app, R.array.Audio616878_track_types, R.array.Audio616878_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio617099_track_types, R.array.Audio617099_track_files));
        // Resource id 0 gives false rather than an exception.
        assertFalse(Playlist.isExpandable(app, 0, 0));
        Playlist shipped = new PlaylistBuilder(app).addTracks(app, R.array.Audio616878_track_files,
                R.array.Audio616878_track_titles, R.array.Audio616878_track_descriptions, R.array.Audio616878_track_types).build();
        assertEquals("tone.mp3", shipped.getItem(0).uri);
        assertEquals(TrackType.REMOTE, shipped.getItem(3).type);
    }
}
