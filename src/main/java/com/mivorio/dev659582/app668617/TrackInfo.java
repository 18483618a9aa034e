package com.mivorio.dev659582.app668617;

import android.media.MediaMetadataRetriever;

/**
 * Tag metadata of one track as the track info dialog shows it. A tag the file lacks is "", never
 * null, so the dialog can hide its section by length.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags from a retriever whose data source is already set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
