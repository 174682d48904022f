/*
 * Posted by onPrepareDialog when an asset item's file cannot be opened. run closes dialog 3 and
 * ends the lookup through the static helper, which resets the scroll offset to 0. It then fills
 * the track-info fields from the item with blank artist, album, year and shoutcast, updates the
 * views, sets trackInfoLoaded and shows dialog 2, whose onPrepareDialog fills the views once more.
 */
package com.mivorio.dev805483.app912635;

final class Audio610144$TrackInfoFallbackRunnable
implements Runnable
{
  final Audio610144 activity;
  final AudioItem item;

  Audio610144$TrackInfoFallbackRunnable(Audio610144 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio610144.endTrackInfoLookup(this.activity);
    // Unlike the listener path, prepareTrackInfoDialog runs here before the fields are filled.
    Audio610144.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // No info is available on this path, so artist, album, year and shoutcast are always blank.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio610144.updateTrackInfoViews(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
