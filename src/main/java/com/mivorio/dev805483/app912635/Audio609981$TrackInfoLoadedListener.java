/*
 * Callback for the asset and remote track-info tasks that onPrepareDialog starts for dialog 3. It
 * ends the owner's pending lookup, copies the item's title and description plus any fetched
 * artist, album and genre into the owner's detail fields, and discards any cached details dialog
 * so that showDialog(2) rebuilds it from the new values.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the details fields from the fetched track info, then shows dialog 2 in place of dialog 3.
 */
final class Audio609981$TrackInfoLoadedListener implements TrackInfoListener
{
    Audio609981$TrackInfoLoadedListener(final Audio609981 audio, final AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.detailsTitle = item.title;
        // With no track info, artist, album and genre are blanked so values from an earlier item
        // do not show.
        if (trackinfo != null)
        {
            owner.detailsArtist = trackinfo.artist;
            owner.detailsAlbum = trackinfo.album;
            owner.detailsGenre = trackinfo.genre;
        } else
        {
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsGenre = "";
        }
        // The comment row is always blank for file tracks. Only the stream path in
        // onStreamInfoReceived fills it.
        owner.detailsComment = "";
        owner.detailsDescription = item.description;
        owner.applyTrackDetails();
        // Set after the fields are applied, before the dialog is prepared and shown.
        owner.detailsRequested = true;
        // Resets the scroll so the details open at the top.
        owner.prepareDetailsDialog();
        owner.showDialog(2);
    }

    final Audio609981 owner;
	final AudioItem item;
}
