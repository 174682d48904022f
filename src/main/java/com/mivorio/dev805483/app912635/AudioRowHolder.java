/*
 * Two empty subinterfaces; an implementation of either passes as the PlaylistAdapter listener it
 * extends.
 */
package com.mivorio.dev805483.app912635;

/** The row listener interfaces of PlaylistAdapter under other names. */
public interface AudioRowHolder {

    interface ClickHandler extends PlaylistAdapter.ItemClickListener {
    }

    interface MenuHandler extends PlaylistAdapter.ContextMenuListener {
    }
}
