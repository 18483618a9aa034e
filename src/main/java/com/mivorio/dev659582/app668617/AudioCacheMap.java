/*
 * Keeps one CacheItem per url in a HashMap guarded by the map's own lock. The setters setStatus
 * and setPath create a missing entry through item(). The getters, setProgress and setFinished
 * never add one, and the getters answer with defaults for unknown urls. setStatus reads the
 * listener under the lock but calls it after leaving it. The stream format (writeTo/readFrom) and
 * the parcel format (writeToParcel/CREATOR) use the same order: entry count, then url, path,
 * progress, finished and status name for each entry.
 */
package com.mivorio.dev659582.app668617;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a map from each url to its cache entry. It is handed between
 * AudioCacheService, AudioCacheLoader and AudioCacheSaver in intents, and written to the cache
 * file by writeTo and read back by readFrom. Its methods may be called from any thread.
 */
public class AudioCacheMap implements CacheAdapter, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this. item() touches it without locking, so each caller must hold the lock or own
     * a map that no other thread has seen yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Read under the lock and called outside it. While it is null, status changes are stored but
     * not reported.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown url reports NONE rather than null.
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    @Override
    public String getFileName(String key) {
        // For an unknown url getPath gives "", and the name of new File("") is "" as well.
        return new File(getPath(key)).getName();
    }

    /**
     * @return the directory of the cached files, in the app's cache on the external storage.
     */
    @Override
    public String getCacheDirectory() {
        File dir = MivorioApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and then "" is
        // returned instead of a path.
        return dir != null ? new File(dir, "audio").getPath() : "";
    }

    /**
     * @return a path in the cache directory that is the same for the same url, keeping the
     * url's file extension.
     */
    @Override
    public String generatePath(String url) {
        // nameUUIDFromBytes hashes the url bytes, so the same url always gives the same name.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if(extension.length() > 0)
            name += "." + extension;
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        // Unlike setStatus, progress for an unknown url is dropped instead of creating an entry.
        CacheItem item = items.get(key);
        if(item != null)
            item.progress = progress;
    }

    @Override
    public void setStatus(String key, int progress, CacheStatus status) {
        synchronized(this) {
            // Stores the progress first, creating the entry if needed. The status change below
            // takes the lock again by itself so that its listener call stays outside the lock.
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * Sets the status, adding the entry if it is new, and tells the listener if it changed.
     */
    @Override
    public void setStatus(String key, CacheStatus status) {
        CacheListener changeListener;
        synchronized(this) {
            CacheItem item = item(key);
            // Setting the same status again returns before the listener is read, so the listener
            // only hears real changes. A new entry whose starting status already equals status is
            // not reported either.
            if(item.status == status)
                return;
            item.status = status;
            changeListener = listener;
        }
        // Called after the lock is released, so the listener may call back into this map.
        if(changeListener != null)
            changeListener.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public synchronized void setFinished(String key, boolean finished) {
        CacheItem item = items.get(key);
        if(item != null)
            item.finished = finished;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the stored entry itself, so changes made to it show up in the map. An unknown
        // url gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Finds or creates the entry. readFrom and CREATOR call it on a new map that has not been
     * shared yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // writeUTF accepts at most 65535 encoded bytes per string and throws otherwise. The status
        // is stored by name for valueOf in readFrom.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.finished);
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A repeated url reuses its entry, so the
        // later values win.
        for(int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.finished = in.readBoolean();
            // A name that is not a CacheStatus constant makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheStatus.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            // The boolean is written as 1 or 0, and CREATOR reads any nonzero value as true.
            out.writeInt(item.finished ? 1 : 0);
            out.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for(int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.finished = in.readInt() != 0;
                item.status = CacheStatus.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
