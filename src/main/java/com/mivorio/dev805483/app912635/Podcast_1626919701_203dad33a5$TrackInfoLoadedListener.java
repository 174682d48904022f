/*
 * TrackInfoListener for one AudioItem. On a result it closes dialog 3, ends the lookup and writes
 * the six track info fields: artist, album and year from the TrackInfo, the rest from the item or
 * blank. It then drops the old info dialog and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for track, then shows dialog 2.
 */
final class Podcast_1626919701_203dad33a5$TrackInfoLoadedListener implements TrackInfoListener {
   final Podcast_1626919701_203dad33a5 outer;
   final AudioItem track;

   Podcast_1626919701_203dad33a5$TrackInfoLoadedListener(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.outer = activity;
      this.track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      // Runs before any field is written, the same as in the fallback runnable.
      Podcast_1626919701_203dad33a5.endTrackInfoLookup(this.outer);
      this.outer.trackInfoTitle = this.track.title;
      // A null result clears artist, album and year, so values from an earlier track are not
      // shown.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.track.description;
      // The fields must be set before dropTrackInfoDialog runs. showingTrackInfo must be set before dialog
      // 2 is shown.
      Podcast_1626919701_203dad33a5.dropTrackInfoDialog(this.outer);
      this.outer.showingTrackInfo = true;
      // Here the scroll reset comes after the fields and the flag are set, just before
      // showDialog(2).
      Podcast_1626919701_203dad33a5.resetTrackInfoScroll(this.outer);
      this.outer.showDialog(2);
   }
}
