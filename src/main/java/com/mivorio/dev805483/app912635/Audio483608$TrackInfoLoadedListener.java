/*
 * Callback given to AssetInfoTask and RemoteInfoTask by onPrepareDialog; it copies the returned
 * TrackInfo and the item's own title and description into the activity's track-info fields and
 * then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483608$TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio483608 outer;
  /**
   * Fixed at construction; onPrepareDialog creates a new listener for every lookup, so each result
   * is paired with the item that lookup was started for.
   */
  final AudioItem item;
  
  Audio483608$TrackInfoLoadedListener(Audio483608 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and every trackInfo field is set before showDialog(2).
    this.outer.removeDialog(3);
    Audio483608.endTrackInfoLookup(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // With null trackInfo, artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Always blank here. Title and description always come from the item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio483608.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    Audio483608.resetTrackInfoScroll(this.outer);
    this.outer.showDialog(2);
  }
}
