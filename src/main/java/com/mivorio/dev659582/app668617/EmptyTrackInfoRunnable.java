/*
 * Shows track info for an item without fetched metadata. It clears the owner's fetch task and
 * pending track, fills the title and description from the item, blanks the other fields, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio195442 owner;

    EmptyTrackInfoRunnable(Audio195442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the dialog doesn't reuse the position from an earlier
        // item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
