package com.mivorio.dev805483.app912635;

/**
 * <p>
 * Listener for the track info download task.
 * </p>
 *
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
	{
		/**
		 * Both references are fixed at creation, so results are applied to the activity and item
		 * the download was started for.
		 */
		final Audio609977 outer;
		final AudioItem item;
		
		TrackInfoDownloadListener(final Audio609977 activity, final AudioItem audioItem)
				{
					outer = activity;
					item = audioItem;
				}
		
		/**
		 * <p>
		 * A download succeeded.
		 * </p>
		 * 
		 * @param trackInfo
		 *			  Parsed contents of the download.
		 */
		@Override
		public final void onSuccess(TrackInfo2 trackInfo)
		{
			outer.showTrackInfo(item, trackInfo);
		}
		
		/**
		 * <p>
		 * A download has failed.
		 * </p>
		 * 
		 * @param path
		 *			  The path reported for the failed download.
		 * @param code
		 *			  Status code that indicates the reason for the failure of
		 *			  the download.
		 */
		@Override
		public final void onFailure(String path, int code)
		{
			// Only these two failure codes keep the path
			if ((code == -3) || (code == -1))
			{
				outer.lastBadHtml = path;
			}
		}
}
