/*
 * Reports a cached item's CacheState and an int progress for each string key; StatusListener
 * receives each state change with the same key.
 */
package com.mivorio.dev805483.app912635;

/**
 * Not an ad class: the cache status of URLs, as AudioCacheService gives it. The list adapters
 * take one to show the download state and progress of each row.
 */
public interface AdLoader {

    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);

    /**
     * Told of every cache state change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
