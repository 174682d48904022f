/*
 * Fills the owner's track-info fields from an AudioItem and an optional TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReadyListener implements TrackInfoListener {

  final Audio483700 owner;

  final AudioItem item;

  TrackInfoReadyListener(Audio483700 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info) {
    owner.removeDialog(3);
    owner.prepareTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year as empty strings instead of
    // null.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.initializeDialogButtonsForTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }
}
