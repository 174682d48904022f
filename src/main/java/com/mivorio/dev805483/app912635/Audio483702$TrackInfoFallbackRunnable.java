/*
 * Runs when Audio483702 must show track info without fetched data. Dialog 3 is closed, the lookup
 * ended and the scroll reset before any field is written. The dialog is then marked as showing and
 * dialog 2 is opened.
 */
package com.mivorio.dev805483.app912635;

final class Audio483702$TrackInfoFallbackRunnable implements Runnable
{
  final Audio483702 outer;
  final AudioItem item;

  Audio483702$TrackInfoFallbackRunnable(Audio483702 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the info listener, but with only title and description; the other fields are
    // blanked.
    this.outer.removeDialog(3);
    Audio483702.endTrackInfoLookup(this.outer);
    Audio483702.resetTrackInfoScroll(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio483702.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
