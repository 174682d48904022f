/*
 * Passes a finished metadata download for one item to Audio483690.showTrackInfo, and on error may
 * keep the error string in the activity's lastErrorMessage. The outer activity and the item are
 * fixed when the listener is built for one request.
 */
package com.mivorio.dev805483.app912635;

final class Audio483690$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio483690 outer;
    
    final AudioItem item;

    Audio483690$TrackInfoDownloadListener(Audio483690 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        Audio483690.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String s, int errorCode)
    {
        // Only error codes -3 and -1 keep their message in lastErrorMessage; all other errors are
        // dropped here.
        if (errorCode == -3 || errorCode == -1)
            outer.lastErrorMessage = s;
    }
}
