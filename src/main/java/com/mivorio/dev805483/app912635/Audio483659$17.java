package com.mivorio.dev805483.app912635;

final class Audio483659$17 implements TrackInfoListener {
    final Audio483659   this$0;
    final AudioItem audioItem;
    Audio483659$17(final Audio483659 audio, final AudioItem pAudioItem) {
        this.this$0 = audio;
        this.audioItem = pAudioItem;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio483659.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        // With no track info, artist, album and year are cleared, so nothing is left over from a
        // previous item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        // The fields are filled and refreshed before the dialog is prepared and shown.
        Audio483659.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio483659.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
