/*
 * A Runnable that builds the track-info display for a single AudioItem when no metadata is
 * available, ending with showDialog(2).
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows track info built only from the item's title and description; artist, album, year and
 * shoutcast stay empty. Unlike the listener above, markTrackInfoSet runs before the fields are
 * filled.
 */
final class Podcast_1626919781_743f34770d$TrackInfoFallbackRunnable implements Runnable{
    final AudioItem target;
    final Podcast_1626919781_743f34770d   outer;
    Podcast_1626919781_743f34770d$TrackInfoFallbackRunnable(Podcast_1626919781_743f34770d podcast_1626919781_743f34770d, AudioItem audioitem){
      super();
      outer = podcast_1626919781_743f34770d;
      target = audioitem;
    }
    @Override
    public final void run(){
    outer.removeDialog(3);
    // clearTrackInfoTask runs right after dialog 3 is removed, the same first two steps the loaded
    // listener takes.
    outer.clearTrackInfoTask();
    outer.markTrackInfoSet();
    outer.trackInfoTitle = target.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = target.description;
    // trackInfoGetPerformer is called only after all six fields are written, and showingTrackInfo
    // is set after it.
    outer.trackInfoGetPerformer();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    }
}
