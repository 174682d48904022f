/*
 * Handles a track-info result for one item: it closes dialog 3, copies artist, album and year from
 * the result, or blanks them when the result is null, keeps the item's own title and description,
 * then builds the popup view and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio610114 audio;

    TrackInfoCallback(Audio610114 owner, AudioItem mediaSource) {
        this.audio = owner;
        item = mediaSource;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelSyncTimeout();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            final TrackInfo info = trackInfo;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.createViewForPopupInfo();
        audio.showingTrackInfo = true;
        audio.fadeVolumeInDown();
        audio.showDialog(2);
    }
}
