/*
 * Callback for a finished track lookup on Audio483642, tied to the item the lookup was started
 * for. It removes dialog 3, ends the loading state and fills the owner's track-info fields from
 * the item and from the result, which may be null. It then updates the views, raises
 * showingTrackInfo, runs the track-info reset and shows dialog 2. The title and description always
 * come from the item, and shoutcast is always blank.
 */
package com.mivorio.dev805483.app912635;

final class Audio483642$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483642 owner;
    final AudioItem item;

    Audio483642$TrackInfoLoadedListener(final Audio483642 audio483642activity, final AudioItem audioitem) {
        this.owner = audio483642activity;
        this.item = audioitem;

    }


    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {

        // Dialog 3 is removed before dialog 2 is shown below.
        this.owner.removeDialog(3);

        Audio483642.dismissLoadingState(this.owner);

        this.owner.trackInfoTitle = this.item.title;

        // Without track info, artist, album and year are cleared so values from a previous track
        // are not shown.
        if (trackinfo != null) {

            // A non-null result's artist, album and year are copied as given, so an empty or null
            // value in it is not replaced by a blank.
            this.owner.trackInfoArtist = trackinfo.artist;

            this.owner.trackInfoAlbum = trackinfo.album;

            this.owner.trackInfoYear = trackinfo.year;

        } else {
            this.owner.trackInfoArtist = "";

            this.owner.trackInfoAlbum = "";

            this.owner.trackInfoYear = "";

        }
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        // All fields are set first so the views show this item's values.
        Audio483642.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;

        // Here the reset runs after the fields and views are updated, while the fallback runnable
        // runs it before writing the fields.
        Audio483642.resetTrackInfoState(this.owner);

        this.owner.showDialog(2);

    }
}
