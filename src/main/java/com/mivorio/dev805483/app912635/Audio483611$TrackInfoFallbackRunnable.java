/*
 * Runnable that opens dialog 2 of an Audio483611 screen for one AudioItem using only that item's
 * title and description, with artist, album, year and the stream text left blank.
 */
package com.mivorio.dev805483.app912635;

final class Audio483611$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio483611 outer;
  /**
   * Captured when the runnable is made. Its title and description are copied into the screen's
   * fields when it runs.
   */
  final AudioItem item;

  Audio483611$TrackInfoFallbackRunnable(Audio483611 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with every lookup field blank. Here the dialog is
    // prepared before the fields are filled.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
