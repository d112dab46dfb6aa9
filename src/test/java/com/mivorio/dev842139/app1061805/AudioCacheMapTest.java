/*
 * Exercises AudioCacheMap: how item states are created and reported, how merge chooses between two
 * maps, how kept files are evicted over the size limit, how file paths are generated, and how a
 * map is written and read back. Maps are built through listened(), which routes status changes and
 * delete results into one ordered list, so a test can assert both what was reported and in which
 * order.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivorio.dev842139.app1061805.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * JUnit makes a new instance per test, so each test starts with this list empty.
     */
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap listened(int maxSizeMB) {
        AudioCacheMap map = new AudioCacheMap(maxSizeMB, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String fileName, String path, boolean success) {
                // Recorded as "deleted <key> <success>", so an eviction can be checked in order
                // against the status events.
                events.add("deleted " + fileName + " " + success);
            }
        });
        map.statusListener = new CacheStatusSource.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheState status) {
                events.add(key + " " + status);
            }
        };
        return map;
    }

    private File file(AudioCacheMap map, String key, int kib) throws IOException {
        // The path comes from the map, and its folder may not exist yet, hence mkdirs.
        File file = new File(map.generatePath(key));
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(kib * 1024L);
        }
        map.setPath(key, file.getAbsolutePath());
        return file;
    }

    @Test
    public void statesAreCreatedAndReportedOnlyOnChange() {
        AudioCacheMap map = listened(0);
        // An unknown key reads as NONE and yields the shared empty item rather than a new entry.
        assertEquals(CacheState.NONE, map.getStatus("a"));
        assertSame(CacheItem.empty(), map.getItem("a"));
        map.setStatus("a", CacheState.QUEUED);
        // The repeated QUEUED and the progress-only update below report nothing, so the move to
        // PLAYING is the only event after the first QUEUED.
        map.setStatus("a", CacheState.QUEUED);
        map.setProgressAndStatus("a", 500, CacheState.QUEUED);
        map.setProgressAndStatus("a", 600, CacheState.PLAYING);
        map.setStatus("", CacheState.ERROR);
        map.setStatus(null, CacheState.ERROR);
        assertEquals(List.of("a QUEUED", "a PLAYING"), events);
        assertEquals(600, map.getItem("a").progress);
        assertFalse(map.contains("") || map.contains(null));

        assertFalse(map.isCached("a"));
        // setDownloaded creates the entry, while a status alone does not make a key cached.
        map.setDownloaded("b", true);
        assertTrue(map.contains("b") && map.isCached("b"));
        map.setDownloaded("b", false);
        assertFalse(map.isCached("b"));

        // EMPTY is a shared instance that ignores these writes and the merge, so it still holds no
        // "a" afterwards.
        AudioCacheMap.EMPTY.setStatus("a", CacheState.QUEUED);
        AudioCacheMap.EMPTY.setDownloaded("a", true);
        AudioCacheMap.EMPTY.merge(map);
        assertFalse(AudioCacheMap.EMPTY.contains("a"));
    }

    @Test
    public void mergeLetsTheFoldedMapWinUnlessItsItemIsBlank() {
        AudioCacheMap map = listened(0);
        map.setStatus("both", CacheState.ERROR);
        map.setPath("blank", "/kept.mp3");
        map.setDownloaded("blank", true);
        AudioCacheMap other = new AudioCacheMap(0, null);
        other.setStatus("both", CacheState.DOWNLOADED);
        // In other, "blank" holds only a progress, so merge treats it as blank and keeps map's
        // kept item with progress 0.
        other.setProgress("blank", 42);
        other.setStatus("new", CacheState.QUEUED);
        events.clear();

        // Folds other into map: its non-blank items replace or add to map's entries, and no events
        // are sent.
        map.merge(other);
        assertEquals(CacheState.DOWNLOADED, map.getStatus("both"));
        assertTrue(map.isCached("blank"));
        assertEquals(0, map.getItem("blank").progress);
        assertEquals(CacheState.QUEUED, map.getStatus("new"));
        assertTrue(events.isEmpty());
        // Changing other afterwards leaves map untouched, so merge does not share item objects.
        other.setStatus("new", CacheState.ERROR);
        assertEquals(CacheState.QUEUED, map.getStatus("new"));
    }

    @Test
    public void keepingAFileOverTheLimitEvictsTheOldestKeptFile() throws Exception {
        // The limit is 1 MB = 1024 KiB; three 400 KiB files total 1200 KiB, so keeping the third
        // goes 176 KiB over.
        AudioCacheMap map = listened(1);
        File first = file(map, "http://h/first.mp3", 400);
        File second = file(map, "http://h/second.mp3", 400);
        File third = file(map, "http://h/third.mp3", 400);
        // Giving first a state makes its reset to NONE on eviction a reported change.
        map.setStatus("http://h/first.mp3", CacheState.DOWNLOADED);
        map.setDownloaded("http://h/first.mp3", true);
        // The sleeps keep the keptAt stamps apart, so first is clearly the oldest kept file.
        Thread.sleep(2);
        map.setDownloaded("http://h/second.mp3", true);
        Thread.sleep(2);
        events.clear();

        map.setDownloaded("http://h/third.mp3", true);
        // Evicting first resets its state before the delete result arrives; second and third stay
        // at 800 KiB, under the limit.
        assertEquals(List.of("http://h/first.mp3 NONE", "deleted http://h/first.mp3 true"), events);
        assertFalse(first.exists() || map.isCached("http://h/first.mp3"));
        assertTrue(second.exists() && third.exists() && map.isCached("http://h/second.mp3"));
    }

    @Test
    public void pathsAreUniqueAndKeepTheExtension() throws Exception {
        AudioCacheMap map = listened(0);
        String folder = map.getFolder();
        // Relative names resolve under this folder, while an absolute path comes back as given and
        // null gives an empty string.
        assertTrue(new File(folder).isAbsolute());
        assertEquals("", map.getPath(null));
        assertEquals("/x/y.mp3", map.getPath("/x/y.mp3"));
        assertEquals(folder + "/y.mp3", map.getPath("y.mp3"));
        map.setStatus("http://h/a", CacheState.QUEUED);
        assertEquals("", map.getPath("http://h/a"));
        assertEquals("", map.getTempPath("http://h/a"));

        // The extension comes from the URL's path with the query ignored, and .mp3 is used when
        // the path has none.
        String path = map.generatePath("http://h/song.ogg?x=1");
        assertTrue(path, path.startsWith(folder + "/") && path.endsWith(".ogg"));
        assertTrue(map.generatePath("http://h/stream").endsWith(".mp3"));
        File taken = file(map, "http://h/song.ogg?x=1", 1);
        assertEquals(path, taken.getAbsolutePath());
        assertEquals(path + ".part", map.getTempPath("http://h/song.ogg?x=1"));
        // With the first path taken on disk, the next one gets -1 before the extension.
        String next = map.generatePath("http://h/song.ogg?x=1");
        assertEquals(path.replace(".ogg", "-1.ogg"), next);
        taken.delete();
        // After the file is deleted its path is still recorded under another key, so generation
        // avoids it as well.
        map.setPath("http://h/other", path);
        assertNotEquals(path, map.generatePath("http://h/song.ogg?x=1"));
    }

    @Test
    public void writeAndReadRoundTripAndMalformedFilesFail() throws Exception {
        AudioCacheMap map = listened(7);
        map.setPath("http://h/a.mp3", "/c/a.mp3");
        map.setDownloaded("http://h/a.mp3", true);
        map.setProgressAndStatus("http://h/a.mp3", 1200, CacheState.DOWNLOADED);
        map.setStatus("http://h/b.mp3", CacheState.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://h/a.mp3");
        assertEquals("/c/a.mp3", a.fileName);
        assertTrue(a.keep);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertEquals(1200, a.progress);
        assertEquals(map.getItem("http://h/a.mp3").keptAt, a.keptAt);
        assertEquals(null, read.getItem("http://h/b.mp3").fileName);
        assertEquals(CacheState.QUEUED, read.getStatus("http://h/b.mp3"));
        assertTrue(read.statusListener == null && read.deleteListener == null);

        // A truncated document and an unknown state name must both fail with IOException.
        for (String bad : new String[]{"{\"version\":1", "{\"maxSizeMB\":1,\"items\":[{\"key\":\"k\","
                + "\"keep\":true,\"state\":\"LOST\",\"progress\":0,\"keptAt\":0}]}"}) {
            try {
                AudioCacheMap.read(new ByteArrayInputStream(bad.getBytes("UTF-8")));
                fail(bad);
            } catch (IOException expected) {
                // malformed
            }
        }
    }
}
