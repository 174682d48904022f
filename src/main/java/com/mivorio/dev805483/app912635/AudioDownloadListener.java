/*
 * Passes download events for one played item back to the Audio483718 that created it: a finished
 * download goes to onTrackDownloaded with that item, and a status of -3 or -1 stores the track URL
 * in errorTrackUrl.
 */
package com.mivorio.dev805483.app912635;

final class AudioDownloadListener implements TrackDownloader.DownloadListener2 
{
    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        audio.onTrackDownloaded(item, result);
    }
    
    @Override
    public final void onDownloadStatus(String trackUrl, int success)
    {
        if (success == -3 || success == -1)
        {
            audio.errorTrackUrl = trackUrl;
        }
    }
    
    AudioDownloadListener(Audio483718 context, AudioItem playedItem)
    {
        audio = context;
        item = playedItem;
    }

    final Audio483718 audio;
    final AudioItem item;
}
