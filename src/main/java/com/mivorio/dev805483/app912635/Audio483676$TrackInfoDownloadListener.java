/*
 * Passes the metadata download outcome for one audio item to the activity: on success it shows
 * that item's track info, and on error only codes -3 and -1 keep the returned HTML in lastBadHtml,
 * while other codes are ignored.
 */
package com.mivorio.dev805483.app912635;

final class Audio483676$TrackInfoDownloadListener
    implements MetadataTask.DownloadListener
{
    private final AudioItem item;
    private final Audio483676 activity;

    Audio483676$TrackInfoDownloadListener(Audio483676 audio483676, AudioItem audioitem)
    {
        activity = audio483676;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = html;
        }
    }
}
