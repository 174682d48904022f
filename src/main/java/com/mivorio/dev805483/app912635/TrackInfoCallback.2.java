/*
 * Takes a track-info lookup result for one AudioItem and shows it on the Audio483625 instance: it
 * removes dialog 3, clears the pending lookup, fills the title, artist, album, year, shoutcast and
 * description fields, refreshes the text, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio483625 outer;
  final AudioItem item;

  TrackInfoCallback(Audio483625 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not kept.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum  = trackInfo.album;
      outer.trackInfoYear   = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum  = "";
      outer.trackInfoYear   = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoText();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
