package com.mivorio.dev659582.app668617;

final class Audio195450$18 implements Runnable
{
    final Audio195450 audio;
    final AudioItem item;

    Audio195450$18(Audio195450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
        Audio195450.access$5100(audio);
        Audio195450.access$5300(audio);
        // This is the fallback when no info is fetched: only the item's own title and description
        // are shown.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio195450.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
