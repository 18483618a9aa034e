package com.mivorio.dev659582.app668617;

/**
 * Receives looked-up track details (null if none were found) and shows them in the track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio195446 activity;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio195446 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown; the order matches the fallback and error
        // paths.
        activity.removeDialog(3);
        Audio195446.clearTrackInfoTask(activity);
        activity.trackTitle = item.title;
        // A null lookup result still opens the dialog, with blank artist, album and year instead
        // of failing.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio195446.resetTrackInfoScroll(activity);
        // The flag is set before clearPendingTrack so that the update sees the dialog as
        // showing.
        activity.showingTrackInfo = true;
        Audio195446.clearPendingTrack(activity);
        activity.showDialog(2);
    }
}
