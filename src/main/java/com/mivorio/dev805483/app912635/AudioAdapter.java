/*
 * Gives PlaylistAdapter a second name: the constructor hands every argument to it unchanged, and
 * PlayListener adds nothing to ItemClickListener.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/** PlaylistAdapter under another name. */
public class AudioAdapter extends PlaylistAdapter {

    public interface PlayListener extends ItemClickListener {
    }

    public AudioAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        super(context, itemClickListener, contextMenuListener, playlist, rowLayout);
    }
}
