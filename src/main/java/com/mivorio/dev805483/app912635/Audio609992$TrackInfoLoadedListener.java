/*
 * Turns the TrackDetails result of a lookup for one AudioItem into the owner's info fields and
 * shows dialog 2. Title and path always come from the item and the comment is always blank.
 * applyTrackInfoFields is called only after all six fields hold this track's values.
 */
package com.mivorio.dev805483.app912635;

final class Audio609992$TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio609992$TrackInfoLoadedListener(final Audio609992 audmain1, final AudioItem audmain2)
    {
      owner = audmain1;
      item = audmain2;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        // Dialog 3 is removed first, and endTrackInfoLookup runs before any field changes.
        owner.removeDialog(3);
        Audio609992.endTrackInfoLookup(owner);
        owner.infoTitle = item.title;
        // A null result still shows dialog 2. Artist, album and year are blanked so values from an
        // earlier track do not remain.
        if (details != null)
        {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoYear = details.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio609992.applyTrackInfoFields(owner);
        // All fields are set before showDialog(2) is called.
        owner.trackInfoLoaded = true;
        Audio609992.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }

    final Audio609992 owner;

    final AudioItem item;
}
