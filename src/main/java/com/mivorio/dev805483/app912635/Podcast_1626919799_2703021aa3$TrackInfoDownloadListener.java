/*
 * Relays Downloader.DownloadListener2 callbacks for one AudioItem to the host. onResult passes the
 * DownloadResult and the item to the static showTrackInfo, and onStatus may keep the reported URL
 * on the host.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919799_2703021aa3$TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Podcast_1626919799_2703021aa3 host;
    final AudioItem item;
	
    /**
     * Both references are final, so one listener serves exactly one host and item pair.
     */
    Podcast_1626919799_2703021aa3$TrackInfoDownloadListener(Podcast_1626919799_2703021aa3 host, AudioItem item)
    {
    	this.host = host;
    	this.item = item;
    }

	@Override
	public final void onResult(DownloadResult result)
	{
		// The result is handled by the host, together with the item.
		Podcast_1626919799_2703021aa3.showTrackInfo(host, item, result);
	}

	@Override
	public final void onStatus(String trackURL, int trackNo) {
		// Remember the URL for the -3 and -1 codes
		if (trackNo == -3 || trackNo == -1)
		{
			// For other codes trackUrl keeps its previous value.
			host.trackUrl = trackURL;
		}
	}

}
