/*
 * Bridges the downloader to Audio483729 for one AudioItem. A downloaded result goes to the
 * activity's static showTrackInfo with that item, and failure status messages are kept in
 * downloadErrorMessage, which onPrepareDialog compares with the next stream item's URI.
 */
package com.mivorio.dev805483.app912635;

final class Audio483729$TrackInfoDownloadListener
implements TrackInfoDownloader.DownloadListener2
{
	
	Audio483729$TrackInfoDownloadListener(Audio483729 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo)
	{
		Audio483729.showTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 record the message in downloadErrorMessage; any other code is
		// ignored.
		if ((code == -3) || (code == -1))
			outer.downloadErrorMessage = message;
	}

	final Audio483729 outer;
	final AudioItem item;
}
