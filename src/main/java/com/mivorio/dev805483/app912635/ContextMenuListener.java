package com.mivorio.dev805483.app912635;

/** PlaylistAdapter.ContextMenuListener under its bare name. */
public interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener {
}
