/*
 * Closes dialog 3 on audio and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app1061805;

import android.widget.Toast;

final class Audio617104ErrorRunnable implements Runnable {

    private final Audio617104 audio;

    Audio617104ErrorRunnable(Audio617104 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismiss the "searching" dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
