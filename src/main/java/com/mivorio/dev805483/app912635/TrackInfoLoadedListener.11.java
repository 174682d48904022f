/*
 * Listener that, when track info loads, closes dialog 3, fills the owner's track fields from the
 * item and the loaded info, then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
  TrackInfoLoadedListener(Podcast_1626919772_1880d212a1 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Podcast_1626919772_1880d212a1.access$4700(owner);
    owner.trackTitle = item.title;
    // A null trackInfo blanks artist, album and year, so the previous track's values are not
    // shown.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Podcast_1626919772_1880d212a1.access$4500(owner);
    // The flag is set before dialog 2 is shown.
    owner.trackInfoShowing = true;
    Podcast_1626919772_1880d212a1.access$4900(owner);
    owner.showDialog(2);
  }


  final Podcast_1626919772_1880d212a1 owner;


  final AudioItem item;
}
