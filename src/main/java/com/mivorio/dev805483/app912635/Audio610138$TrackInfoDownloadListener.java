/*
 * Carries a Shoutcast stream info lookup started by Audio610138.onPrepareDialog back to the
 * activity: success goes to showTrackInfo for the stored item, and two error codes store the
 * returned text in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio610138$TrackInfoDownloadListener
implements StreamInfoTask.DownloadListener2
{
	final AudioItem item;

	Audio610138$TrackInfoDownloadListener(Audio610138 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onDownloadError(String html, int code)
	{
		// Only error codes -3 and -1 keep the returned html. All other codes are dropped.
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	final Audio610138 outer;
}
