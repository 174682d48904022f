/*
 * Final step of a successful Audio483702 track info lookup for one item. It closes dialog 3 and
 * ends the lookup, then writes every track info field from the item and the received info. It
 * marks the dialog as showing and resets the scroll, and only then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483702$TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio483702 outer;
  final AudioItem item;

  Audio483702$TrackInfoLoadedListener(Audio483702 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo info)
  {
    // Every track info field is filled before showDialog(2) so the dialog shows this item's
    // values.
    this.outer.removeDialog(3);
    Audio483702.endTrackInfoLookup(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      // With no info, artist, album and year are blanked so values from an earlier track do not
      // remain.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // This path never fills the shoutcast text, so it is cleared on every call.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio483702.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    Audio483702.resetTrackInfoScroll(this.outer);
    this.outer.showDialog(2);
  }
}
