/*
 * Receives the result of a StreamInfoTask lookup for one AudioItem. On success, the TrackInfo2 is
 * passed with that same item to the activity's showTrackInfo. On error, only the message for codes
 * -3 and -1 is kept, in the activity's lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio610134$TrackInfoDownloadListener
    implements StreamInfoTask.DownloadListener2
{

    Audio610134$TrackInfoDownloadListener(Audio610134 audio610134, AudioItem obj)
    {
        activity = audio610134;
        item = obj;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For error codes -3 and -1 the string is kept in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final Audio610134 activity;
    final AudioItem item;
}
