/*
 * Shows track info built only from the item's own fields: the title and description come from the
 * item, and the artist, album, year and shoutcast fields are blanked before the views refresh and
 * dialog 2 opens.
 */
package com.mivorio.dev805483.app912635;

final class Audio483676$TrackInfoFallbackRunnable
    implements Runnable
{
    private final AudioItem item;
    private final Audio483676 activity;

    Audio483676$TrackInfoFallbackRunnable(Audio483676 audio483676, AudioItem audioitem)
    {
        activity = audio483676;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        // resetTrackInfoState runs before the fields are filled here, while the loaded listener
        // calls it after filling them.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
