/*
 * Receives parsed track info for one item and shows it on the screen. It removes dialog 3 and
 * calls one Audio609973 helper, then writes all six track-info fields. Only after that does it
 * call the remaining helpers, set showingTrackInfo and show dialog 2, so the dialog is prepared
 * from fields that are already complete.
 */
package com.mivorio.dev805483.app912635;

final class Audio609973$TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio609973 outer;
  final AudioItem item;

  Audio609973$TrackInfoLoadedListener(Audio609973 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio609973.endTrackInfoLookup(outer);
    outer.trackInfoTitle = item.title;
    // Null track info still shows the dialog, with artist, album and year left blank. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio609973.dropTrackInfoDialog(outer);
    outer.showingTrackInfo = true;
    Audio609973.resetTrackInfoScroll(outer);
    outer.showDialog(2);
  }
}
