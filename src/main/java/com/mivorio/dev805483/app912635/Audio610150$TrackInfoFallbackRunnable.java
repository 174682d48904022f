/*
 * Runnable for an Audio610150 screen that shows dialog 2 using only the AudioItem's own title and
 * description. It removes dialog 3, calls endTrackInfoLookup and resetTrackInfoScroll, and
 * overwrites every info field. It then calls dropTrackInfoDialog, sets showingTrackInfo and
 * finally opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610150$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio610150 audio;
  final AudioItem item;

  Audio610150$TrackInfoFallbackRunnable(Audio610150 outer, AudioItem item)
  {
    this.audio = outer;this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the no-metadata path: only the item's title and description are shown, and the other
    // fields are cleared so earlier values do not remain.
    this.audio.removeDialog(3);
    Audio610150.endTrackInfoLookup(this.audio);
    Audio610150.resetTrackInfoScroll(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio610150.dropTrackInfoDialog(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
