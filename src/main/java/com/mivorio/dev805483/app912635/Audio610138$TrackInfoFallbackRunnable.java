/*
 * Posted by onPrepareDialog when an asset item's file cannot be opened; it closes the wait dialog
 * (id 3), ends the lookup and opens the track-info dialog (id 2) with only the item's title and
 * description filled.
 */
package com.mivorio.dev805483.app912635;

final class Audio610138$TrackInfoFallbackRunnable
implements Runnable
{
	final AudioItem item;

	Audio610138$TrackInfoFallbackRunnable(Audio610138 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the fallback when no track info is available. Every field except title and
		// description is cleared before the dialog is shown.
		outer.removeDialog(3);
		outer.dismissLoading();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio610138 outer;
}
