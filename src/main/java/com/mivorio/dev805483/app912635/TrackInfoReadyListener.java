/*
 * Handles a finished track info lookup for one item. It closes dialog 3, ends the lookup, copies
 * artist, album and year from the result, takes the title and description from the item, and opens
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

    final class TrackInfoReadyListener implements TrackInfoListener {
        private final AudioItem item;
        private final Audio483621 owner;

        TrackInfoReadyListener(Audio483621 owner, AudioItem audioItem) {
            this.owner = owner;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            Audio483621.endTrackInfoLookup(owner);

            owner.trackInfoTitle = item.title;

            // A null result leaves artist, album and year empty, so the dialog still opens with
            // the item's own title and description.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // Always cleared here, even when the lookup returned data.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            Audio483621.dropTrackInfoDialog(owner);

            owner.showingTrackInfo = true;
            Audio483621.resetTrackInfoScroll(owner);
            owner.showDialog(2);
        }
    }
