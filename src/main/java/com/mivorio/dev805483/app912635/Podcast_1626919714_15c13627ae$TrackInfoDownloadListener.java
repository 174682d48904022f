/*
 * StreamInfoTask.DownloadListener2 bound to one AudioItem. Received info is passed with the item
 * to the owner class's static showTrackInfo; onStatusChanged may set the owner's lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Receives the results of a stream info lookup for one item and passes them to its owner.
 */
final class Podcast_1626919714_15c13627ae$TrackInfoDownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Podcast_1626919714_15c13627ae owner;
  final AudioItem item;
  
  Podcast_1626919714_15c13627ae$TrackInfoDownloadListener(Podcast_1626919714_15c13627ae owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo2 trackInfo)
  {
    Podcast_1626919714_15c13627ae.showTrackInfo(this.owner, this.item, trackInfo);
  }
  
  @Override
  public final void onStatusChanged(String html, int code)
  {
    // Only codes -3 and -1 record the html; any other code leaves lastBadHtml unchanged.
    if (code == -3 || code == -1)
    {
      // Assigned, not appended, so only the last matching html survives.
      this.owner.lastBadHtml = html;
    }
  }
}
