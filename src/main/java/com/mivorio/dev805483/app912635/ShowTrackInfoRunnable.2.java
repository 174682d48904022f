/*
 * Runnable that closes dialog 3, fills the track-info fields of audio from item with artist,
 * album, year and shoutcast left empty, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable
{

  final Audio483628 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio483628 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio483628.access$5300(audio);
    Audio483628.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio483628.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
