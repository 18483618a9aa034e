/*
 * Runnable that dismisses dialog 3 on the audio context and shows a long toast saying track
 * information could not be obtained.
 */
package com.mivorio.dev659582.app668617;

import android.widget.Toast;

final class AudioActivityTrackErrorRunnable implements Runnable {
    final Audio195455 audio;

    AudioActivityTrackErrorRunnable(Audio195455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
