/*
 * TrackInfoListener bound to one AudioItem. When loading ends it removes dialog 3 and resets state
 * through the owner's static helper. It takes title and description from the item and artist,
 * album and year from the TrackInfo, then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the owner's track info fields from a loaded TrackInfo and shows the info dialog in place
 * of dialog 3.
 */
final class Podcast_1626919714_15c13627ae$TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Podcast_1626919714_15c13627ae owner;
  final AudioItem item;
  
  Podcast_1626919714_15c13627ae$TrackInfoLoadedListener(Podcast_1626919714_15c13627ae owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    // Only resetTrackInfoState runs before the fields here; the fallback runnable also prepares
    // the dialog at this point.
    Podcast_1626919714_15c13627ae.resetTrackInfoState(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // With no TrackInfo the fields are blanked, so the previous track's values are never shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The fields are set first so the views show this item; showingTrackInfo is set before the
    // dialog opens.
    Podcast_1626919714_15c13627ae.refreshTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    // Prepared after showingTrackInfo is set and right before showDialog(2).
    Podcast_1626919714_15c13627ae.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
