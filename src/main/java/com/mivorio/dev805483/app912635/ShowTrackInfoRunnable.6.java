package com.mivorio.dev805483.app912635;

/**
 * <p>
 * Runnable that shows the track info dialog.
 * </p>
 *
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio609977 outer;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio609977 activity, final AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        // Close the track info wait dialog
        outer.removeDialog(3);
        outer.removeTrackInfoDownloadListener();
        // Unlike TrackInfoLoadedListener, this starts the download before setting the fields, and
        // artist, album and year are always blank here.
        outer.startTrackInfoDownload();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before the dialog is prepared.
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Display track info dialog
        outer.showDialog(2);
    }
}
