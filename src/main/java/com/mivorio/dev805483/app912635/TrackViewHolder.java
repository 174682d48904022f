/*
 * Lets row listeners be declared under these names. ItemClickListener and ClickListener both
 * extend PlaylistAdapter.ItemClickListener and add nothing to it.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface TrackViewHolder {

    interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }
}
