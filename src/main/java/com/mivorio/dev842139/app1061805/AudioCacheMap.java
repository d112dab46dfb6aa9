package com.mivorio.dev842139.app1061805;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a track uri to its CacheItem and knows the folder the downloads go to. AudioCacheService
 * changes it on the main thread while AudioCacheSaver and AudioCacheUpdater write it on their
 * workers, so the items live in a ConcurrentHashMap and every change is synchronized. Listeners
 * are called outside the lock. When a file is kept and the kept files together exceed the size
 * limit, the files kept longest ago are deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** An eviction deleted (or failed to delete) the file at path that belonged to key fileName. */
        void onDeleteResult(String fileName, String path, boolean success);
    }

    /** Shared empty placeholder; its mutators do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told about every state change (AudioCacheService sets it). */
    public volatile CacheStatusSource.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private static final int FORMAT_VERSION = 1;
    private static final String DEFAULT_EXTENSION = "mp3";

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    private final int maxSizeMB;

    /** maxSizeMB: total size of kept files before eviction (0 = no limit). */
    public AudioCacheMap(int maxSizeMB, DeleteListener deleteListener) {
        this.maxSizeMB = maxSizeMB;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's folder on external storage. Built without a Context, because AudioCacheService
     * creates its map in a field initializer, before it has one.
     */
    public String getFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev842139.app1061805/files/audio_cache";
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The item exists and its file is kept. */
    public boolean isCached(String key) {
        return getItem(key).keep;
    }

    /** The live item, or CacheItem.empty() for an unknown or null key. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** NONE for an unknown key. */
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Creates the item if needed; notifies statusListener when the state changed. Null/empty key ignored. */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.progress = progress;
            }
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets or clears the keep flag, creating the item if needed. Setting it stamps the keep time
     * and evicts other kept files, oldest first, while the kept files exceed the size limit. An
     * evicted item is no longer kept and goes back to NONE.
     */
    public void setDownloaded(String key, boolean downloaded) {
        List<Eviction> evictions = new ArrayList<>();
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.keep = downloaded;
            if (!downloaded) {
                return;
            }
            item.keptAt = System.currentTimeMillis();
            if (maxSizeMB <= 0) {
                return;
            }
            long limit = maxSizeMB * 1024L * 1024L;
            long total = 0;
            for (CacheItem kept : items.values()) {
                total += keptSize(kept);
            }
            while (total > limit) {
                Map.Entry<String, CacheItem> oldest = null;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem candidate = entry.getValue();
                    if (candidate != item && keptSize(candidate) > 0
                            && (oldest == null || candidate.keptAt < oldest.getValue().keptAt)) {
                        oldest = entry;
                    }
                }
                if (oldest == null) {
                    break; // the new file alone is over the limit; it stays
                }
                CacheItem victim = oldest.getValue();
                total -= keptSize(victim);
                evictions.add(new Eviction(oldest.getKey(), victim.fileName, victim.state != CacheItem.CacheState.NONE));
                victim.keep = false;
                victim.state = CacheItem.CacheState.NONE;
            }
        }
        // Files are deleted outside the lock so the other threads are not held up by the disk.
        for (Eviction eviction : evictions) {
            File file = new File(eviction.path);
            boolean deleted = file.delete() || !file.exists();
            if (eviction.stateChanged) {
                notifyStatus(eviction.key, CacheItem.CacheState.NONE);
            }
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(eviction.key, eviction.path, deleted);
            }
        }
    }

    /** Absolute path of the key's file (set before its download starts). */
    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.fileName = path;
            }
        }
    }

    /**
     * Item path for a known key ("" if it has none); otherwise the argument itself if it is an
     * absolute path, else getFolder()/argument; "" for null. The screens pass an item's fileName,
     * which is absolute, so it comes back unchanged.
     */
    public String getPath(String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.fileName != null ? item.fileName : "";
        }
        if (new File(keyOrFileName).isAbsolute()) {
            return keyOrFileName;
        }
        return getFolder() + "/" + keyOrFileName;
    }

    /** getPath(key) + ".part" ("" when there is no path). */
    public String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * New absolute path in getFolder() for key: the hex hash of the key, then "-1", "-2"... while
     * the name is taken by a file on disk or by another item, with the uri's file extension
     * (".mp3" when it has none), e.g. ".../audio_cache/3f2a9c1e.mp3".
     */
    public String generatePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension == null || extension.length() == 0) {
            extension = DEFAULT_EXTENSION;
        }
        String base = getFolder() + "/" + Integer.toHexString(key.hashCode());
        String path = base + "." + extension;
        for (int counter = 1; isTaken(path, key); counter++) {
            path = base + "-" + counter + "." + extension;
        }
        return path;
    }

    /**
     * Copies other's items into this map (other is the live map being folded in): on a key in
     * both, other's item wins unless it is NONE with no file, which carries nothing worth
     * keeping. Copies, so the two maps never share an item. Listeners are not copied and no state
     * change is reported.
     */
    public void merge(AudioCacheMap other) {
        if (this == EMPTY || other == null || other == this) {
            return;
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                boolean blank = item.state == CacheItem.CacheState.NONE
                        && (item.fileName == null || item.fileName.length() == 0);
                if (!blank || !items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), copy(item));
                }
            }
        }
    }

    /**
     * UTF-8 JSON: {"version":1,"maxSizeMB":1024,"items":[{"key":…,"fileName":…,"keep":…,
     * "state":…,"progress":…,"keptAt":…}]}. States are saved as they are.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        try {
            // Built under the lock, so the file holds one consistent state of every item.
            synchronized (this) {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("fileName", item.fileName);
                    json.put("keep", item.keep);
                    json.put("state", item.state.name());
                    json.put("progress", item.progress);
                    json.put("keptAt", item.keptAt);
                    array.put(json);
                }
                root.put("version", FORMAT_VERSION);
                root.put("maxSizeMB", maxSizeMB);
                root.put("items", array);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The inverse of write; listeners are left null. A malformed file throws IOException. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(root.getInt("maxSizeMB"), null);
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.optString("fileName", null);
                item.keep = json.getBoolean("keep");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.keptAt = json.getLong("keptAt");
                map.items.put(json.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed audio cache file", e);
        }
    }

    /** The key's item, created when missing; null for a null or empty key and on EMPTY. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0 || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        CacheStatusSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Size on disk of a kept item's file; 0 when it is not kept or has no file. */
    private static long keptSize(CacheItem item) {
        if (!item.keep || item.fileName == null || item.fileName.length() == 0) {
            return 0;
        }
        return new File(item.fileName).length();
    }

    private boolean isTaken(String path, String key) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.keep = item.keep;
        copy.state = item.state;
        copy.progress = item.progress;
        copy.keptAt = item.keptAt;
        return copy;
    }

    /** A kept file chosen for deletion under the lock, deleted and reported after it. */
    private static final class Eviction {
        final String key;
        final String path;
        final boolean stateChanged;

        Eviction(String key, String path, boolean stateChanged) {
            this.key = key;
            this.path = path;
            this.stateChanged = stateChanged;
        }
    }
}
