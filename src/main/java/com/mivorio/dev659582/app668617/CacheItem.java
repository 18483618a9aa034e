package com.mivorio.dev659582.app668617;

/**
 * One entry of the audio cache: where the file of a url is kept and how far it got.
 */
public class CacheItem {
    /**
     * The state of a cache entry. The download states are set by AudioCacheService, the
     * playback states by the screens.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;
    public boolean finished;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
