/*
 * Callback for an Audio610150 metadata lookup on one AudioItem. When onMetadataLoaded fires, it
 * removes progress dialog 3 and calls endTrackInfoLookup. It copies the title and description from
 * the item, and artist, album and year from the TrackInfo when there is one. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610150$TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio610150 audio;
  final AudioItem item;

  Audio610150$TrackInfoLoadedListener(Audio610150 outer, AudioItem item)
  {
    this.audio = outer;this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio610150.endTrackInfoLookup(this.audio);
    this.audio.infoTitle = this.item.title;
    // Without metadata, artist, album and year are cleared so that values from a previously shown
    // track do not remain. Title and description always come from the item.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    // The comment field is always emptied on this path, because a TrackInfo never supplies it
    // here.
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio610150.dropTrackInfoDialog(this.audio);
    this.audio.showingTrackInfo = true;
    Audio610150.resetTrackInfoScroll(this.audio);
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.showDialog(2);
  }
}
