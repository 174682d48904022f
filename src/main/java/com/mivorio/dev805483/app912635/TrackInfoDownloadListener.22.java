/*
 * Passes each downloaded TrackInfo2 for its item to the owner's showTrackInfo. It keeps the
 * returned HTML on the owner only when the download status is -3 or -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener
	implements
		 TrackInfoDownloader.DownloadListener2
{
	final Audio610132 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio610132 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadStatus(final String html, final int status)
	{
		// Keep the returned text for these statuses
		if ((status == -3) || (status == -1))
		{
			// Any other status leaves lastBadHtml unchanged.
			owner.lastBadHtml = html;
		}
	}
}
