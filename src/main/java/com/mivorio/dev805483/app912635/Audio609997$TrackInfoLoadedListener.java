/*
 * Listener that Audio609997 gives to AssetInfoTask and FetchTask for items that are not live
 * streams. It fills the activity's track fields from the TrackInfo, using artist, album and genre,
 * or blanks when the info is null. It then drops any earlier dialog 2 and shows it again with
 * showTrackInfo set, so onPrepareDialog fills the views.
 */
package com.mivorio.dev805483.app912635;

final class Audio609997$TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio609997 outer;
  final AudioItem item;

  Audio609997$TrackInfoLoadedListener(Audio609997 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Closes dialog 3 before opening dialog 2 with the details.
    outer.removeDialog(3);
    Audio609997.endTrackInfoLookup(outer);
    outer.trackTitle = item.title;
    if (info != null) {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackGenre = info.genre;
    }
    else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackDescription = item.description;
    Audio609997.dropTrackInfoDialog(outer);
    outer.showTrackInfo = true;
    Audio609997.resetTrackInfoScroll(outer);
    outer.showDialog(2);
  }
}
