/*
 * onTrackInfo removes dialog 3 and calls clearTrackInfoTask, then writes the six track-info fields
 * and calls trackInfoGetPerformer. After that it sets showingTrackInfo, calls markTrackInfoSet and
 * opens dialog 2, in that fixed order.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the outer object's track-info fields for one audio item, then shows dialog 2.
 */
final class Podcast_1626919781_743f34770d$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919781_743f34770d            outer;
    final AudioItem target;
    Podcast_1626919781_743f34770d$TrackInfoLoadedListener(Podcast_1626919781_743f34770d podcast_1626919781_743f34770d, AudioItem audioitem){
      super();
      outer = podcast_1626919781_743f34770d;
      target = audioitem;
    }
	    @Override
	    public final void onTrackInfo(TrackInfo trackInfoResource) {
	    outer.removeDialog(3);
	    outer.clearTrackInfoTask();
	    outer.trackInfoTitle = target.title;
	    // With no track info, artist, album and year become empty strings, never null. Title and
	    // description always come from the item.
	    if (trackInfoResource != null) {
		    // A non-null result is copied field by field without checks, so null fields in it
		    // remain null on the outer object.
		    outer.trackInfoArtist = trackInfoResource.artist;
		    outer.trackInfoAlbum = trackInfoResource.album;
		    outer.trackInfoYear = trackInfoResource.year;
	    } else {
		    outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = target.description;
	    outer.trackInfoGetPerformer();
	    outer.showingTrackInfo = true;
	    // Called last before showDialog(2), after every field and the flag are already set.
	    outer.markTrackInfoSet();
	    outer.showDialog(2);
        }
}
