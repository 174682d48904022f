/*
 * Receives results from a StreamInfoTask download for one AudioItem: a finished TrackInfo2 is
 * handed with the item to the activity's access$2700, and a progress call whose byte count is -3
 * or -1 stores its title in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919710_3382cdb35b activity;
    final AudioItem item;
    
    TrackInfoDownloadListener(final Podcast_1626919710_3382cdb35b activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
    	
        Podcast_1626919710_3382cdb35b.access$2700(activity, item, trackInfo2);
        return;
    }

    @Override
    public final void onProgress(String title, int bytesDownloaded) {
        if (bytesDownloaded == -3 || bytesDownloaded == -1) {
            activity.lastBadHtml = title;
        }
    }
}
