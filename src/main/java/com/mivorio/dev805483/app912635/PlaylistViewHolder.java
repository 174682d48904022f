/*
 * Three empty nested interfaces that add no methods to the PlaylistAdapter listeners they extend;
 * TrackMenuListener and ContextMenuListener share one parent.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface PlaylistViewHolder {

    interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }

    interface TrackMenuListener extends PlaylistAdapter.ContextMenuListener {
    }
}
