/*
 * Receives looked-up TrackInfo for item, closes dialog 3, fills the track-info fields of audio,
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements TrackInfoListener
{

  final Audio483628 audio;
  final AudioItem item;

  TrackInfoLoadListener(Audio483628 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio483628.access$5300(audio);

    audio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings instead of null. Title and
    // description always come from item, and shoutcast is always cleared.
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
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio483628.access$5100(audio);
    audio.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, access$5500 is called after the fields are set rather than
    // before.
    Audio483628.access$5500(audio);
    audio.showDialog(2);
  }
}
