/*
 * After closing dialog 3, shows dialog 2 with track info built only from the item's title and
 * description, with artist, album, year and shoutcast set empty.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio483601 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio483601 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.clearOldDescription();
        this.audio.updateTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // setDescription runs only after all six fields are assigned.
        this.audio.setDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
