/*
 * Receives the tags that AssetInfoTask or RemoteInfoTask read for a non-live item. It writes them
 * into the activity's info fields, which onPrepareDialog reads back when showDialog(2) runs, so
 * every field is set before that call.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields from the downloaded info, then shows dialog 2.
 */
final class Audio483662$TrackInfoLoadedListener implements com.mivorio.dev805483.app912635.TrackInfoListener
{
    @Override
    public void onTrackInfoLoaded(TrackInfo param)
    {
        this.audio.removeDialog(3);
        // Dialog 3 is removed and the task stopped before the fields are filled.
        this.audio.stopTrackInfoTask();
        // Title and description always come from the item, never from the downloaded info.
        this.audio.infoTitle = this.item.title;
        if (param != null)
        {
            this.audio.infoArtist = param.artist;
            this.audio.infoAlbum = param.album;
            this.audio.infoGenre = param.genre;
        }
        else
        {
            // Empty strings replace missing info so values from an earlier track are not shown.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // An empty comment keeps the shoutcast row hidden, since only showTrackInfo's stream
        // status fills that row.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        // Without this flag, onPrepareDialog would leave the rows as they were for the previous
        // track.
        this.audio.infoUpdated = true;
        this.audio.refreshTrackInfoDialog();
        this.audio.showDialog(2);
    }

    final Audio483662 audio;
    final com.mivorio.dev805483.app912635.AudioItem item;

    Audio483662$TrackInfoLoadedListener(Audio483662 audio, com.mivorio.dev805483.app912635.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
