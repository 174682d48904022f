/*
 * TrackInfoListener that onPrepareDialog gives to AssetInfoTask and RemoteInfoTask for items that
 * are not live streams. On a result it clears the lookup state, writes every track info field from
 * the item and the result, fills the dialog's views and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev805483.app912635;

final class Audio610147$TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio610147 outer;
  final AudioItem item;

  Audio610147$TrackInfoLoadedListener(Audio610147 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // A null info still opens the dialog, with empty artist, album and year, so the item's title
    // and description always show.
    outer.removeDialog(3);
    Audio610147.endTrackInfoLookup(outer);
    outer.trackInfoTitle = item.title;
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio610147.updateTrackInfoViews(outer);
    outer.trackInfoShown = true;
    // The scroll offset is zeroed after updateTrackInfoViews, but that method only posts its
    // scrollTo, and the posted runnable reads the field when it runs, so the zero still applies.
    Audio610147.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
