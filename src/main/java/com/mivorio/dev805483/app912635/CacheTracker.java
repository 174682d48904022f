package com.mivorio.dev805483.app912635;

/**
 * Another name of AdLoader, the cache status interface: the type of a screen field that is
 * dropped when the cache service disconnects.
 */
public interface CacheTracker extends AdLoader {
}
