/*
 * Replaces dialog 3 with dialog 2 on Audio483648 for the captured item when no lookup result is
 * used. After removing dialog 3 it dismisses the progress dialog and calls showAppAd, and only
 * then writes the fields. Next updateTrackDisplay runs, showingTrackInfo is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the item's own title and description with every lookup field blank.
 */
final class Audio483648$TrackInfoFallbackRunnable implements Runnable
{
  final Audio483648 outer;
  final AudioItem item;

  Audio483648$TrackInfoFallbackRunnable(Audio483648 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.dismissProgressDialog();
    this.outer.showAppAd();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Fields are filled before updateTrackDisplay and showDialog(2), so both read this item's
    // values.
    this.outer.updateTrackDisplay();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
