package com.mivorio.dev842139.app1061805;

/**
 * What a playlist manager is doing or last did. Persisted by name ("STATUS" in each manager's
 * preferences) and sent as the STATUS extra; never rename a constant.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
