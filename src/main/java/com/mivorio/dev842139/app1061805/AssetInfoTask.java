package com.mivorio.dev842139.app1061805;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags with MediaMetadataRetriever from the AssetFileDescriptor in params[0]. */
public class AssetInfoTask extends InfoTask {

    public AssetInfoTask(InfoTask.Callback callback) {
        super(callback);
    }

    /** Returns {TrackInfo} with INFO_READY, or {message, ERROR code} with BAD_INFO; closes the descriptor. */
    @Override
    protected Object[] doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a byte range of the package file, so the retriever gets offset and length.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            TrackInfo info = readTrackInfo(retriever);
            resultType = InfoType.INFO_READY;
            return new Object[]{info};
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot read.
            return new Object[]{e.toString(), StreamInfoTask.ERROR_IO};
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
