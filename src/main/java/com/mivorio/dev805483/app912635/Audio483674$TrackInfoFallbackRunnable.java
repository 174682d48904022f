/*
 * Fallback display for an item whose tags could not be read. It closes the progress dialog, ends
 * the lookup and resets the scroll. Every field but title and URL becomes an empty string, so
 * nothing from an earlier track stays, and the fields are applied before showDialog(2) opens the
 * info dialog.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 for the item with only its title and URL; every other info field is blanked.
 */
final class Audio483674$TrackInfoFallbackRunnable implements Runnable
{
    final Audio483674 audio;
    final AudioItem item;

    Audio483674$TrackInfoFallbackRunnable(Audio483674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio483674.endTrackInfoLookup(this.audio);
        Audio483674.resetTrackInfoScroll(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDetails = "";
        audio.infoUrl = item.url;
        Audio483674.applyTrackInfoFields(audio);
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
