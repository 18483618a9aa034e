package com.mivorio.dev659582.app668617;

/**
 * Fills the owner's track info fields for one item and shows dialog 2, closing dialog 3 first.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio195442 owner;

    TrackInfoCallback(Audio195442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio195442.stopTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Without info the artist, album and year are blanked so values from a previous track do
        // not show.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio195442.refreshTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio195442.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
