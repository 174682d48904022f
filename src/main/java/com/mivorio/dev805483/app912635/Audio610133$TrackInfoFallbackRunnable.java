/*
 * Posted to Audio610133's handler when opening an asset for a track-info lookup throws. It
 * replaces dialog 3 with dialog 2: it ends the lookup, resets the scroll offset and fills the info
 * fields from the item, blanking artist, album, genre and comment. The dialog's views are
 * refreshed before it is shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio610133$TrackInfoFallbackRunnable implements Runnable
{
  final Audio610133 activity;
  final AudioItem item;

  Audio610133$TrackInfoFallbackRunnable( final Audio610133 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same flow as the track info listener, but without track info: only the title and location
    // come from the item.
    activity.removeDialog( 3 );
    Audio610133.endTrackInfoLookup( activity );
    Audio610133.prepareTrackInfoDialog( activity );
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoLocation = item.location;
    Audio610133.updateTrackInfoViews( activity );
    // The flag is set even though no track info was read.
    activity.trackInfoLoaded = true;
    activity.showDialog( 2 );
  }
}
