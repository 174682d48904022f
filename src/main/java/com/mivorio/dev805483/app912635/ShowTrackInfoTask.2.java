/*
 * Fills audio's track fields from item alone, blanking artist, album, year and shoutcast. It then
 * removes dialog 3, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoTask implements Runnable {
    final Audio609975 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio609975 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio609975.access$5300(audio);
        Audio609975.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio609975.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
