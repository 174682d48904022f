/*
 * Receives the two callbacks of a TrackInfo2Loader download for one audio item. A status callback
 * may record the url in the activity's lastUrl, and loaded info is forwarded together with the
 * item to Audio610146.showTrackInfo. Both references are final and set at construction, so every
 * callback from this listener reports for the same activity and item.
 */
package com.mivorio.dev805483.app912635;

/**
 * Keeps the activity and the item it was created for, so both results go back to that item.
 */
final class Audio610146$TrackInfoDownloadListener implements TrackInfo2Loader.DownloadListener2
{
	Audio610146$TrackInfoDownloadListener(Audio610146 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	// If resultId is -3 or -1, the url is saved in the activity.
	@Override
	public final void onLoadResult(String songUrl, int resultId)
	{
		// Any other code leaves lastUrl as it was, so an earlier recorded url survives callbacks
		// with other codes.
		if ((resultId == -3) || (resultId == -1))
			activity.lastUrl = songUrl;
	}

	// Passes the loaded track info on to the activity.
	@Override
	public final void onTrackInfo2Loaded(TrackInfo2 trackInfo2)
	{
		// The item is passed along with the info so the activity knows which entry the result
		// belongs to.
		Audio610146.showTrackInfo(activity, item, trackInfo2);
	}

	private final Audio610146 activity;
	private final AudioItem item;
}
