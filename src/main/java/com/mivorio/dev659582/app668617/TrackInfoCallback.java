/*
 * Handles the result of a track-info lookup. It closes dialog 3, clears the pending task, fills
 * the shared trackInfo fields on audio from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio195436 audio;
  final AudioItem item;
  
  TrackInfoCallback(Audio195436 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    audio.removeDialog(3);
    
    audio.trackInfoTask = null;
    
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (result != null)
    {
      audio.trackInfoArtist = result.artist;
      audio.trackInfoAlbum = result.album;
      audio.trackInfoYear = result.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoItem = null;
    audio.showDialog(2);
  }
}
