/*
 * Receives the tags read by AssetInfoTask or RemoteInfoTask for one AudioItem, moves them into the
 * outer activity's track fields, then opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919745_415d02c69e$TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast_1626919745_415d02c69e activity;
	final AudioItem item;

	Podcast_1626919745_415d02c69e$TrackInfoLoadedListener(Podcast_1626919745_415d02c69e podcast_1626919745_415d02c69e, AudioItem audioItem) {
		activity = podcast_1626919745_415d02c69e;
		item = audioItem;
	}

	@Override
	final public void onTrackInfo(TrackInfo myTrackInfo) {
		activity.removeDialog(3);
		activity.removeOtherDialogs();
		activity.trackItemName = item.name;
		// When no track info arrives, the title, artist and album are blanked rather than left
		// from an earlier track.
		if (myTrackInfo != null) {
			activity.trackTitle = myTrackInfo.title;
			activity.trackArtist = myTrackInfo.artist;
			activity.trackAlbum = myTrackInfo.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.trackItemUrl = item.url;
		// All track fields are assigned before createMyCustomView and showDialog(2) run.
		// trackComment is always cleared.
		activity.createMyCustomView();
		activity.trackInfoRequested = true;
		// blocker resets trackInfoScrollY after createMyCustomView here but before it in the
		// fallback. createMyCustomView does not read the scroll, so both orders give the same
		// result.
		activity.blocker();
		activity.showDialog(2);
	}
}
