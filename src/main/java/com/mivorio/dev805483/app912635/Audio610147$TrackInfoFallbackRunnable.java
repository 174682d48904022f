/*
 * Posted through the handler by onPrepareDialog when an asset's file cannot be opened, after
 * trackInfoTask and gettingTrackInfo were already cleared there. prepareTrackInfoDialog zeroes
 * trackInfoScrollY before the fields and views are filled, so the description section opens at its
 * top.
 */
package com.mivorio.dev805483.app912635;

final class Audio610147$TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio610147 outer;
  final AudioItem item;

  Audio610147$TrackInfoFallbackRunnable(Audio610147 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog as when info arrives, showing title and description with every fetched
    // field blank.
    outer.removeDialog(3);
    Audio610147.endTrackInfoLookup(outer);
    Audio610147.prepareTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio610147.updateTrackInfoViews(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
