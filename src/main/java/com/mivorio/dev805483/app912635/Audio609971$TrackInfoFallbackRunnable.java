/*
 * Posted to the screen's handler when opening an asset for a lookup throws. It removes the
 * progress dialog and ends the lookup, then rebuilds dialog 2 from the item's own fields.
 */
package com.mivorio.dev805483.app912635;

final class Audio609971$TrackInfoFallbackRunnable implements Runnable
{

    final Audio609971 outer;
    final AudioItem item;

    Audio609971$TrackInfoFallbackRunnable(Audio609971 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the title and source, and every other info field empty.
        outer.removeDialog(3);
        Audio609971.endTrackInfoLookup(outer);
        Audio609971.resetTrackInfoScroll(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audio609971.dropTrackInfoDialog(outer);
        // Must be true before showDialog, because onPrepareDialog fills the view only while it is
        // set.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
