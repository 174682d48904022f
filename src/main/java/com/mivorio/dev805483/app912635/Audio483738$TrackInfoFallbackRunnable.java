/*
 * Fallback that shows track info on an Audio483738 screen without looked-up details. It closes
 * dialog 3, stops the refresh animation and opens dialog 2 from the item's title and description.
 */
package com.mivorio.dev805483.app912635;

final class Audio483738$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio483738 audio;
  final AudioItem item;

  Audio483738$TrackInfoFallbackRunnable(Audio483738 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Opens the info dialog from the item alone, with the other fields cleared. State is reset
   * before the fields are set.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.hideRefreshAnimation();
    audio.resetTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Views are refreshed only after every field is set, so dialog 2 shows this item's values.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
