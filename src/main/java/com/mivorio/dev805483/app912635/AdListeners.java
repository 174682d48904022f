/*
 * Nests AdLoadListener and AdStateListener subtypes that add no methods, so implementing them is
 * the same as implementing the top-level interfaces.
 */
package com.mivorio.dev805483.app912635;

/** Another name under which the screens name the ad listener interfaces. */
public interface AdListeners {
    interface AdLoadListener extends com.mivorio.dev805483.app912635.AdLoadListener {
    }

    interface AdStateListener extends com.mivorio.dev805483.app912635.AdStateListener {
    }
}
