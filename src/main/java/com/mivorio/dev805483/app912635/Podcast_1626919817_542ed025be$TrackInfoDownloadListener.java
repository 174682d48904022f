/*
 * Receives the outcome of a lookup for one AudioItem on behalf of one
 * Podcast_1626919817_542ed025be activity. A result goes to the activity's static showTrackInfo
 * together with the captured item. A failure changes nothing but the activity's lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

// Passes a fetched result on to the activity and remembers the text of certain failures
final class Podcast_1626919817_542ed025be$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

    final Podcast_1626919817_542ed025be outer;
    final AudioItem item;

    Podcast_1626919817_542ed025be$TrackInfoDownloadListener(Podcast_1626919817_542ed025be activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        // The item comes from construction, not from the result.
        Podcast_1626919817_542ed025be.showTrackInfo(outer, item, trackinfo2);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Every other failure is
        // dropped.
        if (i == -3 || i == -1) {
            // -1 and -3 are the values StreamInfoTask names ERROR_UNREACHABLE and
            // ERROR_NOT_A_STATUS_PAGE.
            outer.lastBadHtml = s;
        }
    }
}
