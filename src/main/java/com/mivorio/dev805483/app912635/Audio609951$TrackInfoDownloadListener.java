/*
 * Forwards one item's metadata download to Audio609951. A result goes to Audio609951.showTrackInfo
 * together with the item captured at construction. Error codes -3 and -1 leave the failing URL in
 * the activity's lastFailedUrl.
 */
package com.mivorio.dev805483.app912635;

final class Audio609951$TrackInfoDownloadListener implements MetadataTask.DownloadListener2
{

    final Audio609951 outer;
    final AudioItem item;

    Audio609951$TrackInfoDownloadListener(Audio609951 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio609951.showTrackInfo(outer, item, downloadresult);
    }

    /**
     * Only error codes -3 and -1 record the URL in lastFailedUrl. Any other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastFailedUrl = s;
        }
    }
}
