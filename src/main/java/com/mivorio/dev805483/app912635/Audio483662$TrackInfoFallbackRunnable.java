/*
 * Runs on the UI thread after onPrepareDialog fails to open an asset. It closes the progress
 * dialog, ends the lookup, fills the info fields from the item alone and opens the info dialog.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback path: shows dialog 2 with only the item's title and description.
 */
final class Audio483662$TrackInfoFallbackRunnable implements Runnable
{
    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoTask();
        this.audio.refreshTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        // Cleared so fields from an earlier track do not remain.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Removing dialog 2 makes showDialog build it afresh, and setting infoUpdated next lets
        // onPrepareDialog fill the rows from these fields.
        this.audio.updateTrackInfoText();
        this.audio.infoUpdated = true;
        this.audio.showDialog(2);
    }

    final Audio483662 audio;
    final com.mivorio.dev805483.app912635.AudioItem item;

    Audio483662$TrackInfoFallbackRunnable(Audio483662 audio, com.mivorio.dev805483.app912635.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
