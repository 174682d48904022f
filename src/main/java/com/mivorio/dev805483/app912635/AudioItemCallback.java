/*
 * Download listener for one AudioItem. A resolved result goes to the owner's track-info display,
 * and a failure with code -1 or -3 stores its URL in owner.lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemCallback implements DownloadListener2
{
	final Audio483715 owner;
	final AudioItem item;
	AudioItemCallback(Audio483715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onItemResolved(DownloadResult result)
	{
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onItemFailure(String resolvedUrl, int item_id)
	{
		if(item_id == -3 || item_id == -1)
		{
			owner.lastBadHtml = resolvedUrl;
		}
	}
}
