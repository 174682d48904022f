/*
 * Fills the owner's track info fields from a lookup result and the item, then shows dialog 2 after
 * removing dialog 3 and ending the lookup.
 */
package com.mivorio.dev805483.app912635;

final class Audio483656TrackInfoListener implements TrackInfoListener {
    final Audio483656 owner;
    final AudioItem item;

    Audio483656TrackInfoListener(Audio483656 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio483656.endTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog still shows the title
        // and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio483656.dropTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        // Here the scroll is reset after the flag is set, just before showDialog(2).
        Audio483656.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
