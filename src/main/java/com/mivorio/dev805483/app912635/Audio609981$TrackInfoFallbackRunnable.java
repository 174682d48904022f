/*
 * Posted from onPrepareDialog when an asset file cannot be opened, so the progress dialog is
 * swapped for the details dialog only after preparation has returned. The details come from the
 * item alone, and detailsRequested is set before showDialog(2) so that onPrepareDialog fills the
 * view.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the details dialog with only the item's own title and description, with no track info.
 */
final class Audio609981$TrackInfoFallbackRunnable implements Runnable
{
    Audio609981$TrackInfoFallbackRunnable(final Audio609981 audio, final AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the task cleared before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // Resets the saved scroll so the rebuilt dialog opens at its top.
        owner.prepareDetailsDialog();
        owner.detailsTitle = item.title;
        owner.detailsArtist = "";
        owner.detailsAlbum = "";
        owner.detailsGenre = "";
        owner.detailsComment = "";
        owner.detailsDescription = item.description;
        // Discards any dialog 2 built for earlier details, so showDialog builds it again from the
        // fields set just above.
        owner.applyTrackDetails();
        owner.detailsRequested = true;
        owner.showDialog(2);
    }

    final Audio609981 owner;
	final AudioItem item;
}
