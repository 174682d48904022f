/*
 * Relays a StreamInfoTask's results for one AudioItem back to the Audio609981 that started the
 * lookup. A finished download goes to onStreamInfoReceived together with the item held here, and
 * some status messages are stored on the owner, where isDifferentFromLastHtml later compares them.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards stream-info download results to the owning Audio609981 for one item.
 */
final class Audio609981$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
    Audio609981$TrackInfoDownloadListener(final Audio609981 audio, final AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoDownloaded(TrackInfo2 trackinfo2)
    {
        // The callback receives only the info, so the item captured at construction is passed
        // along with it.
        owner.onStreamInfoReceived(item, trackinfo2);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        // Only codes -3 and -1 keep their message. All other codes are ignored.
        if (code == -3 || code == -1)
            owner.streamStatusMessage = message;
    }

    final Audio609981 owner;
	final AudioItem item;
}
