/*
 * Callback for a finished track-info lookup on one item. It fills the activity's shared track-info
 * fields from the result and the item, and then shows dialog 2. The helpers endTrackInfoLookup,
 * dropTrackInfoDialog and resetTrackInfoScroll are static on the activity and take it as their
 * argument.
 */
package com.mivorio.dev805483.app912635;

final class Audio483630$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483630 outer;
    final AudioItem item;

    Audio483630$TrackInfoLoadedListener(Audio483630 audio483630, AudioItem audioitem) {
        outer = audio483630;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        outer.removeDialog(3);
        Audio483630.endTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with blank artist, album and year. Title and
        // description always come from the item.
        if(trackinfo != null)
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
        // The shoutcast field is always emptied on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio483630.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audio483630.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
