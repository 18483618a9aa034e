/*
 * Copies a TrackInfo lookup result for one AudioItem into the Audio195450 track-info fields and
 * shows dialog 2; the title and description always come from the item.
 */
package com.mivorio.dev659582.app668617;

final class Audio195450TrackInfoListener implements TrackInfoListener
{
    final Audio195450 audio;
    final AudioItem item;

    Audio195450TrackInfoListener(Audio195450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
    	audio.removeDialog(3);
        Audio195450.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;

        // A null result gives empty strings for artist, album and year rather than null.
        if(result != null)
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

        Audio195450.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio195450.clearTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
