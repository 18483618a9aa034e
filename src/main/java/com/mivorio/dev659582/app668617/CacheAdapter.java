/*
 * Declares lookups and updates of cache entries by string key, a listener for their status
 * changes, and path helpers; one setStatus form takes a progress value along with the status and
 * the other takes none.
 */
package com.mivorio.dev659582.app668617;

import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;

/**
 * Access to the audio cache, keyed by the url of each file.
 */
public interface CacheAdapter {
    CacheStatus getStatus(String key);
    String getPath(String key);
    String getFileName(String key);
    String getCacheDirectory();
    String generatePath(String url);
    void setProgress(String key, int progress);
    void setStatus(String key, int progress, CacheStatus status);
    void setStatus(String key, CacheStatus status);
    void setPath(String key, String path);
    void setFinished(String key, boolean finished);
    void setListener(CacheListener listener);
    boolean contains(String key);
    boolean isCached(String key);
    CacheItem getItem(String key);
}
