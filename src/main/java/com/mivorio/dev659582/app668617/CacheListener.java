package com.mivorio.dev659582.app668617;

import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheStatus status);
}
