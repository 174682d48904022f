/*
 * Shows dialog 2 for an AudioItem without fetched details: it removes dialog 3, clears the pending
 * lookup, and sets only title and description, blanking the other fields. Unlike
 * TrackInfoCallback, it calls prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDialogUpdater implements Runnable {
  final Audio483625 outer;
  final AudioItem item;

  TrackInfoDialogUpdater(Audio483625 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist      = "";
    outer.trackInfoAlbum       = "";
    outer.trackInfoYear        = "";
    outer.trackInfoShoutcast   = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoText();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
