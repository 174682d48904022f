/*
 * Receives the stream info download for one AudioItem on behalf of Audio610123, handing a result
 * to the screen's onStreamInfoDownloaded and keeping only certain error messages.
 */
package com.mivorio.dev805483.app912635;

final class Audio610123$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	Audio610123$TrackInfoDownloadListener(Audio610123 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	final Audio610123 audio;
	final AudioItem item;

	@Override
	public final void onDownloaded(TrackInfo2 tinfo2) {
		audio.onStreamInfoDownloaded(this.item, tinfo2);
	}

	@Override
	public final void onError(String errorMessage, int errorCode){
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// This overwrites any earlier stored message, and nothing is shown here.
			audio.streamInfoError = errorMessage;		
		}
	}
}
