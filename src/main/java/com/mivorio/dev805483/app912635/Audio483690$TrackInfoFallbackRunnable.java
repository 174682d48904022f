/*
 * Shows dialog 2 of Audio483690 for one item when no track metadata is available, using only its
 * title and description. It closes dialog 3, ends the lookup, resets the scroll, blanks artist,
 * album, year and shoutcast, and marks the info as showing before the dialog opens.
 */
package com.mivorio.dev805483.app912635;

final class Audio483690$TrackInfoFallbackRunnable implements Runnable {
    final Audio483690 outer;
    
    final AudioItem item;

    Audio483690$TrackInfoFallbackRunnable(Audio483690 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio483690.endTrackInfoLookup(outer);
        Audio483690.resetTrackInfoScroll(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio483690.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
