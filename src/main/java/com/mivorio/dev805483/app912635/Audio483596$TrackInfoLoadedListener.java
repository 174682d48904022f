/*
 * Receives the result of an asset or remote info lookup for one item and turns it into the
 * activity's track-info fields. It closes the connecting dialog, ends the lookup and fills the
 * fields. It then drops any info dialog built earlier and opens a new one, so onPrepareDialog
 * shows the new values.
 */
package com.mivorio.dev805483.app912635;

final class Audio483596$TrackInfoLoadedListener implements com.mivorio.dev805483.app912635.TrackInfoListener {
    @Override
    public final void onTrackInfoReceived(final com.mivorio.dev805483.app912635.TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        // Once the task and pending item are cleared, a state save no longer records a lookup in
        // progress, and a recreated screen does not reopen the connecting dialog.
        Audio483596.endTrackInfoLookup(Audio483596$TrackInfoLoadedListener.this.owner);

        Audio483596$TrackInfoLoadedListener.this.owner.trackInfoTitle = Audio483596$TrackInfoLoadedListener.this.item.title;

        // With no track info, artist, album and year become empty strings rather than null. Title
        // and description always come from the item.
        if (trackInfo == null) {
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoArtist = "";
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoAlbum = "";
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoYear = "";
        }
        else {
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoArtist = trackInfo.artist;
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoAlbum = trackInfo.album;
            Audio483596$TrackInfoLoadedListener.this.owner.trackInfoYear = trackInfo.year;
        }

        // The shoutcast field is always cleared for item track info.
        Audio483596$TrackInfoLoadedListener.this.owner.trackInfoShoutcast = "";
        Audio483596$TrackInfoLoadedListener.this.owner.trackInfoDescription = Audio483596$TrackInfoLoadedListener.this.item.description;

        // Dropping the dialog makes showDialog inflate a new info view instead of reusing the one
        // built for the previous item.
        Audio483596.dropTrackInfoDialog(Audio483596$TrackInfoLoadedListener.this.owner);

        // Set before showDialog so the flag is already true when dialog 2 is built.
        Audio483596$TrackInfoLoadedListener.this.owner.showingTrackInfo = true;
        // A zero offset makes the posted scroll in onPrepareDialog open the description at its
        // top.
        Audio483596.resetTrackInfoScroll(Audio483596$TrackInfoLoadedListener.this.owner);
        Audio483596$TrackInfoLoadedListener.this.owner.showDialog(2);
    }

    Audio483596$TrackInfoLoadedListener(final Audio483596 outer, final AudioItem item)
    {
        this.owner = outer;
        this.item = item;
    }

    final Audio483596 owner;
    final AudioItem item;
}
