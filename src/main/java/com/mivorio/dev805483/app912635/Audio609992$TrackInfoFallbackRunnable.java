/*
 * Shows dialog 2 for one AudioItem when no track details are available. After dialog 3 is removed
 * and the lookup and scroll helpers run, title and path come from the item and the other four info
 * fields are blanked. Audio609992.applyTrackInfoFields is then called, and trackInfoLoaded is set
 * before showDialog(2).
 */
package com.mivorio.dev805483.app912635;

final class Audio609992$TrackInfoFallbackRunnable
    implements Runnable
{

    Audio609992$TrackInfoFallbackRunnable(final Audio609992 audmain1, final AudioItem audmain2)
    {
      owner = audmain1;
      item = audmain2;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio609992.endTrackInfoLookup(owner);
        Audio609992.resetTrackInfoScroll(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio609992.applyTrackInfoFields(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

    final Audio609992 owner;

    final AudioItem item;
}
