/*
 * Callback that onPrepareDialog gives to StreamInfoTask for live streams. A result goes to
 * handleLookupResult, which posts the dialog update. A stored errorMessage is later compared by
 * hasNewHtml with the stream's URI before that stream is fetched again.
 */
package com.mivorio.dev805483.app912635;

/**
 * Lookup callback bound to one item; results are passed to the activity for that item.
 */
final class Audio483639$TrackInfoDownloadListener implements ItemLookupTask.ItemListener
{
  final Audio483639 outer;
  final AudioItem item;

  Audio483639$TrackInfoDownloadListener(Audio483639 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this.outer.handleLookupResult(this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int error)
  {
    // Only error codes -3 and -1 keep their message; other codes are dropped.
    if ((error == -3) || (error == -1))
    {
      this.outer.errorMessage = message;
    }
  }
}
