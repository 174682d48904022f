/*
 * Callback for the asset and remote info tasks that onPrepareDialog starts. It ends the lookup and
 * closes the progress dialog. It then copies artist, album and year from the TrackInfo, or blanks
 * them, and takes the title and location from the item the lookup was started for. Finally it
 * rebuilds and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609986$TrackInfoLoadedListener
        implements TrackInfoListener
{
    final Audio609986 reference;
    final AudioItem audio_item;

    Audio609986$TrackInfoLoadedListener(Audio609986 audio1, AudioItem audioitem)
    {
        reference = audio1;
        audio_item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        reference.removeDialog(3);
        Audio609986.endTrackInfoLookup(reference);
        reference.infoTitle = audio_item.title;
        // With no track info, the fields are blanked so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            reference.infoArtist = trackinfo.artist;
            reference.infoAlbum = trackinfo.album;
            reference.infoYear = trackinfo.year;
        } else
        {
            reference.infoArtist = "";
            reference.infoAlbum = "";
            reference.infoYear = "";
        }
        // Always cleared, since TrackInfo supplies no comment here.
        reference.infoComment = "";
        reference.infoLocation = audio_item.location;
        // Removing dialog 2 makes showDialog call onCreateDialog again, so a new view receives
        // these fields instead of a cached dialog showing older ones.
        Audio609986.dropTrackInfoDialog(reference);
        // Set before showDialog so the flag is already true when the dialog is built.
        reference.showingTrackInfo = true;
        // The scroll is reset so the new dialog opens at its top, not at an offset saved for an
        // earlier track.
        Audio609986.resetTrackInfoScroll(reference);
        reference.showDialog(2);
    }
}
