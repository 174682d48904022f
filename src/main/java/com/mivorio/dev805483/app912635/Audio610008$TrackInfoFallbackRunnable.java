/*
 * Posted by Audio610008.onPrepareDialog when an asset cannot be opened, so dialog 2 still appears
 * after the failed lookup.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback that fills the same fields as Audio610008$TrackInfoLoadedListener does for a null TrackInfo. Only title and
 * URL come from the item; everything else is blank.
 */
final class Audio610008$TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio610008 owner;
    final AudioItem item;

    Audio610008$TrackInfoFallbackRunnable(Audio610008 audio610008, AudioItem audioitem)
    {
        owner = audio610008;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio610008.endTrackInfoLookup(owner);
        // Each run builds a fresh dialog 2 that opens at its top. removeDialog(2) makes
        // onCreateDialog inflate a new view, and trackInfoReady must be true before showDialog(2)
        // because onPrepareDialog fills the view only then.
        Audio610008.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        Audio610008.dropTrackInfoDialog(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
