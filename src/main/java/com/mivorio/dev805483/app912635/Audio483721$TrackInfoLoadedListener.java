/*
 * Receives the asset or remote lookup's TrackInfo for one item, copies it into the activity's
 * trackInfo fields and opens the info dialog. The progress dialog is closed and infoTask released
 * first, so a later cancel or onDestroy finds nothing left to cancel.
 */
package com.mivorio.dev805483.app912635;

final class Audio483721$TrackInfoLoadedListener implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.justDisconnectTuneInService();
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and genre are blanked. Title, comment and path are set
        // either way.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoGenre = trackinfo.genre;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        // Resets the saved scroll offset so the dialog opens at its top.
        audio.isServiceActive();
        // Marked available before the preset buttons are refreshed and dialog 2 is shown.
        audio.trackInfoAvailable = true;
        audio.updatePresetButtons();
        audio.showDialog(2);
    }

    final Audio483721 audio;
    final AudioItem item;

    Audio483721$TrackInfoLoadedListener(Audio483721 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
