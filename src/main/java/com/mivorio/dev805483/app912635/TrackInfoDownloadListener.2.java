/*
 * Receives download callbacks for one AudioItem and passes track info on to the Audio483601
 * metadata handler together with that item.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements DownloadListener2
{
    final Audio483601 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio483601 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this.audio.getMetaData(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 record the URL as the last bad one; other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.audio.lastBadUrl = url;
        }
    }
}
