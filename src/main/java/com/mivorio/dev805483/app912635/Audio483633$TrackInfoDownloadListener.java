/*
 * Metadata download callback tied to one item. The activity's static showTrackInfo receives that
 * item together with the result. An error is only recorded on the activity, and nothing is shown
 * from here.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards a finished download to the outer activity.
 */
final class Audio483633$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio483633 outer;
    final AudioItem item;

    Audio483633$TrackInfoDownloadListener(Audio483633 audio483633, AudioItem item) {
        this.item = item;
        outer = audio483633;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio483633.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onDownloadError(String item, int type) {
        // Only error types -3 and -1 record the item as outer.lastBadUrl; other types are ignored.
        if (type == -3 || type == -1)
            outer.lastBadUrl = item;
    }
}
