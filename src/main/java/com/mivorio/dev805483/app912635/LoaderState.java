package com.mivorio.dev805483.app912635;

/** The top-level name of Playlist.PlaylistLoader.LoaderState's constants. */
public interface LoaderState extends Playlist.PlaylistLoader.State {
}
