/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev659582.app668617;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio195436 audio;
  
  UnableToGetTrackInfoRunnable(Audio195436 audio)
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
