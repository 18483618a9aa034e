package com.mivorio.dev659582.app668617;

/**
 * Loads fetched track metadata into the audio screen and shows the track dialog.
 */
final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio195436 audio;
  final AudioItem item;
  
  TrackInfoCallback(Audio195436 paramAudio195436, AudioItem paramAudioItem)
  {
    audio = paramAudio195436;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Dismisses dialog 3 before the track dialog is shown.
    audio.removeDialog(3);
    
    Audio195436.resetPlayback(audio);
    
    audio.trackUrl = item.url;
    // With no metadata the fields are blanked so values from the previous track are not shown.
    if (result != null)
    {
      audio.title = result.title;
      audio.artist = result.artist;
      audio.album = result.album;
    }
    else
    {
      audio.title = "";
      audio.artist = "";
      audio.album = "";
    }
    audio.genre = "";
    audio.trackName = item.name;
    
    Audio195436.applyTrackFields(audio);
    // Marked ready only after the fields are applied, just before the dialog opens.
    audio.trackReady = true;
    Audio195436.prepareDisplay(audio);
    audio.showDialog(2);
  }
}
