package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Wraps the AudioManager focus calls of an AudioService and forwards focus changes to it. The
 * helper itself is the focus listener, so the pre-26 calls abandon what they requested.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** API 26+: true when the request was granted. */
    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: requests full focus on streamType; true when granted. */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** API 26+: request must be the one that was granted. */
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26. */
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onLostAudioFocus(true);
                break;
            default:
                break;
        }
    }
}
