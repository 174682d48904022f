/*
 * Success callback of a tag lookup. It closes the progress dialog and ends the lookup first, then
 * rebuilds all six info fields from the item and the result before applyTrackInfoFields runs, so
 * the info dialog never opens with half-updated values. Unlike the fallback path, the scroll reset
 * comes after the fields are applied and showingInfo is set.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the info fields for the item and shows dialog 2 after removing dialog 3.
 */
final class Audio483674$TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio483674 audio;
    final AudioItem item;

    Audio483674$TrackInfoLoadedListener(Audio483674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio483674.endTrackInfoLookup(this.audio);
        audio.infoTitle = item.title;
        // Title and URL always come from the item. A null trackInfo blanks artist, album and
        // comment so values from an earlier track are not shown.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoComment = trackInfo.comment;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoComment = "";
        }
        // Details are blanked whatever the result, since this listener reads only artist, album
        // and comment from trackInfo.
        audio.infoDetails = "";
        audio.infoUrl = item.url;
        Audio483674.applyTrackInfoFields(audio);
        audio.showingInfo = true;
        Audio483674.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }

}
