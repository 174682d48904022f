/*
 * Callback that Audio483613.onPrepareDialog hands to AssetInfoTask or RemoteInfoTask for one item.
 * When the lookup ends, it closes the wait dialog and writes the item's title and description plus
 * the lookup's artist, album and year into the screen. It then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483613$TrackInfoLoadedListener implements TrackInfoListener
{

    Audio483613$TrackInfoLoadedListener(Audio483613 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and stops the loader before showing dialog 2. A null trackinfo still shows
     * the dialog, with artist, album and year blank.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio483613.stopTrackInfoLoader(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared so a value from an earlier track is not shown.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Removing dialog 2 here makes the showDialog below rebuild it, so onPrepareDialog reads
        // the new values.
        Audio483613.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        // Sets the stored scroll offset back to 0, so the description opens at its top.
        Audio483613.prepareTrackInfo(outer);
        outer.showDialog(2);
    }

    final Audio483613 outer;
    final AudioItem item;
}
