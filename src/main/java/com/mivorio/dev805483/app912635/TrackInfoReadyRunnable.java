/*
 * Shows dialog 2 for an item without looked-up info: title and description come from the item,
 * while artist, album, year and comment are blanked, the same fields TrackInfoDialogListener
 * blanks when its info is null.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReadyRunnable implements Runnable
{
    TrackInfoReadyRunnable(Audio483718 context, AudioItem playedItem)
    {
        audio = context;
        item = playedItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.clearPendingTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio483718 audio;
    final AudioItem item;
}
