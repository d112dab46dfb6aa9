package com.mivorio.dev842139.app1061805;

/**
 * Forwards the loaded result with its item; of the errors, only codes -3 and -1 keep the response
 * in lastFailedStreamUri.
 */
final class Audio617096ItemCallback implements StreamInfoTask.AudioItemCallback {
    final Audio616878 activity;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult result) {
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String response, int responseCode) {
        if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_PAGE)
            activity.lastFailedStreamUri = response;
    }

    Audio617096ItemCallback(Audio616878 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
