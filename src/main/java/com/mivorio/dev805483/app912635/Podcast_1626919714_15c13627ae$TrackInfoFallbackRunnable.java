/*
 * Runnable for one AudioItem without metadata. Static owner helpers reset the track info state and
 * prepare the dialog; then the six fields are written and dialog 2 opens.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blank.
 */
final class Podcast_1626919714_15c13627ae$TrackInfoFallbackRunnable
  implements Runnable
{
  final Podcast_1626919714_15c13627ae owner;
  final AudioItem item;
  
  Podcast_1626919714_15c13627ae$TrackInfoFallbackRunnable(Podcast_1626919714_15c13627ae owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Reset and prepare both run before the fields are written, the reverse of the loaded
    // listener, where prepareTrackInfoDialog follows them.
    Podcast_1626919714_15c13627ae.resetTrackInfoState(this.owner);
    Podcast_1626919714_15c13627ae.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Runs after every field is assigned, so the views show this item.
    Podcast_1626919714_15c13627ae.refreshTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
