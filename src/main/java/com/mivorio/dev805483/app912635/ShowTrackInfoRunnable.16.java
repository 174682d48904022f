/*
 * Fills the owner's track-info fields from an AudioItem's title and description only, leaving
 * artist, album, genre and comment blank. It then marks the info ready and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
  final Podcast_1626919756_c1a6b22bb7 owner;
  private final AudioItem item;

  ShowTrackInfoRunnable(Podcast_1626919756_c1a6b22bb7 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Podcast_1626919756_c1a6b22bb7.access$4700(owner);
    Podcast_1626919756_c1a6b22bb7.access$4900(owner);
    owner.trackInfoTitle = item.title;
    // Fields the item does not supply are set to empty strings, not null.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoGenre = "";
    owner.trackInfoComment = "";
    owner.trackInfoDescription = item.description;
    Podcast_1626919756_c1a6b22bb7.access$4500(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
