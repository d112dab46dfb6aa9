package com.mivorio.dev842139.app1061805;

/** What an InfoTask delivered, and so what its results array holds. */
public enum InfoType {
    /** results[0] is a PlaylistResult (StreamInfoTask). */
    INFO_STREAM,
    /** results[0] is a TrackInfo (AssetInfoTask, RemoteInfoTask). */
    INFO_READY,
    /** The lookup failed; results[0] is the uri/description (String), results[1] the error code (Integer). */
    BAD_INFO
}
