/*
 * Listener that receives a track-info lookup result for an Audio483738 screen. It fills the
 * activity's track-info fields from that result and the captured item, then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483738$TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio483738 audio;
  final AudioItem item;

  Audio483738$TrackInfoLoadedListener(Audio483738 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * A null trackInfo still opens the info dialog, with title and description from the item and
   * artist, album and year blank. State is reset only after the fields are set.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.hideRefreshAnimation();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both paths, so a value set earlier never carries over into
    // this dialog.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoState();
    audio.showDialog(2);
  }
}
