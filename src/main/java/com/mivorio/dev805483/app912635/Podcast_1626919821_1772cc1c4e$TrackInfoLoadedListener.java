/*
 * Callback for one captured item that turns a TrackInfo into the activity's dialog 2. Artist,
 * album and year come from the result, or are blanked when the result is null. The refresh
 * animation is stopped before the fields change and started again once the text is updated and the
 * flag is set.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919821_1772cc1c4e$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919821_1772cc1c4e outer;
    final AudioItem item;

    Podcast_1626919821_1772cc1c4e$TrackInfoLoadedListener(Podcast_1626919821_1772cc1c4e outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Podcast_1626919821_1772cc1c4e.stopRefreshAnimation(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared; title and description come from the item, not from the track info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only once every field is assigned.
        Podcast_1626919821_1772cc1c4e.updateTrackInfoText(outer);
        // The flag is set before the dialog is shown.
        outer.showingTrackInfo = true;
        Podcast_1626919821_1772cc1c4e.startRefreshAnimation(outer);
        outer.showDialog(2);
    }
}
