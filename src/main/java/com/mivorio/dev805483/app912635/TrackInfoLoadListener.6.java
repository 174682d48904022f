/*
 * Fills the owner's track-info fields when loading finishes. The title and description come from
 * the AudioItem, and the artist, album and genre come from the loaded TrackInfo; it then marks the
 * info ready and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Podcast_1626919756_c1a6b22bb7 owner;

  private final AudioItem item;

  TrackInfoLoadListener(Podcast_1626919756_c1a6b22bb7 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo track) {
    owner.removeDialog(3);
    Podcast_1626919756_c1a6b22bb7.access$4700(owner);
    owner.trackInfoTitle = item.title;
    // A null TrackInfo still leads to the dialog, with artist, album and genre set to empty
    // strings.
    if (track != null) {
      owner.trackInfoArtist = track.artist;
      owner.trackInfoAlbum = track.album;
      owner.trackInfoGenre = track.genre;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoGenre = "";
    }
    owner.trackInfoComment = "";
    owner.trackInfoDescription = item.description;
    Podcast_1626919756_c1a6b22bb7.access$4500(owner);
    owner.trackInfoReady = true;
    // Here access$4900 runs after the fields are filled, whereas ShowTrackInfoRunnable calls it
    // before filling them.
    Podcast_1626919756_c1a6b22bb7.access$4900(owner);
    owner.showDialog(2);
  }
}
