/*
 * Passes the metadata download result for one track to the activity's track-info dialog. A status
 * code of -3 or -1 records the remote name in the activity's lastBadPage.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoListener implements MetadataTask.DownloadListener2 {
	
	final Audio610136 activity;
	final AudioItem item;
	
	ShowTrackInfoListener(Audio610136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult( DownloadResult result ) {
			activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus( String remoteName, int resultCode ) {
		if ( resultCode == -3 || resultCode == -1 ) {
			activity.lastBadPage = remoteName;
		}
	}
}
