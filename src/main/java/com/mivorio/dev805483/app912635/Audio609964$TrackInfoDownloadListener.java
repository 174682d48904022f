/*
 * Ties a download listener to one owner and one item: a finished download passes the owner, the
 * item and the received info to Audio609964.showTrackInfo, while an error only updates the owner's
 * lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio609964$TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener2 
{	
	final Audio609964 owner;
	final AudioItem item;

    Audio609964$TrackInfoDownloadListener(final Audio609964 audio609964, final AudioItem audioitem)
    {
       owner = audio609964;
       item = audioitem;       
    }
    
	@Override
	public final void onDownloaded(final TrackInfo2 info)
	{
		Audio609964.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onDownloadError(final String html, final int i)
	{
		// Only error codes -3 and -1 store the html on the owner. Other codes are ignored.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = html;
		}
	}


}
