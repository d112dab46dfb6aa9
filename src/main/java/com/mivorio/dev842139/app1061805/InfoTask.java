package com.mivorio.dev842139.app1061805;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Not generic on purpose: the screens call execute(...) on a raw
 * InfoTask reference, and a typed doInBackground(String...) would throw ClassCastException through
 * the bridge method. Subclasses read params[0] and cast it.
 */
public abstract class InfoTask extends AsyncTask<Object, Void, Object[]> {

    /**
     * The one callback type of the info tasks. Tasks always call onInfoReady(type, results) on the
     * main thread (unless cancelled); the default routes it to onResult so a callback may override
     * either method.
     */
    public interface Callback {
        /** Stream figures, or PlaylistResult.empty() for anything that is not INFO_STREAM. */
        default void onResult(PlaylistResult result) {
        }

        default void onInfoReady(InfoType type, Object[] results) {
            if (type == InfoType.INFO_STREAM && results != null && results.length > 0
                    && results[0] instanceof PlaylistResult) {
                onResult((PlaylistResult) results[0]);
            } else {
                onResult(PlaylistResult.empty());
            }
        }
    }

    protected final Callback callback;
    /** Set by doInBackground before it returns; BAD_INFO until then. */
    protected volatile InfoType resultType = InfoType.BAD_INFO;

    protected InfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Delivers (resultType, results) to the callback unless cancelled or the callback is null. */
    @Override
    protected void onPostExecute(Object[] results) {
        if (!isCancelled() && callback != null) {
            callback.onInfoReady(resultType, results);
        }
    }

    /**
     * The tags the track info dialog shows, from a retriever whose data source is set (asset and
     * remote lookups). A readable file without tags gives a TrackInfo with null fields.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
