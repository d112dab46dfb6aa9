package com.mivorio.dev842139.app1061805;

final class Audio617104ItemCallback implements StreamInfoTask.AudioItemCallback {

    private final AudioItem item;
    private final Audio617104 audio;


    Audio617104ItemCallback(Audio617104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult streamInfo) {
        audio.onTrackInfoReady(item, streamInfo);
    }

    @Override
    public final void onError(String badPageHtml, int errorCode) {
        // Only error codes -3 and -1 keep the stream uri on the activity. All other errors are
        // dropped without any action.
        if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            audio.lastFailedStreamUri = badPageHtml;
        }
    }

}
