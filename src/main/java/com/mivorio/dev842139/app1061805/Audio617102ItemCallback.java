/*
 * Passes a successful stream-info result, together with its item, to the owner's fetchTrackInfo.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617102ItemCallback implements StreamInfoTask.AudioItemCallback {

    final Audio617099 owner;
    final AudioItem item;

    Audio617102ItemCallback(Audio617099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult res) {
        owner.fetchTrackInfo(item, res);
    }

    @Override
    public final void onError(String val, int code) {
        // Only error codes -3 and -1 keep the returned text
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
            // Only the HTTP and bad-page errors store the returned text on the owner; every other
            // error code is ignored.
            owner.lastFailedStreamUri = val;
        }
    }
}
