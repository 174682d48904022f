/*
 * Gives PlaylistAdapter's two ad listener interfaces second names. Neither adds methods, so an
 * implementation of one is also an implementation of the other.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface TrackAdapter {

    interface AdLoadListener extends PlaylistAdapter.AdLoadListener {
    }

    interface AdStateListener extends PlaylistAdapter.AdStateListener {
    }
}
