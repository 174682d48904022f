/*
 * Posted by onPrepareDialog when an asset cannot be opened. It closes dialog 3 and clears
 * pendingItem and trackInfoTask through stopLookup and clearLookupTask. updateTrackInfo then drops
 * the old dialog 2, so the dialog is rebuilt from the new fields before it is shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, genre and comment are
 * blanked.
 */
final class Audio483639$TrackInfoFallbackRunnable implements Runnable
{
  final Audio483639 outer;
  final AudioItem item;

  Audio483639$TrackInfoFallbackRunnable(Audio483639 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopLookup();
    this.outer.clearLookupTask();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoSource = this.item.source;
    this.outer.updateTrackInfo();
    this.outer.infoAvailable = true;
    this.outer.showDialog(2);
  }
}
