/*
 * Carries the outcome of a live-stream metadata lookup for one AudioItem back to Audio610140.
 * onPrepareDialog hands it to MetadataTask; a received TrackInfo2 goes on to fill and open the
 * info dialog, and selected error codes store their text in streamErrorText.
 */
package com.mivorio.dev805483.app912635;

final class Audio610140$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio610140 outer;
	final AudioItem item;

	Audio610140$TrackInfoDownloadListener(Audio610140 arg1, AudioItem arg2) {
       this.outer = arg1;
       this.item = arg2;
       return;
	}
	@Override
	public final void onInfoReceived(TrackInfo2 trackInfo){ 
     // The item and the received info are forwarded to the outer class.
     Audio610140.showTrackInfo(this.outer, this.item, trackInfo);
     return;     
    }
    @Override
    public final void onError(String errText, int retCode) {
        // Only codes -3 and -1 keep the error text. All other codes are ignored.
        if (retCode == -3 || retCode ==  -1) {
       		this.outer.streamErrorText = errText;
       }
       return;
    }     
}
