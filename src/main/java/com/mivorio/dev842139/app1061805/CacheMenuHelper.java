package com.mivorio.dev842139.app1061805;

import android.view.ContextMenu;

/**
 * Adds a track's download and playback entries to its context menu: groups 11 to 19 with the
 * track's position as item id, only those that apply to the track's cache entry and to the
 * player. Each screen's onContextItemSelected carries them out.
 */
final class CacheMenuHelper {
    private CacheMenuHelper() {
    }

    /**
     * @param cacheService the bound cache service, or null, which leaves out the cache entries
     * @param state        the player's state when it plays this track, else Stopped
     */
    static void addItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService,
                         AudioService.PlayerState state) {
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : null;
        boolean cached = cacheItem != null && cacheItem.keep;
        if (cacheItem != null && item.isDownloadable() && !cached) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (cached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (cacheItem != null && cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
