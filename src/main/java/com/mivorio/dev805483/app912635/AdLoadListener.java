/*
 * Declares the single callback a screen implements to reload its ad on request.
 */
package com.mivorio.dev805483.app912635;

/** A screen that reloads its ad when told to; every MivorioActivity is one. */
public interface AdLoadListener {
    void onDelayedAdLoad();
}
