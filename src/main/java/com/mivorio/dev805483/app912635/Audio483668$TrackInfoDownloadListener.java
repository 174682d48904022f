/*
 * Bridges a StreamInfoTask for one AudioItem back to its Audio483668 screen. Received stream info
 * goes to Audio483668.showTrackInfo with that item, and some failure statuses record the HTML the
 * task returned.
 */
package com.mivorio.dev805483.app912635;

final class Audio483668$TrackInfoDownloadListener
	implements StreamInfoTask.DownloadListener2
{
	Audio483668$TrackInfoDownloadListener(Audio483668 outer, AudioItem item)
	{
		this.outer	= outer;
		this.item	= item;
	}

	final Audio483668		outer;
	final AudioItem			item;

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		// The static helper forwards to the screen's private showTrackInfo, which posts the dialog
		// swap to the handler.
		Audio483668.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onStatus(String lastHtml, int status)
	{
		// Only statuses -3 and -1 store the HTML; other statuses keep the previous lastBadHtml.
		if ((status==-3) || (status==-1))
			this.outer.lastBadHtml	= lastHtml;
	}
}
