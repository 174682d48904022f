/*
 * Forwards a finished metadata download for one item to Audio483684.showTrackInfo, and on failure
 * may record the failing url on the activity. The activity and item are fixed at construction, so
 * each listener serves one request.
 */
package com.mivorio.dev805483.app912635;

final class Audio483684$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    Audio483684$TrackInfoDownloadListener(Audio483684 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio483684.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the failed url. All other codes are ignored.
        switch(error) {
        case -3: 
        case -1: 
            activity.lastFailedUrl = url;
            break;
        }
    }

    final Audio483684 activity;
    final AudioItem item;
}
