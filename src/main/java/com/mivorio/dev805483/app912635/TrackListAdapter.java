/*
 * Nests four aliases of PlaylistAdapter's row listeners, two names for each. None adds methods, so
 * an implementation of any of them is accepted wherever the matching PlaylistAdapter type is
 * expected.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface TrackListAdapter {

    interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }

    interface OnItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface OnItemContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }
}
