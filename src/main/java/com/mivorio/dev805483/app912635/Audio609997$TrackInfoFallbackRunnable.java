/*
 * Posted by Audio609997.onPrepareDialog when an asset cannot be opened. By then onPrepareDialog
 * has already cleared infoTask and infoItem, and endTrackInfoLookup clears them again.
 * dropTrackInfoDialog discards any dialog 2 built earlier, so showDialog(2) rebuilds it and
 * onPrepareDialog reads the new fields.
 */
package com.mivorio.dev805483.app912635;

final class Audio609997$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio609997 outer;
  final AudioItem item;

  Audio609997$TrackInfoFallbackRunnable(Audio609997 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This has the same outcome as a track info result with no info. Title and description come
    // from the item and the other fields are blank.
    outer.removeDialog(3);
    Audio609997.endTrackInfoLookup(outer);
    Audio609997.resetTrackInfoScroll(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    Audio609997.dropTrackInfoDialog(outer);
    outer.showTrackInfo = true;
    outer.showDialog(2);
  }
}
