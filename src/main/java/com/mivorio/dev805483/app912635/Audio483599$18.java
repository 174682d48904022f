package com.mivorio.dev805483.app912635;

final class Audio483599$18 implements Runnable {
    final Audio483599 audio;
    final AudioItem item;

    Audio483599$18(Audio483599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Fills the same fields as the track info listener, with artist, album, year and comment
        // blank. Here access$5500 runs before the fields are set.
        this.audio.removeDialog(3);
        Audio483599.access$5300(this.audio);
        Audio483599.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio483599.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
