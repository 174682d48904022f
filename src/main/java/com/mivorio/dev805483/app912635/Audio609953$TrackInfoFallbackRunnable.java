/*
 * Runs when tags cannot be read for an item on Audio609953. It removes the progress dialog and
 * refreshes the audio info and the control visibility. It then fills the track-info fields from
 * the item alone, with the tag fields blank, and opens the track-info dialog with showingTrackInfo
 * already set.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other fields are
 * cleared so no earlier track's data appears.
 */
final class Audio609953$TrackInfoFallbackRunnable implements Runnable {
  final Audio609953 activity;
  final AudioItem item;

  Audio609953$TrackInfoFallbackRunnable(Audio609953 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio609953.PROGRESS_DIALOG);
    this.activity.tryToSetAudioInfo();
    this.activity.updateControlsVisibility();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.rescaleDialogImage();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio609953.TRACK_INFO_DIALOG);
  }
}
