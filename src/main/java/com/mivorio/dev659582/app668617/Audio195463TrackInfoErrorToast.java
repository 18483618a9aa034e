/*
 * Runnable that removes dialog 3 on the Audio195463 instance and shows a long toast saying track
 * info couldn't be fetched.
 */
package com.mivorio.dev659582.app668617;

import android.widget.Toast;

final class Audio195463TrackInfoErrorToast implements Runnable {


	final Audio195463 audio;

	Audio195463TrackInfoErrorToast(Audio195463 audio)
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
