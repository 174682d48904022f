/*
 * StreamInfoTask.Listener created for one AudioItem. onMetadata forwards the StreamMetadata with
 * that item to the outer showTrackInfo; onResult may keep the returned html in the outer's
 * lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919729_c97c2f199d$TrackInfoDownloadListener implements StreamInfoTask.Listener {
    Podcast_1626919729_c97c2f199d$TrackInfoDownloadListener(Podcast_1626919729_c97c2f199d outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final Podcast_1626919729_c97c2f199d outer;
    private final AudioItem item;

    @Override
    public void onMetadata(StreamMetadata metaData) {
        outer.showTrackInfo(item, metaData);
    }

    @Override
    public void onResult(String html, int resultCode) {
        // Only result codes -3 and -1 store the returned html. Any other code leaves lastBadHtml
        // as it was.
        if (resultCode == -3 || resultCode == -1) {
            // Overwrites any earlier value.
            outer.lastBadHtml = html;
        }
    }
}
