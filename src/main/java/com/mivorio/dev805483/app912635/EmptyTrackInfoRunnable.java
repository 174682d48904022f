package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with title and description only, like a null trackInfo in TrackInfoReceiver. Here
 * resetTrackInfoScroll runs before the fields are filled, not after.
 */
final class EmptyTrackInfoRunnable implements Runnable {
        final Podcast_1626919710_3382cdb35b activity;
        final AudioItem item;
        
        EmptyTrackInfoRunnable(Podcast_1626919710_3382cdb35b activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Podcast_1626919710_3382cdb35b.endTrackInfoLookup(activity);
            Podcast_1626919710_3382cdb35b.resetTrackInfoScroll(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Podcast_1626919710_3382cdb35b.dropTrackInfoDialog(activity);
            activity.trackInfoShowing = true;
            activity.showDialog(2);
        }
    }
