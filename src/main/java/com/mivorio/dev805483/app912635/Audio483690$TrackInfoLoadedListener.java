/*
 * Listener for one item's track info lookup on Audio483690. The item and the activity are kept
 * from construction, and the listener writes into the activity's track fields and static helpers.
 * No state of its own changes after it is built.
 */
package com.mivorio.dev805483.app912635;

final class Audio483690$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483690 outer;
    
    final AudioItem item;

    Audio483690$TrackInfoLoadedListener(Audio483690 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    /**
     * Called when the info lookup answers. It removes dialog 3, fills the track fields from the
     * item and trackinfo, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio483690.endTrackInfoLookup(outer);
        outer.trackTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // trackShoutcast is blanked on every call, whether or not a result arrived, because this
        // lookup fills no stream data.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio483690.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        // The scroll offset is reset after the fields are written, so dialog 2 opens at its top
        // for the new track.
        Audio483690.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
