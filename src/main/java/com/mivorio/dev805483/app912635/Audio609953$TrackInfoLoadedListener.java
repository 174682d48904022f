/*
 * Receives the tag lookup result for one item on Audio609953 and shows it. The progress dialog is
 * removed and the audio info refreshed. The track-info fields are filled, with title and
 * description from the item and artist, album and year from the result, and the track-info dialog
 * opens.
 */
package com.mivorio.dev805483.app912635;

final class Audio609953$TrackInfoLoadedListener implements TrackInfoListener {
  final Audio609953 activity;
  final AudioItem item;

  Audio609953$TrackInfoLoadedListener(Audio609953 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Dismisses dialog 3 before filling the fields. Title and description always come from the item.
   */
  @Override
  public final void onInfoReceived(TrackInfo trackInfo) {
    this.activity.removeDialog(Audio609953.PROGRESS_DIALOG);
    this.activity.tryToSetAudioInfo();
    this.activity.trackInfoTitle = this.item.title;
    // With a null result the three tag fields are blanked, so no earlier track's artist, album or
    // year shows in the dialog.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.rescaleDialogImage();
    // The flag is set and the controls updated before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    this.activity.updateControlsVisibility();
    this.activity.showDialog(Audio609953.TRACK_INFO_DIALOG);
  }
}
