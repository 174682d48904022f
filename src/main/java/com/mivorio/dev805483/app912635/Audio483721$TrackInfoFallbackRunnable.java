/*
 * Posted when an asset's file descriptor cannot be opened, so the user still gets the info dialog,
 * filled only with the item's own title and path.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with only the item's title and path, clearing the other track fields first.
 */
final class Audio483721$TrackInfoFallbackRunnable implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.justDisconnectTuneInService();
        audio.updatePresetButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        audio.isServiceActive();
        // This must be true before showDialog(2), because onPrepareDialog leaves the fields
        // unfilled otherwise.
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }

    final Audio483721 audio;
    final AudioItem item;

    Audio483721$TrackInfoFallbackRunnable(Audio483721 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
