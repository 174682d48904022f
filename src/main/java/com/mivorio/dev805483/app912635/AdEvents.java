/*
 * Nests the ad listener interfaces. AdEvents.AdLoader extends AdLoadListener, so it requires
 * onDelayedAdLoad, not the cache-status methods of the top-level AdLoader.
 */
package com.mivorio.dev805483.app912635;

/** Another name under which the screens name the ad listener interfaces. */
public interface AdEvents {
    interface AdLoadListener extends com.mivorio.dev805483.app912635.AdLoadListener {
    }

    interface AdStateListener extends com.mivorio.dev805483.app912635.AdStateListener {
    }

    interface AdLoader extends com.mivorio.dev805483.app912635.AdLoadListener {
    }
}
