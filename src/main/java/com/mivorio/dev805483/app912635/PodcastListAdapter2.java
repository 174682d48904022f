/*
 * Subclass of PlaylistAdapter2 that adds nothing: its one constructor passes every argument, row
 * layout included, straight to the superclass.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.support.annotation.LayoutRes;

/**
 * Another name of PlaylistAdapter2, used by one podcast screen.
 */
public class PodcastListAdapter2 extends PlaylistAdapter2 {
    public PodcastListAdapter2(Context context, PlaylistAdapter.ItemClickListener itemClickListener,
            PlaylistAdapter.ContextMenuListener contextMenuListener, Playlist playlist, AdLoader adLoader,
            @LayoutRes int rowLayout) {
        super(context, itemClickListener, contextMenuListener, playlist, adLoader, rowLayout);
    }
}
