/*
 * Receives download callbacks for one audio item: completion passes owner, item and result to
 * Audio483656.showTrackInfo, and status -3 or -1 records the reported string in
 * owner.lastBadSource.
 */
package com.mivorio.dev805483.app912635;

final class Audio483656DownloadListener implements
        MetadataTask.DownloadListener2 {
    final Audio483656 owner;
    final AudioItem item;

    Audio483656DownloadListener(Audio483656 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio483656.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onStatus(String bad, int status) {
        // Other status codes are ignored; a later matching call overwrites the earlier value.
        if ((status == -3) || (status == -1)) {
            owner.lastBadSource = bad;
        }
    }
}
