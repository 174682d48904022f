/*
 * Receives a TrackInfoListener result for one audio item and turns it into the Audio610000
 * track-info dialog. It closes dialog 3 and the progress display, then takes artist, album and
 * year from the result and title and description from the item. It refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            TrackInfoListener, TrackInfo, Audio610000, AudioItem

final class Audio610000$TrackInfoLoadedListener implements TrackInfoListener
{

    final Audio610000 outer;
    private final AudioItem audioItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.dismissTrackInfoProgress();
            outer.trackInfoTitle = audioItem.title;
            // A null trackInfo leaves artist, album and year blank, while title and description
            // always come from the audio item.
            if(trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The shoutcast field is cleared on every result so that an earlier value is never
            // shown.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            // The views are refreshed before dialog 2 is shown, so it opens with these values.
            // resetTrackInfoState runs after the fields are filled in.
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.resetTrackInfoState();
            outer.showDialog(2);
        }

    /**
     * The item is captured here, so each result is paired with the item given at construction and
     * not with any later selection in the activity.
     */
    Audio610000$TrackInfoLoadedListener(Audio610000 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
