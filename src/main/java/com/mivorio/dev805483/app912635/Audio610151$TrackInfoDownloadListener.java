/*
 * StreamInfoTask listener for one live-stream AudioItem of Audio610151. A result goes to
 * Audio610151.showStreamInfo with the item. A status message it keeps is saved with the instance
 * state and compared by isNewBadHtml before the next lookup.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards stream results to the activity.
 */
final class Audio610151$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio610151 activity;
	final AudioItem item;

	Audio610151$TrackInfoDownloadListener(Audio610151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message. Other codes are ignored.
		if(code == -3 || code == -1) {
			activity.streamErrorMessage = message;
		}

	}

	@Override
	public final void onStreamInfo(TrackInfo2 info) {
		Audio610151.showStreamInfo(activity, item, info);
	}
}
