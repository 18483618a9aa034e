/*
 * Runnable that removes dialog 3 from the given Audio195450 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev659582.app668617;

import android.widget.Toast;

final class Audio195450TrackInfoErrorToast implements Runnable
{
    final Audio195450 audio;

    Audio195450TrackInfoErrorToast(Audio195450 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);

    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
