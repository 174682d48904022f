/*
 * Relays a StreamInfoTask outcome back to the activity it was built with. A result is shown for
 * the item captured at construction, and an error may store its string in streamInfoError, which
 * isNewBadHtml later compares with a stream's URI.
 */
package com.mivorio.dev805483.app912635;

final class Audio483662$TrackInfoDownloadListener implements com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
{
    @Override
    public void onDownloaded(com.mivorio.dev805483.app912635.TrackInfo2 param)
    {
        // showTrackInfo posts its dialog work to the activity's handler, so this callback may
        // arrive on any thread.
        this.audio.onStreamInfoDownloaded(this.item, param);
    }

    @Override
    public void onError(String param, int n)
    {
        // Only these two codes record the message; every other code is ignored.
        if ((n == -3) || (n == -1))
            this.audio.streamInfoError = param;
    }

    final Audio483662 audio;
    final com.mivorio.dev805483.app912635.AudioItem item;

    Audio483662$TrackInfoDownloadListener(Audio483662 audio, com.mivorio.dev805483.app912635.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
