/*
 * Fills the activity's track-info fields once a lookup for one AudioItem returns, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item; artist, album
 * and year come from trackInfo, or are emptied when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReceiver implements TrackInfoListener {
        final Podcast_1626919710_3382cdb35b activity;
        final AudioItem item;
        
        TrackInfoReceiver(Podcast_1626919710_3382cdb35b activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            Podcast_1626919710_3382cdb35b.endTrackInfoLookup(activity);
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Podcast_1626919710_3382cdb35b.dropTrackInfoDialog(activity);
            activity.trackInfoShowing = true;
            // The scroll position is reset only after the fields are filled and the old dialog
            // dropped, just before showDialog.
            Podcast_1626919710_3382cdb35b.resetTrackInfoScroll(activity);
            activity.showDialog(2);
        }
    }
