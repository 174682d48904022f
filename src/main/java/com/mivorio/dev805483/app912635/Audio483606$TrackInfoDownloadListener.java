/*
 * Listener for a stream-info download, bound to one Audio483606 activity and one item. A result
 * goes to Audio483606.showTrackInfo, which posts the info dialog. Error codes -3 and -1 store the
 * message in trackInfoError, which isNewBadHtml later compares with an item's URI to decide
 * whether a stream is queried again.
 */
package com.mivorio.dev805483.app912635;

final class Audio483606$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
	final Audio483606 outer;
	final AudioItem item;
	
	Audio483606$TrackInfoDownloadListener(final Audio483606 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void onError(final String message, final int code)
	{
		// Only codes -3 and -1 record the message in trackInfoError. Any other error code is
		// ignored.
		if ((code == -3) || (code == -1))
		{
			outer.trackInfoError = message;
		}
	}
	
	@Override
	public final void onResult(final TrackInfo2 trackInfo)
	{
		// The result is passed on together with the item this listener was built for.
		Audio483606.showTrackInfo(outer, item, trackInfo);
	}
}
