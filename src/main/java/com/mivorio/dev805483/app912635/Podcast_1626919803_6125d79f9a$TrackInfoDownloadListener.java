/*
 * Connects a StreamInfoTask.DownloadListener2 for one AudioItem to the outer activity.
 * onTrackInfoLoaded hands the TrackInfo2 and the item to the static showTrackInfo, and onStatus
 * may keep a message in trackInfoError.
 */
package com.mivorio.dev805483.app912635;

/**
 * Hands stream info for the track to play back to the activity.
 */
final class Podcast_1626919803_6125d79f9a$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
	final Podcast_1626919803_6125d79f9a outer;
	/**
	 * Final, so every callback on this listener refers to the same item.
	 */
	final AudioItem trackToPlay;

	Podcast_1626919803_6125d79f9a$TrackInfoDownloadListener(Podcast_1626919803_6125d79f9a activity,AudioItem audioitem)
	{
		outer = activity;
		trackToPlay = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
	{
		Podcast_1626919803_6125d79f9a.showTrackInfo(outer,trackToPlay,trackInfo);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message as the activity's track info error; all other
		// codes are ignored.
		if (i == -3 || i == -1)
		{
			outer.trackInfoError = s;
		}
	}
}
