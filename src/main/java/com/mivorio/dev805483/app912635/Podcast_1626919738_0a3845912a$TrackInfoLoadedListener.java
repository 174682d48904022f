/*
 * Final step of a successful lookup for one AudioItem. onTrackInfo copies the item's title and
 * description and the lookup's artist, album and year into the outer activity's info fields, then
 * shows dialog 2. The helper calls keep a fixed order: endTrackInfoLookup before any field,
 * dropTrackInfoDialog after all of them, and resetTrackInfoScroll just before the dialog opens.
 */
package com.mivorio.dev805483.app912635;

 final class     Podcast_1626919738_0a3845912a$TrackInfoLoadedListener               
    implements TrackInfoListener {
    private final  Podcast_1626919738_0a3845912a               outer;
    private final  AudioItem    item;

             Podcast_1626919738_0a3845912a$TrackInfoLoadedListener(Podcast_1626919738_0a3845912a activity, AudioItem audioItem)
    {
        super();
        this.outer = activity;
        this.

        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year
     * so values from an earlier item do not show. showingTrackInfo is set before showDialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        //noinspection deprecation,deprecation
        outer.removeDialog(3);
        Podcast_1626919738_0a3845912a.endTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The shoutcast text is cleared for every item, whether or not trackInfo arrived.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Podcast_1626919738_0a3845912a.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Podcast_1626919738_0a3845912a.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
