/*
 * Receives the TrackInfo result, or null, of a lookup for one AudioItem and turns it into the
 * owner's trackInfo fields before showing dialog 2. Title and description always come from the
 * item, artist, album and year from the result, and the shoutcast field is always blank on this
 * path.
 */
package com.mivorio.dev805483.app912635;

final class Audio609990$TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio609990 owner;
    final AudioItem item;

    Audio609990$TrackInfoLoadedListener(Audio609990 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog goes first, and Audio609990.endTrackInfoLookup runs before any field
        // is written.
        this.owner.removeDialog(3);
        Audio609990.endTrackInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
          this.owner.trackInfoArtist = trackInfo.artist;
          this.owner.trackInfoAlbum = trackInfo.album;
          this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // The fields are filled before dropTrackInfoDialog and showDialog(2) so the dialog reads this
        // track's values.
        Audio609990.dropTrackInfoDialog(this.owner);

        this.owner.showingTrackInfo = true;
        Audio609990.resetTrackInfoScroll(this.owner);
        this.owner.showDialog(2);
    }
  }
