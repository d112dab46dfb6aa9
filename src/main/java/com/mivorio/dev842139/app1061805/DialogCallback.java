package com.mivorio.dev842139.app1061805;

/** Callback of the screens' DialogCallback helpers: the tags of an asset or remote track. */
public interface DialogCallback extends InfoTask.Callback {

    /** info is null when the lookup failed. */
    void onTrackInfoLoaded(TrackInfo info);

    /** INFO_READY gives its TrackInfo; anything else counts as a failed lookup. */
    @Override
    default void onInfoReady(InfoType type, Object[] results) {
        if (type == InfoType.INFO_READY && results != null && results.length > 0
                && results[0] instanceof TrackInfo) {
            onTrackInfoLoaded((TrackInfo) results[0]);
        } else {
            onTrackInfoLoaded(null);
        }
    }
}
