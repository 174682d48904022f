package com.mivorio.dev805483.app912635;

/** PlaylistAdapter.ItemClickListener under its bare name. */
public interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
}
