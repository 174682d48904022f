/*
 * Forwards StreamInfoTask results for one AudioItem to the outer activity. onDownloadComplete
 * passes the item and the TrackInfo2 to showTrackInfo, and onDownloadFailed may keep the failed
 * result text in lastBadHtml. Both references are final and are set once in the constructor.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919813_adab08f165$TrackInfoDownloadListener
	implements StreamInfoTask.DownloadListener2
{
	
	final Podcast_1626919813_adab08f165 outer;
	
	final AudioItem item;
	
	Podcast_1626919813_adab08f165$TrackInfoDownloadListener(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165, AudioItem audioitem)
	{
		outer = podcast_1626919813_adab08f165;
		item = audioitem;
	}
	
	@Override
	public final void onDownloadComplete(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onDownloadFailed(String result, int errorCode) 
	{
		// Only error codes -3 and -1 keep the failed result in lastBadHtml; any other failure code
		// is dropped.
		if (errorCode == -3 ||
		    errorCode == -1) {
			outer.lastBadHtml = result;
		}
	}
}
