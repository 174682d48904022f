/*
 * Runnable posted by Audio483613.onPrepareDialog when an asset file cannot be opened. It ends the
 * lookup, resets the scroll offset, fills the fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483613$TrackInfoFallbackRunnable
    implements Runnable
{

    Audio483613$TrackInfoFallbackRunnable(Audio483613 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Shows the track info dialog with only title and description. The other fields are cleared so
     * values from an earlier track do not remain.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio483613.stopTrackInfoLoader(outer);
        Audio483613.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // This removes dialog 2, so the showDialog below builds a fresh one and onPrepareDialog
        // writes these fields into it.
        Audio483613.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio483613 outer;
    final AudioItem item;
}
