/*
 * Passes every constructor argument unchanged to PlaylistAdapter. The nested interfaces add no
 * methods; they only extend PlaylistAdapter's listeners, so an implementation of any of them is
 * accepted where PlaylistAdapter expects that listener.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/** PlaylistAdapter under another name. */
public class AudioListAdapter extends PlaylistAdapter {

    public interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
    }

    public interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
    }

    public interface TrackMenuListener extends PlaylistAdapter.ContextMenuListener {
    }

    public AudioListAdapter(Context context, PlaylistAdapter.ItemClickListener itemClickListener,
            PlaylistAdapter.ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        super(context, itemClickListener, contextMenuListener, playlist, rowLayout);
    }
}
