/*
 * Receives track info for one item, copies it with the item's own title and description into
 * audio's track-info fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class AudioActivityTrackInfoListener implements TrackInfoListener {
    final Audio195455 audio;
    final AudioItem item;

    AudioActivityTrackInfoListener(Audio195455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2; artist, album and year are set to empty strings,
        // not null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();

        // Every field is filled before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }
}
