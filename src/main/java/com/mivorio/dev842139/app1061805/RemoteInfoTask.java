package com.mivorio.dev842139.app1061805;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags with MediaMetadataRetriever.setDataSource(url, headers) for the url in params[0]. */
public class RemoteInfoTask extends InfoTask {

    public RemoteInfoTask(InfoTask.Callback callback) {
        super(callback);
    }

    /** Returns {TrackInfo} with INFO_READY, or {url, ERROR code} with BAD_INFO. */
    @Override
    protected Object[] doInBackground(Object... params) {
        String url = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload: setDataSource(String) takes a local path, not an http url.
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackInfo info = readTrackInfo(retriever);
            resultType = InfoType.INFO_READY;
            return new Object[]{info};
        } catch (RuntimeException e) {
            // The retriever throws when the url cannot be fetched or read.
            return new Object[]{url, StreamInfoTask.ERROR_IO};
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
