/*
 * Listener that InfoTask or RemoteInfoTask calls for a non-stream item, as started in
 * onPrepareDialog. It closes dialog 3 and clears pendingItem through stopLookup, so the finished
 * lookup is no longer saved. trackInfoTask is cleared only at the end, just before dialog 2 is
 * shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the activity's info fields for one item from the lookup result, then shows dialog 2.
 */
final class Audio483639$TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio483639 outer;
  final AudioItem item;

  Audio483639$TrackInfoLoadedListener(Audio483639 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.stopLookup();
    this.outer.infoTitle = this.item.title;
    // A null result blanks artist, album and genre so values from an earlier item are not shown.
    if (info != null)
    {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // infoComment is always emptied here, so stream status text from an earlier stream lookup is
    // not shown for this item.
    this.outer.infoComment = "";
    this.outer.infoSource = this.item.source;
    // updateTrackInfo runs before infoAvailable becomes true.
    this.outer.updateTrackInfo();
    this.outer.infoAvailable = true;
    this.outer.clearLookupTask();
    this.outer.showDialog(2);
  }
}
