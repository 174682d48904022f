/*
 * Takes looked-up track info for one item and fills the track fields of Audio483718 from it,
 * leaving artist, album and year empty when the info is null, then refreshes the info and shows
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDialogListener implements TrackInfoListener
{
    TrackInfoDialogListener(Audio483718 context, AudioItem playedItem)
    {
        audio = context;
        item = playedItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        // Title and description always come from the played item, never from the looked-up info.
        audio.trackTitle = item.title;

        if (info != null)
        {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfo();
        audio.showDialog(2);
    }

    final Audio483718 audio;
    final AudioItem item;
}
