package com.mivorio.dev805483.app912635;

/**
 * Another name of AdLoader, the cache status interface, used by some screens.
 */
public interface AudioCache extends AdLoader {
}
