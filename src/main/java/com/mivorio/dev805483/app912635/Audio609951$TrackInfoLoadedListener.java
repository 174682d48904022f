/*
 * Receives the tag lookup for one item of Audio609951 and turns it into the track-info dialog. The
 * captured item supplies title and description, and the TrackInfo, when present, supplies artist,
 * album and year.
 */
package com.mivorio.dev805483.app912635;

final class Audio609951$TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio609951 outer;
    final AudioItem item;

    Audio609951$TrackInfoLoadedListener(Audio609951 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with this item's details. A null trackinfo blanks artist,
     * album and year, and trackShoutcast is always cleared. Every field is set before
     * showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio609951.endTrackInfoLookup(outer);
        outer.trackTitle = item.title;
        // A null trackinfo means the lookup produced nothing. The previous track's artist, album
        // and year are then overwritten with blanks rather than kept.
        if(trackinfo != null)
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
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio609951.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audio609951.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
