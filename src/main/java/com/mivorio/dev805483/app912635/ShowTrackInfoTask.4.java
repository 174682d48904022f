/*
 * Runnable that swaps dialog 3 for dialog 2 after filling the owner's track fields from the item
 * alone.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoTask implements Runnable {
  ShowTrackInfoTask(Podcast_1626919772_1880d212a1 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void run() {
    owner.removeDialog(3);
    Podcast_1626919772_1880d212a1.access$4700(owner);
    Podcast_1626919772_1880d212a1.access$4900(owner);
    // Only the title and description come from the item; the other fields are blanked so an
    // earlier track's values do not show.
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Podcast_1626919772_1880d212a1.access$4500(owner);
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }


  final Podcast_1626919772_1880d212a1 owner;


  final AudioItem item;
}
