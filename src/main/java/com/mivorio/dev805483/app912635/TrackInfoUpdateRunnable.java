/*
 * Shows track info for one AudioItem without lookup data: closes dialog 3, ends the lookup, and
 * opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoUpdateRunnable
  implements Runnable
{
  final Audio609952 outer;
  final AudioItem item;

  TrackInfoUpdateRunnable(Audio609952 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio609952.endTrackInfoLookup(this.outer);
    Audio609952.resetTrackInfoScroll(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // These are blanked so fields from a previously shown item do not carry over.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio609952.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
