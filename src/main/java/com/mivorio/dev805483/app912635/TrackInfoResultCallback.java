/*
 * Receives the result of a track-info lookup for one AudioItem, fills the Audio609952 activity's
 * track-info fields, then replaces dialog 3 with dialog 2, which shows them.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoResultCallback
  implements TrackInfoListener
{
  final Audio609952 outer;
  final AudioItem item;

  TrackInfoResultCallback(Audio609952 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio609952.endTrackInfoLookup(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier lookup do not carry
    // over; title and description always come from the item.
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
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio609952.dropTrackInfoDialog(this.outer);
    this.outer.showingTrackInfo = true;
    Audio609952.resetTrackInfoScroll(this.outer);
    this.outer.showDialog(2);
  }
}
