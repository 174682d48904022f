/*
 * Receives the result of the asset or remote info task that onPrepareDialog created for one item.
 * It copies artist, album and year into the activity's track-info fields next to the item's own
 * title and description, then opens the track-info dialog, id 2, in place of the wait dialog, id
 * 3.
 */
package com.mivorio.dev805483.app912635;

final class Audio610138$TrackInfoLoadedListener
implements TrackInfoListener
{
	final AudioItem item;

	Audio610138$TrackInfoLoadedListener(Audio610138 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The track info fields are filled in before the views refresh and the dialog opens, so
		// the dialog never shows the previous item's values.
		outer.removeDialog(3);
		outer.dismissLoading();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result clears the fields so values from an earlier track do not remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}

	final Audio610138 outer;
}
