/*
 * Posted to the handler when an asset cannot be opened for its info lookup. It ends the lookup,
 * fills the info fields from the item alone and opens dialog 2 scrolled to its top.
 */
package com.mivorio.dev805483.app912635;

final class Audio609986$TrackInfoFallbackRunnable
        implements Runnable
{
    final Audio609986 reference;
    final AudioItem audio_item;

    Audio609986$TrackInfoFallbackRunnable(Audio609986 audio1, AudioItem audioitem)
    {
        reference = audio1;
        audio_item = audioitem;
    }

    /**
     * Fills the same fields as a null result in Audio609986$TrackInfoLoadedListener, so the dialog shows only the title
     * and location.
     */
    @Override
    public final void run()
    {
        reference.removeDialog(3);
        Audio609986.endTrackInfoLookup(reference);
        Audio609986.resetTrackInfoScroll(reference);
        reference.infoTitle = audio_item.title;
        reference.infoArtist = "";
        reference.infoAlbum = "";
        reference.infoYear = "";
        reference.infoComment = "";
        reference.infoLocation = audio_item.location;
        // Removing dialog 2 makes showDialog build a fresh one, so onPrepareDialog fills it from
        // the fields set just above rather than reusing a cached dialog.
        Audio609986.dropTrackInfoDialog(reference);
        // Set before showDialog so the flag is already true when the dialog is built.
        reference.showingTrackInfo = true;
        reference.showDialog(2);
    }
}
