package com.mivorio.dev805483.app912635;

/**
 * Posted by Audio610150 when an asset can't be opened: shows the item's own title and
 * description, every other field blank.
 */
final class AssetFailureRunnable implements Runnable {
    final Audio610150 audio;
    final AudioItem item;

    AssetFailureRunnable(Audio610150 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
