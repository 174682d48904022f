/*
 * Connects a StreamInfoTask to Audio610133 for one AudioItem. A received TrackInfo2 goes to
 * Audio610133.showTrackInfo, which ends the lookup and posts the dialog change to the activity's
 * handler. A status with code -3 or -1 stores its text in the volatile lastStreamMessage field,
 * which onSaveInstanceState saves.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener that passes the received track info of an item on to the activity.
 */
final class Audio610133$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
  final Audio610133 activity;
  final AudioItem item;

  /**
   * Passes track info and selected status messages from a StreamInfoTask to the activity for this
   * item.
   */
  Audio610133$TrackInfoDownloadListener( final Audio610133 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoReceived( final TrackInfo2 trackInfo )
  {
    Audio610133.showTrackInfo( activity, item, trackInfo );
  }

  @Override
  public final void onStatus( final String s, final int n )
  {
    // Only status codes -3 and -1 keep their message; other codes are ignored.
    if( n == -3 || n == -1 )
    {
      activity.lastStreamMessage = s;
    }
  }
}
