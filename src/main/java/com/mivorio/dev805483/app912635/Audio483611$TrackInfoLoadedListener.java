/*
 * Callback for one AudioItem that, when its lookup finishes, closes dialog 3 of an Audio483611
 * screen, fills the screen's track-info fields from the item and the lookup result, and opens
 * dialog 2. The stream text is always blanked.
 */
package com.mivorio.dev805483.app912635;

final class Audio483611$TrackInfoLoadedListener
  implements MetadataTask.TrackInfoListener
{
  final Audio483611 outer;
  final AudioItem item;

  Audio483611$TrackInfoLoadedListener(Audio483611 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    // Fields are reset first so nothing from a previously shown track remains. Title and
    // description always come from the item, not the lookup.
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;

    // A null result still leads to the dialog. Only the three lookup fields differ between the two
    // branches.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without lookup data, the artist, album and year are shown blank.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    // Unlike the fallback runnable, the dialog is prepared here only after the fields are filled
    // and the views updated.
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
