/*
 * Runs when a track has no metadata. It dismisses dialog 3, ends the lookup through static helpers
 * on the outer class, fills the track info fields from the AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 for track with only the title and description. All other info fields are
 * cleared.
 */
final class Podcast_1626919701_203dad33a5$TrackInfoFallbackRunnable implements Runnable {
   final Podcast_1626919701_203dad33a5 outer;
   final AudioItem track;

   Podcast_1626919701_203dad33a5$TrackInfoFallbackRunnable(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.outer = activity;
      this.track = track;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The helpers are static members of the outer class, so the activity is passed to each one
      // explicitly.
      Podcast_1626919701_203dad33a5.endTrackInfoLookup(this.outer);
      // Here resetTrackInfoScroll runs before the fields are filled, which is the reverse of the order in
      // the listener case.
      Podcast_1626919701_203dad33a5.resetTrackInfoScroll(this.outer);
      this.outer.trackInfoTitle = this.track.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.track.description;
      Podcast_1626919701_203dad33a5.dropTrackInfoDialog(this.outer);
      // Set after dropTrackInfoDialog and before showDialog(2), the same order the loaded listener
      // uses.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
