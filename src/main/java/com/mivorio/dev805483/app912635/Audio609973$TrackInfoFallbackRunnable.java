/*
 * Runnable that shows track info built only from the item, without any fetched data. It removes
 * dialog 3, calls three Audio609973 helpers in a fixed order, then fills the screen's fields and
 * shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609973$TrackInfoFallbackRunnable implements Runnable
{
  final Audio609973 outer;
  final AudioItem item;

  Audio609973$TrackInfoFallbackRunnable(Audio609973 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description, and all other fields blank.
    outer.removeDialog(3);
    Audio609973.endTrackInfoLookup(outer);
    Audio609973.resetTrackInfoScroll(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio609973.dropTrackInfoDialog(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
