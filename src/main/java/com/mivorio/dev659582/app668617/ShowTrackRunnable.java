/*
 * Shows track details built only from the item's title and description. It closes dialog 3, clears
 * any pending lookup, blanks the metadata fields, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class ShowTrackRunnable
  implements Runnable
{
  final Audio195436 audio;
  final AudioItem item;
  
  ShowTrackRunnable(Audio195436 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
