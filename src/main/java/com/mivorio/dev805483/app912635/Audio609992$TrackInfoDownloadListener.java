/*
 * Connects a TrackInfoDownloader.DownloadListener2 callback to one AudioItem of an Audio609992
 * screen. onSuccess forwards the TrackInfo2 with that item to Audio609992.showTrackInfo, and
 * onError only records html in the owner's lastBadHtml, for response codes -1 and -3.
 */
package com.mivorio.dev805483.app912635;

/**
 * Passes a successful lookup for item on to the owner.
 */
final class Audio609992$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
    final AudioItem item;
    
    Audio609992$TrackInfoDownloadListener(final Audio609992 audmain1, final AudioItem audmain2)
    {
      owner = audmain1;
      item = audmain2;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackinfo)
    {
        Audio609992.showTrackInfo(owner, item, trackinfo);
    }

    @Override
    public final void onError(String html, int response)
    {
        // keep the response of a failed lookup
        if(response == -3 || response == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    final Audio609992 owner;
}
