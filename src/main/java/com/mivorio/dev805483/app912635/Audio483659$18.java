package com.mivorio.dev805483.app912635;

final class Audio483659$18 implements java.lang.Runnable {
    final Audio483659   this$0;
    final AudioItem audioItem;
    Audio483659$18(final Audio483659 audio, final AudioItem pAudioItem) {
        this.this$0 = audio;
        this.audioItem = pAudioItem;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio483659.resetTrackInfo(this.this$0);
        // Here the dialog is prepared before the fields are set, unlike in the listener path.
        Audio483659.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio483659.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
