/*
 * Shows dialog 2 for an item when no looked-up info exists, using only the item's title and
 * description. The steps run in a fixed order: dialog 3 is closed, progress is hidden, the views
 * are reset, the fields are set, the views are updated, the showing flag is set, and only then is
 * dialog 2 shown.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the item's own title and description with all other fields blank. Here the views are reset
 * before the fields are assigned.
 */
final class Audio610142$TrackInfoFallbackRunnable implements Runnable {

	final Audio610142 outer;
	final AudioItem item;

	Audio610142$TrackInfoFallbackRunnable(Audio610142 audio610142, AudioItem audioitem) {
		outer = audio610142;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
		outer.resetTrackInfoViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
