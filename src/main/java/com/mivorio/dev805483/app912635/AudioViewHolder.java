/*
 * Re-exposes PlaylistAdapter's row click and context menu listeners as nested interfaces that add
 * no methods.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface AudioViewHolder {

    interface PlayListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }
}
