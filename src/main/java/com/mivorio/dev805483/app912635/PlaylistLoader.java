/*
 * Top-level subclass of Playlist.PlaylistLoader whose two constructors only forward to the
 * superclass ones.
 */
package com.mivorio.dev805483.app912635;

/** The top-level name of Playlist.PlaylistLoader. */
public class PlaylistLoader extends Playlist.PlaylistLoader {
    public PlaylistLoader() { super(); }
    public PlaylistLoader(Playlist playlist) { super(playlist); }
}
