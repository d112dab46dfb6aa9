package com.mivorio.dev842139.app1061805;

/**
 * One entry of an AudioCacheMap, keyed there by the track uri. The screens read its fields
 * directly; AudioCacheMap is the only writer.
 */
public class CacheItem {

    /**
     * READY is set when a download finds the file already cached and after a cached file is
     * deleted; CANCELLED and ERROR come from the downloader; PLAYING to STOPPED from the screens.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Absolute path of the cached file; null or "" when there is none. */
    public String fileName;
    /** The cached file is kept and usable. */
    public boolean keep;
    public CacheState state = CacheState.NONE;
    /** Saved playback position in ms; 0 = from the start. */
    public int progress;
    /** When keep was last set (ms since the epoch); the oldest kept file is evicted first. */
    long keptAt;

    public CacheItem() {
    }

    /** The shared item standing for an unknown key: NONE, no file, not kept. Never modify it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
