package com.mivorio.dev842139.app1061805;

/**
 * Forwards the loaded result with its item; of the errors, only codes -3 and -1 keep the response
 * in lastErrorHtml.
 */
final class Audio616878$16 implements StreamInfoTask.AudioItemCallback {
    final Audio616878 this$0;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult result) {
        this$0.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String response, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
            this$0.lastErrorHtml = response;
    }

    Audio616878$16(Audio616878 audio616878, AudioItem audioitem) {
        this$0 = audio616878;
        item = audioitem;
    }
}
