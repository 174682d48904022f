/*
 * Shows track info for an item when no metadata could be read. It closes dialog 3 and the progress
 * display, fills the activity's track-info fields from the audio item alone, and then opens dialog
 * 2 with them.
 */
package com.mivorio.dev805483.app912635;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            Audio610000, AudioItem

final class Audio610000$TrackInfoFallbackRunnable implements Runnable
{

    final Audio610000 outer;
    private final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgress();
        // Shows only the item's title and description, with artist, album, year and shoutcast
        // blank. The state is reset before the fields are filled in.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // The views are refreshed from the new field values before dialog 2 opens, so the dialog
        // never shows values left over from an earlier track.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio610000$TrackInfoFallbackRunnable(Audio610000 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
