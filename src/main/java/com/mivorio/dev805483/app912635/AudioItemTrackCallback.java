/*
 * Download listener that passes a result on to the owner's showTrackInfo. On error, it keeps the
 * message as lastErrorHtml only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemTrackCallback implements TrackInfoDownloader.DownloadListener2
{
	final Audio610141 owner;
	final AudioItem item;
	
	AudioItemTrackCallback(Audio610141 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;		
	}
	
	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo2)
	{
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(final String s, final int i)
	{
		if ( (i == -3) || (i == -1) )
			owner.lastErrorHtml = s;
	}
}
