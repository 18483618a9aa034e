/*
 * Runnable that closes dialog 3, clears the activity's pending lookup state, then opens dialog 2
 * using only the item's title and description.
 */
package com.mivorio.dev659582.app668617;

/**
 * Shows the track info dialog filled only from the audio item's own title and description.
 */
final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Audio195446 activity;

    TrackInfoFallbackTask(final Audio195446 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio195446.clearTrackInfoTask(activity);
        Audio195446.clearPendingTrack(activity);
        activity.trackTitle = item.title;
        // Empty strings overwrite artist, album, year and shoutcast so no values from an earlier
        // lookup stay in the activity's fields.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio195446.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
