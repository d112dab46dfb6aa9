/*
 * Opens each of the three audio screens from the home and checks their titles, track lists and Up.
 * It also tests the Podcast Player's playlist manager, which expands the list from an RSS feed,
 * saves it as a JSON file and loads that file on a later start. serve() starts a local HttpServer
 * that answers with the current feed string and points the JVM http proxy properties at it. It
 * also records every manager broadcast, paired with the STATUS the manager has stored in its
 * shared preferences at that moment. stop() undoes all of this, and the tests compare the recorded
 * events with the sequences they expect.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start job (home, each audio screen, Up) and the playlist job of the screens: the track
 * lists, refresh through the manager, and the saved file a later start loads. The example.com
 * addresses reach a local server through the JVM's http proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaylistTest {
    /**
     * Prefix of the manager's broadcast actions and name of its shared preferences.
     */
    private static final String MANAGER = AudioScreens.PREFIX + "Audio616878.PlaylistManager";
    private static final String FILE = "Audio616878_playlist.json";
    /**
     * Built-in podcast tracks, which an expanded list keeps ahead of the feed's episodes.
     */
    private static final List<String> ARRAY_TRACKS = Arrays.asList("Tone", "Episode 1", "Live show");

    private AudioScreens screens;
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Read on the server's thread while tests replace it, hence volatile; each new test instance
     * starts from these two episodes.
     */
    private volatile String feed = feed("Episode 2", "Episode 3");

    @Before
    public void serve() throws Exception {
        screens = new AudioScreens();
        // Port 0 takes any free port, which is then handed to the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response has a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Each manager broadcast with the status the manager has recorded when it arrives.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + ".broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(screens.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // MANAGER.length() + 11 skips the prefix and ".broadcast." (11 characters), so
                // MANAGER + ".broadcast.PLAYLIST_SAVED" with status SAVED is recorded as
                // "PLAYLIST_SAVED SAVED".
                events.add(intent.getAction().substring(MANAGER.length() + 11) + " " + status());
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        screens.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static String feed(String... titles) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Podcast</title>");
        for (String title : titles) {
            // Each title becomes an item whose enclosure file name has spaces turned into hyphens,
            // so "Episode 4" yields "Episode-4.mp3", which the tests look for in the saved file.
            rss.append("<item><title>").append(title).append("</title><enclosure type=\"audio/mpeg\" url=\"http://audio.example.com/podcast/")
                    .append(title.replace(' ', '-')).append(".mp3\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private String status() {
        // Null until the manager has written a status.
        return screens.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null);
    }

    private static List<String> tracks(Activity screen) {
        // Titles come from the adapter, not the views, so rows off screen still count.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static List<String> plus(List<String> first, String... more) {
        List<String> all = new ArrayList<>(first);
        all.addAll(Arrays.asList(more));
        return all;
    }

    private String savedFile() throws Exception {
        // Reads the saved playlist from the app's files directory as UTF-8.
        return new String(Files.readAllBytes(screens.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
    }

    private static MenuItem refreshItem(Audio616878 screen) throws Exception {
        Field field = Audio616878.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        return (MenuItem) field.get(screen);
    }

    // Robolectric does not act on Activity.navigateUpTo, so Up is checked by its arrow, the handled
    // click and the parent intent NavUtils.navigateUpFromSameTask hands to it.
    @Test
    public void eachScreenOpensFromTheHomeWithItsTracksAndLeadsUpBack() {
        // Home rows 0 to 2 open the podcast, radio and music screens; only row 0's expected list
        // is built-in tracks plus feed episodes, the others come from resource arrays.
        Class<?>[] classes = {Audio616878.class, Audio617099.class, Audio617104.class};
        String[] titles = {"Podcast Player", "Radio Player", "Music Player"};
        for (int row = 0; row < 3; row++) {
            AppCompatActivity screen = screens.open(classes[row].asSubclass(AppCompatActivity.class), row).get();
            assertEquals(titles[row], screen.getSupportActionBar().getTitle().toString());
            List<String> expected = row == 0 ? plus(ARRAY_TRACKS, "Episode 2", "Episode 3")
                    : Arrays.asList(screen.getResources().getStringArray(row == 1 ? R.array.Audio617099_track_titles : R.array.Audio617104_track_titles));
            assertEquals(expected, tracks(screen));
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // clickMenuItem returns true only when the screen handled the Up item.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(Home000.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
        }
        // Only the podcast list is expandable: no saved file yet, so its feed is fetched and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), events);
    }

    @Test
    public void refreshExpandsThroughTheManagerAndSavesTheList() throws Exception {
        Audio616878 screen = screens.open(Audio616878.class, 0).get();
        // Events from opening are dropped, and the feed is cut to one episode so the refresh
        // result is told apart from the first expansion.
        events.clear();
        feed = feed("Episode 4");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh is pending, the menu item shows a progress bar; running the started
        // work clears it.
        assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);
        screens.services.runStarted();

        assertNull(refreshItem(screen).getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), events);
        // The refreshed list holds the built-in tracks plus only the new episode, so earlier
        // episodes are replaced rather than kept.
        assertEquals(plus(ARRAY_TRACKS, "Episode 4"), tracks(screen));
        assertTrue(savedFile().contains("Episode-4.mp3"));
    }

    @Test
    public void laterStartLoadsTheSavedFileAndAStaleOneIsExpandedAgain() throws Exception {
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (FileOutputStream out = new FileOutputStream(screens.app.getFileStreamPath(FILE))) {
            // A saved file of two remote tracks owned by Audio616878; loading it fresh shows
            // exactly these two, with no built-in tracks and no expansion.
            out.write(("{\"ownerClassName\":\"" + Audio616878.class.getName() + "\",\"tracks\":["
                    + "{\"uri\":\"" + local + "one.mp3\",\"title\":\"Local one\",\"type\":\"remote\"},"
                    + "{\"uri\":\"" + local + "two.mp3\",\"title\":\"Local two\",\"type\":\"remote\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Audio616878> first = screens.open(Audio616878.class, 0);
        assertEquals(Arrays.asList("Local one", "Local two"), tracks(first.get()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), events);
        // runStarted after closing lets the manager finish before events are cleared.
        first.pause().stop().destroy();
        screens.services.runStarted();
        events.clear();

        File saved = screens.app.getFileStreamPath(FILE);
        // Backdating by 2 × 86400000 ms (two days) makes the next start report STALE and expand
        // the list from the feed again.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Activity second = screens.open(Audio616878.class, 0).get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), events);
        assertEquals(plus(ARRAY_TRACKS, "Episode 2", "Episode 3"), tracks(second));
        assertTrue(savedFile().contains("Episode-3.mp3"));
    }
}
