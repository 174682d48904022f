/*
 * Receives the result of an asset or remote lookup that the screen's onPrepareDialog started for
 * dialog 3. It closes the progress dialog, ends the lookup, fills the info fields from the item
 * and the result, then drops and reshows dialog 2 so that it is built from them.
 */
package com.mivorio.dev805483.app912635;

final class Audio609971$TrackInfoLoadedListener implements Info
{

    final Audio609971 outer;
    final AudioItem item;

    Audio609971$TrackInfoLoadedListener(Audio609971 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio609971.endTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        // A null result leaves artist, album and genre empty rather than keeping values from an
        // earlier track.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audio609971.dropTrackInfoDialog(outer);
        // Set only after every info field is filled and before dialog 2 is shown.
        outer.trackInfoReady = true;
        // Reset before showDialog, so the scroll that onPrepareDialog posts opens dialog 2 at its
        // top.
        Audio609971.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
