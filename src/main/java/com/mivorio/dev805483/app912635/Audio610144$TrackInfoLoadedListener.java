/*
 * Listener given to the asset and remote info tasks that onPrepareDialog starts for an item that
 * is not a live stream. onTrackInfoReceived closes dialog 3, clears the task and item through
 * endTrackInfoLookup, fills the fields, updates the views and sets trackInfoLoaded. It then resets
 * the scroll offset to 0 and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610144$TrackInfoLoadedListener
implements TrackInfoListener
{
  final Audio610144 activity;
  final AudioItem item;

  Audio610144$TrackInfoLoadedListener(Audio610144 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo info)
  {
    // Dialog 3 is removed before the results are shown.
    this.activity.removeDialog(3);
    Audio610144.endTrackInfoLookup(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are blanked instead of keeping values from an earlier
    // track. Title and description always come from the item.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Only the stream path fills shoutcast, so it stays blank for every lookup that goes through
    // this listener.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio610144.updateTrackInfoViews(this.activity);
    // trackInfoLoaded is set only after every field has been filled.
    this.activity.trackInfoLoaded = true;
    Audio610144.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
