/*
 * Gives Playlist.PlaylistBuilder a top-level name. Each of the three constructors passes its
 * arguments unchanged to the matching superclass constructor.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/** The top-level name of Playlist.PlaylistBuilder. */
public class PlaylistBuilder extends Playlist.PlaylistBuilder {
    public PlaylistBuilder(Context ctx) { super(ctx); }
    public PlaylistBuilder(String id, String name) { super(id, name); }
    public PlaylistBuilder(String id, Playlist.PlaylistSource source) { super(id, source); }
}
