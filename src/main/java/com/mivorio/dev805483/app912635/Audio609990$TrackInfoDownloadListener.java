/*
 * Relays a track info download for one AudioItem back to its Audio609990 owner: a result goes with
 * that item to Audio609990.showTrackInfo, while an error can only leave its text in the owner's
 * lastBadHtml field, depending on the code it carries.
 */
package com.mivorio.dev805483.app912635;

final class Audio609990$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
    final Audio609990 owner;
    final AudioItem item;

    Audio609990$TrackInfoDownloadListener(Audio609990 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        Audio609990.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String badHtml, int stackTrace)
    {
      // Error codes -1 and -3 both keep badHtml on the owner; other codes are ignored.
      switch (stackTrace)
      {
      case -1:
      case -3:
        this.owner.lastBadHtml = badHtml;
      }
    }
  }
