/*
 * Forwards a finished track-info download, with the item captured at construction, to the static
 * Audio483738.handleDownloadResult. Response text is kept on the activity only for certain failure
 * codes.
 */
package com.mivorio.dev805483.app912635;

final class Audio483738$TrackInfoDownloadListener
  implements Downloader.DownloadListener2
{
  final Audio483738 audio;
  final AudioItem item;

  Audio483738$TrackInfoDownloadListener(Audio483738 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audio483738.handleDownloadResult(audio, item, result);
  }
  
  @Override
  public final void onResponse(String response, int code)
  {
    // Only codes -3 and -1 keep the response text as lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      audio.lastBadHtml = response;
    }
  }
}
