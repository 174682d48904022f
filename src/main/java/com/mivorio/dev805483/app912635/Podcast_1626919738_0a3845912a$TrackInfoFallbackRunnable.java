/*
 * Runnable tied to one activity and one AudioItem that opens dialog 2 from the item alone. It
 * writes the activity's info fields, not trackInfo ones. It calls endTrackInfoLookup and
 * resetTrackInfoScroll before assigning the fields and dropTrackInfoDialog after them.
 */
package com.mivorio.dev805483.app912635;

 final class     Podcast_1626919738_0a3845912a$TrackInfoFallbackRunnable
    implements Runnable {
    private final  Podcast_1626919738_0a3845912a               outer;
    private final  AudioItem    item;

             Podcast_1626919738_0a3845912a$TrackInfoFallbackRunnable(Podcast_1626919738_0a3845912a activity, AudioItem audioItem)
    {
        super();
        this.outer = activity;
        this.
        item = audioItem;
    }

    /**
     * Fallback when no track info is available. Only the item's title and description are filled
     * in, and every other info field is blanked before dialog 2 is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1626919738_0a3845912a.endTrackInfoLookup(outer);
        Podcast_1626919738_0a3845912a.resetTrackInfoScroll(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Podcast_1626919738_0a3845912a.dropTrackInfoDialog(outer);
        // showingTrackInfo is set just before showDialog(2), in the same place the loaded listener
        // sets it.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
