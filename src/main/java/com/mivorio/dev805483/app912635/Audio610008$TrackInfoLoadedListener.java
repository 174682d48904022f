/*
 * Receives the result of the asset or remote info task that Audio610008.onPrepareDialog starts,
 * fills the screen's trackInfo fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610008$TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio610008 owner;
    final AudioItem item;

    Audio610008$TrackInfoLoadedListener(Audio610008 audio610008, AudioItem audioitem)
    {
        owner = audio610008;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // With the task and pending item cleared, onSaveInstanceState stops saving the item.
        Audio610008.endTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year are set to empty strings rather than null.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        // The URL fills dialog 2's last row, which onCreateDialog labels as the location; the
        // comment row stays hidden because it is empty.
        owner.trackInfoUrl = item.url;
        Audio610008.dropTrackInfoDialog(owner);
        // All trackInfo fields and trackInfoReady are set before showDialog(2) is called.
        owner.trackInfoReady = true;
        // The scroll offset only has to be 0 before showDialog(2), whose prepare step posts the
        // scroll.
        Audio610008.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
