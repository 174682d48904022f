/*
 * Callback given to AssetInfoTask and RemoteInfoTask by Audio610133.onPrepareDialog, and it
 * replaces dialog 3 with dialog 2. The lookup ends first. The info fields then take the item's
 * title and location plus the artist, album and genre from the result, and the views are
 * refreshed. trackInfoLoaded and a zero scroll offset are set just before the dialog is shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info dialog from the loaded track info and shows it.
 */
final class Audio610133$TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio610133 activity;
  final AudioItem item;

  Audio610133$TrackInfoLoadedListener( final Audio610133 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded( final TrackInfo trackInfo )
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog( 3 );
    Audio610133.endTrackInfoLookup( activity );
    activity.infoTitle = item.title;
    // With no track info, the artist, album and genre are set to empty strings, so the dialog
    // never gets null fields.
    if( trackInfo != null )
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // The comment field holds the stream status block in showTrackInfo; for asset and remote
    // results it is always blank.
    activity.infoComment = "";
    activity.infoLocation = item.location;
    Audio610133.updateTrackInfoViews( activity );
    // The info fields are all set before showDialog(2), so the dialog shows the current item.
    activity.trackInfoLoaded = true;
    Audio610133.prepareTrackInfoDialog( activity );
    activity.showDialog( 2 );
  }
}
