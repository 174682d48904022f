/*
 * Turns the tag lookup result from FetchTask or AssetInfoTask for one AudioItem into the
 * track-info dialog. Progress dialog 3 is discarded, the lookup cleared, title and location taken
 * from the item and artist, album and year from the result, and dialog 2 opened.
 */
package com.mivorio.dev805483.app912635;

final class Audio610140$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610140 outer;
	final AudioItem item;

	Audio610140$TrackInfoLoadedListener(Audio610140 arg1, AudioItem arg2) {
        this.outer = arg1;
        this.item = arg2;
        return;
	}    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio610140.endTrackInfoLookup(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
      	}    
        // The comment is always cleared, and the location comes from the item.
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        Audio610140.updateTrackInfoViews(this.outer);
        // The flag is set before showDialog(2) so the dialog shows the fields just filled.
        this.outer.showTrackInfo = true;
        // The offset is reset after updateTrackInfoViews yet still applies, because that method
        // posts a scroll that reads trackInfoScrollY only when it runs; dialog 2 therefore opens
        // at its top.
        Audio610140.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
              return;                
      }    
}
