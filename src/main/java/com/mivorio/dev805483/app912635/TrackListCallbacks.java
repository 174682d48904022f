/*
 * Nests aliases of PlaylistAdapter's click and context-menu listeners that add no methods, so
 * implementations work wherever PlaylistAdapter's types are expected.
 */
package com.mivorio.dev805483.app912635;

/**
 * Another name of the row listeners of the list adapters (PlaylistAdapter), used by one podcast
 * screen.
 */
public interface TrackListCallbacks {
    interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }
}
