/*
 * TrackInfoListener used by Audio483650 for asset and remote lookups of one item. When the result
 * arrives it clears infoTask and pendingTrackItem through resetTrackInfo and fills the fields.
 * updateTrackInfoFields then removes the cached dialog 2 so that showDialog rebuilds it. Finally
 * it sets showingTrackInfo, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483650$TrackInfoLoadedListener implements TrackInfoListener {
  final Audio483650 outer;

  final AudioItem item;

  Audio483650$TrackInfoLoadedListener(Audio483650 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info) {
    // Closes the pending dialog, then fills the info fields and shows the info dialog.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // The title always comes from the audio item
    this.outer.trackInfoTitle = item.title;
    if(info != null){
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }else{
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for an audio item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    this.outer.updateTrackInfoFields();
    this.outer.showingTrackInfo = true;
    // The offset is zeroed after the fields are set, so dialog 2 opens with this item's
    // description at the top.
    this.outer.refreshTrackInfoView();
    this.outer.showDialog(2);
  }
}
