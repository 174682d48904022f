/*
 * Connects a stream lookup to the Audio609971 screen. Finished info goes to the screen's static
 * showTrackInfo together with the item given at construction. Status reports with code -3 or -1
 * leave their message in the screen's errorMessage field.
 */
package com.mivorio.dev805483.app912635;

final class Audio609971$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{

    final Audio609971 outer;
    final AudioItem item;

    Audio609971$TrackInfoDownloadListener(Audio609971 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Audio609971.showTrackInfo(outer, item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message as the error message. All other codes are
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            outer.errorMessage = s;
            return;
        }
    }
}
