/*
 * Metadata download callback bound to one activity and one item. A result goes to the activity's
 * static showTrackInfo along with the item this listener was created for, so the result stays tied
 * to that item.
 */
package com.mivorio.dev805483.app912635;

final class Audio483630$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio483630 outer;
    final AudioItem item;

    Audio483630$TrackInfoDownloadListener(Audio483630 audio483630, AudioItem audioitem) {
        outer = audio483630;
        item = audioitem;
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 are kept in lastDownloadError; all other codes are dropped.
        if(i == -3 || i == -1)
            outer.lastDownloadError = s;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audio483630.showTrackInfo(outer, item, result);
    }
}
