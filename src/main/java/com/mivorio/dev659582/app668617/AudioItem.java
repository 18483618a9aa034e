package com.mivorio.dev659582.app668617;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is (type) and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of entry, named in a screen's track_types array by the constant's name
     * (case does not matter).
     */
    public enum Type {
        /** A file bundled in the app's assets; uri is the asset path. */
        ASSET,
        /** A remote audio file, played by URL and cacheable. */
        FILE,
        /** A remote live stream, played by URL and never cached. */
        LIVE_STREAM,
        /** A remote M3U or PLS playlist that is expanded into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track_types entry names; an empty or unknown entry is a remote file when
         * its uri is a URL, otherwise an asset.
         */
        public static Type fromName(String name, String uri) {
            if (name != null) {
                try {
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls back to the uri below
                }
            }
            return isUrl(uri) ? FILE : ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** An item that is no track; it is the same track only as another empty item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** True when the uri is a web address another app can open. */
    public boolean hasShareableUri() {
        return type != Type.ASSET && isUrl(uri);
    }

    /** Same uri, type and title; false for null. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** Null-safe isSameTrack: two nulls are the same, a null and an item are not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.isSameTrack(b));
    }

    static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
