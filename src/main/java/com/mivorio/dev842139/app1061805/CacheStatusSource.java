package com.mivorio.dev842139.app1061805;

/**
 * Marks a holder of cache states (AudioCacheService) and names the listener its AudioCacheMap
 * reports state changes to.
 */
public interface CacheStatusSource {

    interface StatusListener {
        /** key = track uri. Called on the thread that changed the state. */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
