package com.mivorio.dev805483.app912635;

/**
 * Forwards stream info for the captured item. Only status codes -3 and -1 keep their message, in
 * lastErrorPage.
 */
final class Audio483648$16 implements StreamInfoTask.Listener {
    final Audio483648	    this$0;
    final AudioItem		    val$item;


    Audio483648$16(Audio483648 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.this$0.onTrackInfoReady(this.val$item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        if ((code == -3) || (code == -1)) {
            this.this$0.lastErrorPage = message;
        }
    }

}
