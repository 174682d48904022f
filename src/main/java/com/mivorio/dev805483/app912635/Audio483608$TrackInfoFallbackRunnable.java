/*
 * Runnable posted when an asset cannot be opened for a lookup; it shows dialog 2 with the item's
 * own details, as if the lookup had returned no info.
 */
package com.mivorio.dev805483.app912635;

final class Audio483608$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio483608 outer;
  final AudioItem item;
  
  Audio483608$TrackInfoFallbackRunnable(Audio483608 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * Same path as a successful lookup but with no track info: only the item's title and description
   * are filled in.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio483608.endTrackInfoLookup(this.outer);
    // Scroll is reset here before the fields are written, whereas the loaded listener resets it
    // after; both leave it at 0 before showDialog(2).
    Audio483608.resetTrackInfoScroll(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio483608.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
