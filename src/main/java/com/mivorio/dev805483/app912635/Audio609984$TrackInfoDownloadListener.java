/*
 * Relays a stream info task's callbacks back to the Audio609984 screen that started it. A finished
 * download goes through showTrackInfo to onTrackInfoLoaded, which posts the dialog swap. The
 * failure codes write failedTrackId, which isDifferentFromLastBad compares with a stream's path
 * before that stream is queried again.
 */
package com.mivorio.dev805483.app912635;

final class Audio609984$TrackInfoDownloadListener implements MetadataTask.DownloadListener2
{
	final Audio609984 outer;
	final AudioItem item;
	
	Audio609984$TrackInfoDownloadListener(Audio609984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult dlResult)
	{
		// Passes the download result on together with the item this listener was created for.
		Audio609984.showTrackInfo(this.outer, this.item, dlResult);
	}
	
	@Override
	public final void onDownloadStatus(String trackId, int resultCode)
	{
		// remember the track for result codes -3 and -1
		if (resultCode == -3 || resultCode == -1)
			this.outer.failedTrackId = trackId;
	}
}
