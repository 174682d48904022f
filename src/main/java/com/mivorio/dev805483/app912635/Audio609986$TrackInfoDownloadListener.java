/*
 * Receives the result of a live-stream info lookup that onPrepareDialog starts. A loaded result
 * goes to Audio609986.showTrackInfo together with the item the lookup was started for. Message
 * codes -3 and -1 store their text in trackInfoMessage, which isNewBadHtml compares later stream
 * URIs against.
 */
package com.mivorio.dev805483.app912635;

final class Audio609986$TrackInfoDownloadListener
        implements TrackInfoFetcher.Callback
{
    /**
     * Keeps the outer object and the item so the callback reports against the item it was started
     * for.
     */
    final Audio609986 reference;
    final AudioItem audio_item;

    Audio609986$TrackInfoDownloadListener(Audio609986 audio1, AudioItem audioitem)
    {
        reference = audio1;
        audio_item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
    {
        Audio609986.showTrackInfo(reference, audio_item, trackinfo2);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 keep their message. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            // trackInfoMessage is volatile, so this write is seen by later reads on the main
            // thread whatever thread runs this callback.
            reference.trackInfoMessage = s;
        }
    }
}
