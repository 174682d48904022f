/*
 * Receives the result of a TrackInfoDownloader request for one AudioItem and hands it back to the
 * Audio483615 it was built with. A downloaded result goes to showTrackInfo for that item, and
 * error codes -3 and -1 store the failing url in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio483615$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
	final AudioItem item;

	final Audio483615 audio;
	Audio483615$TrackInfoDownloadListener(Audio483615 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errCode)
	{
		// Only codes -3 and -1 record the url in lastBadHtml. Other codes are ignored.
		if (errCode == -3 || errCode == -1)
		{
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}

}
