/*
 * Runnable that drops the pending track-info task and dialog 3, then opens dialog 2 showing only
 * the item's title and description.
 */
package com.mivorio.dev659582.app668617;

final class AudioActivityTrackResetRunnable implements Runnable {
    final Audio195455 audio;
    final AudioItem item;

    AudioActivityTrackResetRunnable(Audio195455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();

        // Artist, album, year and Shoutcast text are always reset to empty strings here, whatever
        // was shown before.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
