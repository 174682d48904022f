/*
 * Connects one track-info download for one audio item to the enclosing Audio610000 activity, so
 * the downloader's callbacks end up in that activity's showTrackInfo method and lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            Downloader, DownloadResult, Audio610000, AudioItem

final class Audio610000$TrackInfoDownloadListener implements Downloader.DownloadListener2
{

    /**
     * This listener is tied to one audio item. A successful download is passed to showTrackInfo
     * together with that item.
     */
    final Audio610000 outer;
    private final AudioItem audioItem;

        @Override
        public final void onDownloadResult(DownloadResult downloadResult)
        {
            outer.showTrackInfo(audioItem, downloadResult);
        }

        @Override
        public final void onDownloadError(String message, int code)
        {
            // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is
            // ignored.
            if(code == -3)
                outer.lastBadHtml = message;

                else if(code == -1)
                    outer.lastBadHtml = message;
        }


    /**
     * Both references are final and set only here, so a listener serves exactly one item; a lookup
     * for another item needs a new listener.
     */
    Audio610000$TrackInfoDownloadListener(Audio610000 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
