/*
 * Takes the outcome of a track-info download for one item: a successful result goes, with that
 * item, to the owner's showTrackInfo, and some errors store their message in the owner's
 * lastErrorHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio609960$TrackInfoDownloadListener
	implements Downloader.DownloadListener2
{

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message. Other codes leave lastErrorHtml unchanged.
		if(code == -3 || code == -1)
			owner.lastErrorHtml = message;
	}

	final Audio609960 owner;
	final AudioItem item;

	Audio609960$TrackInfoDownloadListener(Audio609960 audio609960, AudioItem audioitem)
	{
		owner = audio609960;
		item = audioitem;
	}
}
