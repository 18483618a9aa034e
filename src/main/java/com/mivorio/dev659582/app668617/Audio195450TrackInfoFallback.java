/*
 * Runnable that fills the Audio195450 track-info fields from the AudioItem alone, with empty
 * artist, album, year and Shoutcast text, then shows dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class Audio195450TrackInfoFallback implements Runnable
{
    final Audio195450 audio;
    final AudioItem item;

    Audio195450TrackInfoFallback(Audio195450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// The stored task and item are cleared before any track-info field is overwritten.
    	audio.removeDialog(3);
        Audio195450.clearTrackInfoTask(audio);
        Audio195450.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio195450.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
