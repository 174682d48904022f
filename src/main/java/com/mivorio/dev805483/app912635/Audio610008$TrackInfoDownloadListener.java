/*
 * Forwards a stream lookup's events for Audio610008: the finished result goes to
 * Audio610008.showTrackInfo, which fills dialog 2, and some status messages are kept on the owner.
 */
package com.mivorio.dev805483.app912635;

final class Audio610008$TrackInfoDownloadListener implements MetadataTask.DownloadListener2
{
    final Audio610008 owner;
    final AudioItem item;

    Audio610008$TrackInfoDownloadListener(Audio610008 audio610008, AudioItem audioitem)
    {
        owner = audio610008;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audio610008.showTrackInfo(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message on the owner. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            // The kept message is what isDifferentFromLastBad compares stream paths against, and
            // onSaveInstanceState saves it across recreation.
            owner.downloadStatusMessage = s;
        }
    }
}
