/*
 * Steps run on the owner in a fixed order: dialog 3 is removed, the Audio609990 helpers
 * endTrackInfoLookup and resetTrackInfoScroll are called, and the six trackInfo fields are
 * written. Then dropTrackInfoDialog is called, showingTrackInfo is set, and only then is dialog 2
 * shown, so the dialog is built after every field holds this item's values.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback without track info: fills the same fields as Audio609990$TrackInfoLoadedListener, leaves artist, album and
 * year blank, then shows dialog 2.
 */
final class Audio609990$TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio609990 owner;
    final AudioItem item;

    Audio609990$TrackInfoFallbackRunnable(Audio609990 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio609990.endTrackInfoLookup(this.owner);
        Audio609990.resetTrackInfoScroll(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio609990.dropTrackInfoDialog(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
  }
