/*
 * Swaps dialog 3 for dialog 2, filling the owner's track-info fields from the AudioItem alone.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoTask implements Runnable {

  final Audio483700 owner;
  
  final AudioItem item;

  ShowTrackInfoTask(Audio483700 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.prepareTrackInfo();
    owner.refreshTrackInfoView();
    owner.trackInfoTitle = item.title;
    // Only title and description are known here, so the other fields are blanked.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.initializeDialogButtonsForTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
