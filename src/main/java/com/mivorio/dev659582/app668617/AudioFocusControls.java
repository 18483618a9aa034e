package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.media.AudioManager;

/**
 * AudioService's audio-focus controls: request(streamType) asks the system for audio focus on
 * that stream, and the listener hears when another app takes it away.
 */
public class AudioFocusControls {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusControls(final Context context, final AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @return true when the focus was granted.
     */
    public boolean request(final int streamType) {
        return audioManager != null && audioManager.requestAudioFocus(listener, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandon() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
