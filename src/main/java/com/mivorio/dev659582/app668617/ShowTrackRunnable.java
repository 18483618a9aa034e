package com.mivorio.dev659582.app668617;

/**
 * Shows the track with blank metadata, taking the name and URL from the item.
 */
final class ShowTrackRunnable
  implements Runnable
{
  final Audio195436 audio;
  final AudioItem item;
  
  ShowTrackRunnable(Audio195436 paramAudio195436, AudioItem paramAudioItem)
  {
    audio = paramAudio195436;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio195436.resetPlayback(audio);
    Audio195436.prepareDisplay(audio);
    audio.trackUrl = item.url;
    audio.title = "";
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.trackName = item.name;
    Audio195436.applyTrackFields(audio);
    audio.trackReady = true;
    audio.showDialog(2);
  }
}
