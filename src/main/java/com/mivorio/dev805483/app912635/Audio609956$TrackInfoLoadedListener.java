/*
 * Receives the tag result of an asset or uri lookup that onPrepareDialog started for dialog 3. It
 * swaps the progress dialog for dialog 2 and fills album, artist and genre from the result, or
 * with empty strings when the result is null. It also clears the lookup state in Audio609956.
 */
package com.mivorio.dev805483.app912635;

final class Audio609956$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio609956 audio;
    final AudioItem item;

    Audio609956$TrackInfoLoadedListener(Audio609956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio609956.endTrackInfoLookup(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackAlbum = "";
            this.audio.trackArtist = "";
            this.audio.trackGenre = "";
        }
        // Only stream statistics use the comment section, so tag results always leave it empty and
        // onPrepareDialog hides it.
        this.audio.trackComment = "";
        this.audio.trackLocation = this.item.location;
        Audio609956.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoShown = true;
        Audio609956.clearPendingTrackInfoItem(this.audio);
        this.audio.showDialog(2);
    }
}
