/*
 * Listener that, when a() fires, closes dialog 3 and clears pending callbacks. It copies fields
 * from the item and the optional trackInfo into the activity's track fields, refreshes the view
 * and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReceiver implements TrackInfoListener {
    final Podcast_1626919721_0d8be25b6f outer;
    private final AudioItem item;

    TrackInfoReceiver(Podcast_1626919721_0d8be25b6f activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void a(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.removeHandlerCallbacks();
        outer.trackTitle = item.c;
        // Without trackInfo, the three fields are set to empty strings rather than null.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.c;
            outer.trackAlbum = trackInfo.d;
            outer.trackYear = trackInfo.e;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.d;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.removeTrackInfoCallback();
        outer.showDialog(2);
    }
}
