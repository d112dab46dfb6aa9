/*
 * Drives each of five playlist manager services by intent and checks the broadcasts they send
 * back. For each manager it derives the action prefix, file name and preferences name from the
 * class's simple name, registers a local receiver for that prefix, and reaches the manager's
 * static playlist by reflection. EXPAND, SAVE, four LOADs and a CANCEL sent while a feed request
 * is held open must yield the same eight broadcasts for every manager. A local HttpServer, set as
 * the HTTP proxy, answers the feed request and blocks it on a semaphore.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The five playlist managers drive the model by intent: EXPAND, SAVE, LOAD (fresh, stale, missing, unreadable) and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, e.g. EXTRA + "STATUS" for the status a broadcast carries.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.";
    /**
     * Action suffixes listened for; each is appended to prefix + "broadcast.".
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager's static playlist accessor: its setter (one Playlist argument) or its getter. */
    private static Method accessor(Class<?> manager, boolean setter) {
        // Returns the first static method that fits: the setter takes exactly one Playlist, the
        // getter takes nothing and returns Playlist.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (setter
                    ? Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                return method;
            }
        }
        throw new AssertionError(manager + " has no playlist accessor");
    }

    /**
     * Sends an action; EXPAND expands the Radio Player's arrays, or with feed the Podcast Player's,
     * whose feed holds the worker, so the action is delivered without waiting for it.
     */
    private void send(ServiceRunner runner, Class<?> manager, String prefix, String action, String filename, boolean feed) {
        // Explicit intent to the manager class, with an action such as
        // ...Audio616878.PlaylistManager.action.LOAD.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        // feed picks the Audio616878 arrays, otherwise the Audio617099 ones; all four ids go with
        // every action, even one that does not expand.
        intent.putExtra(EXTRA + "FILES_RES_ID", feed ? R.array.Audio616878_track_files : R.array.Audio617099_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", feed ? R.array.Audio616878_track_titles : R.array.Audio617099_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", feed ? R.array.Audio616878_track_descriptions : R.array.Audio617099_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", feed ? R.array.Audio616878_track_types : R.array.Audio617099_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        if (feed) {
            runner.deliverStarted();
        } else {
            runner.runStarted();
        }
    }

    @Test
    public void managersExpandSaveLoadAndCancel() throws Exception {
        // The podcast feed is served through a local proxy, and held until the test lets it go.
        final Semaphore feedAsked = new Semaphore(0);
        // The handler releases feedAsked when the request arrives and then blocks on feedHeld, so
        // the test knows the expansion is waiting and can send CANCEL before any response is
        // written.
        final Semaphore feedHeld = new Semaphore(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            feedAsked.release();
            feedHeld.acquireUninterruptibly();
            byte[] body = "<rss><channel><item><title>A</title><enclosure url=\"http://a.example.com/a.mp3\"/></item></channel></rss>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These JVM proxy settings send the managers' plain http requests to the local server,
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        for (Class<?> manager : Arrays.asList(Audio616878_PlaylistManager.class, Audio617096_PlaylistManager.class,
                Audio617099_PlaylistManager.class, Audio617102_PlaylistManager.class, Audio617104_PlaylistManager.class)) {
            // E.g. Audio616878_PlaylistManager gives screen Audio616878, prefix
            // com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager. and file
            // Audio616878_playlist.json.
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            String prefix = "com.mivorio.dev842139.app1061805." + screen + ".PlaylistManager.";
            String file = screen + "_playlist.json";
            final List<String> events = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String broadcast : BROADCASTS) {
                filter.addAction(prefix + "broadcast." + broadcast);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Logged as the action without the prefix plus the STATUS extra, "null" when
                    // absent, e.g. "broadcast.PLAYLIST_NOT_LOADED STALE".
                    events.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, filter);
            ServiceRunner runner = new ServiceRunner();

            // The screens register a list without tracks, expand it from the arrays and save it.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.name = screen + "/playlist_0";
            builder.ownerClassName = "com.mivorio.dev842139.app1061805." + screen;
            // The method is static, so the receiver argument is null.
            accessor(manager, true).invoke(null, builder.build());
            send(runner, manager, prefix, "EXPAND", file, false);
            Playlist expanded = (Playlist) accessor(manager, false).invoke(null);
            assertEquals(3, expanded.size());
            assertEquals(builder.ownerClassName, expanded.id);
            send(runner, manager, prefix, "SAVE", file, false);

            // The cast makes invoke pass one null argument; an uncast null would be taken as a
            // null varargs array.
            accessor(manager, true).invoke(null, (Object) null);
            send(runner, manager, prefix, "LOAD", file, false);
            Playlist loaded = (Playlist) accessor(manager, false).invoke(null);
            assertTrue(loaded.matches(expanded));
            // The preferences file is named by the prefix without its trailing dot and holds the
            // last load status.
            assertEquals("FRESH", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));

            // The default age limit is a day.
            app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            send(runner, manager, prefix, "LOAD", file, false);
            send(runner, manager, prefix, "LOAD", "none.json", false);
            // A file that is not a playlist is a load error.
            try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
                out.write("{".getBytes());
            }
            send(runner, manager, prefix, "LOAD", "bad.json", false);
            // CANCEL while an expansion waits for its feed: the expansion ends cancelled.
            accessor(manager, true).invoke(null, builder.build());
            // A fresh unexpanded playlist, so EXPAND fetches the feed; feedAsked.acquire returns
            // once that request has reached the server.
            send(runner, manager, prefix, "EXPAND", file, true);
            feedAsked.acquire();
            send(runner, manager, prefix, "CANCEL", null, true);
            // The response is released only after CANCEL was delivered; runStarted then lets the
            // expansion finish, and it ends cancelled.
            feedHeld.release();
            runner.runStarted();
            // Two SAVED broadcasts: one from EXPAND, which saves afterwards as
            // SAVE_AFTER_EXPANDING asks, and one from the explicit SAVE. Each manager has its own
            // receiver and filter, so each list holds only that manager's broadcasts.
            assertEquals(screen, Arrays.asList("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null",
                    "broadcast.PLAYLIST_SAVED null", "broadcast.PLAYLIST_LOADED null", "broadcast.PLAYLIST_NOT_LOADED STALE",
                    "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), events);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
