/*
 * Runnable that shows dialog 2 with track info built only from an AudioItem, setting the
 * activity's fields directly.
 */
package com.mivorio.dev805483.app912635;

final class Audio610134$TrackInfoFallbackRunnable
    implements Runnable
{

    Audio610134$TrackInfoFallbackRunnable(Audio610134 audio610134, AudioItem obj)
    {
        activity = audio610134;
        item = obj;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description. prepareTrackInfoDialog runs
        // before the fields are filled, unlike the track info path.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings explicitly, so these fields
        // hold nothing from another item when the views are refreshed.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after all six fields are assigned, so the views read this item's values.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio610134 activity;
    final AudioItem item;
}
