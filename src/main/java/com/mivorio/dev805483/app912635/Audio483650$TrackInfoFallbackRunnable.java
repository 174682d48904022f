/*
 * Posted by Audio483650.onPrepareDialog when the item's asset file cannot be opened, after
 * infoTask and pendingTrackItem were already cleared there. It fills dialog 2 from the item alone
 * and shows it.
 */
package com.mivorio.dev805483.app912635;

final class Audio483650$TrackInfoFallbackRunnable implements Runnable {
  final Audio483650 outer;

  final AudioItem item;

  Audio483650$TrackInfoFallbackRunnable(Audio483650 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows the info dialog with only the item's title and description; artist, album, year and
   * shoutcast are blank.
   */
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // resetTrackInfo clears infoTask and pendingTrackItem, so a save while dialog 2 is up does not
    // record a lookup as still running.
    this.outer.resetTrackInfo();
    // refreshTrackInfoView only zeroes trackInfoScrollY, so the description opens at its top.
    this.outer.refreshTrackInfoView();
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    // updateTrackInfoFields removes dialog 2, so showDialog below creates it again and
    // onPrepareDialog fills it from the fields just written.
    this.outer.updateTrackInfoFields();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
