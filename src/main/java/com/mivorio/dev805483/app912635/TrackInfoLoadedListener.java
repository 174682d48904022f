/*
 * Callback that closes dialog 3, fills the Audio483601 track-info fields from the received
 * TrackInfo and the item, then refreshes and shows dialog 2. Title and description come from the
 * item, and the shoutcast field is always blank.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio483601 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio483601 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.clearOldDescription();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year blanked rather than
        // keeping values from an earlier track.
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setDescription();
        this.audio.showingTrackInfo = true;
        // The dialog is refreshed only after every field has been assigned.
        this.audio.updateTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
