/*
 * Callback pair for one item's stream lookup on an Audio483613 screen. The result goes to
 * Audio483613.handleDownloadResult together with the item it belongs to, and raw responses with
 * certain codes are kept in the screen's lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener that reports one item's metadata download back to the activity that started it.
 */
final class Audio483613$TrackInfoDownloadListener implements com.mivorio.dev805483.app912635.MetadataTask.DownloadListener2
{
    
    Audio483613$TrackInfoDownloadListener(Audio483613 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // handleDownloadResult casts the result to TrackInfo2 and posts the dialog work to the
        // screen's handler.
        Audio483613.handleDownloadResult(outer, item, downloadresult);
    }

    @Override
    public final void onResponse(String content, int code)
    {
        // Only the content of responses with code -1 or -3 is kept
        if (code == -3 || code == -1)
            outer.lastBadHtml = content;
    }

    final Audio483613 outer;
    final AudioItem item;
}
