/*
 * Completes a track info lookup for one AudioItem on an Audio610134. When the info arrives, it
 * copies the item's title and description and the loaded artist, album and year into the
 * activity's trackInfo fields. It then refreshes the views, prepares the dialog and swaps one
 * managed dialog for another. The activity and item are fixed when the listener is built.
 */
package com.mivorio.dev805483.app912635;

final class Audio610134$TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio610134$TrackInfoLoadedListener(Audio610134 audio610134, AudioItem audioitem)
    {
        activity = audio610134;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Removes dialog 3 before showing dialog 2. With no track info, artist, album and year
        // become empty strings rather than null.
        activity.removeDialog(3);
        // clearTrackInfo runs before any field is written, so every field assigned below replaces
        // whatever it leaves.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set before showDialog, after the views are refreshed from the fields above.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio610134 activity;
    final AudioItem item;
}
