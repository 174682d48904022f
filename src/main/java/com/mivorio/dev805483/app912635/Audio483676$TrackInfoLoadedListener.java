/*
 * Shows the loaded track info for one audio item. It removes dialog 3, hides the progress display,
 * fills the activity's fields from the item and the loaded TrackInfo, refreshes the views, and
 * opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483676$TrackInfoLoadedListener
    implements TrackInfoListener
{
    private final AudioItem item;
    private final Audio483676 activity;

    Audio483676$TrackInfoLoadedListener(Audio483676 audio483676, AudioItem audioitem)
    {
        activity = audio483676;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always cleared on this path, and the description always comes from the item
        // rather than from the TrackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set and the state reset before showDialog, so both are already in place when
        // dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
