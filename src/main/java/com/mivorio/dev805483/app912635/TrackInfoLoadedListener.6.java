/*
 * Fills the owner's track-info fields when track info arrives. Title and description always come
 * from the stored item, while artist, album and year come from the info. It then dismisses dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610127 owner;
    final AudioItem item;
    TrackInfoLoadedListener(Audio610127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        // A null info still shows dialog 2, with artist, album and year left blank.
        if(info!=null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfoText();
        owner.showingTrackInfo = true;
        owner.stopInfoAnimation();
        owner.showDialog(2);
    }
}
