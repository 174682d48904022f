package com.mivorio.dev805483.app912635;

final class Audio483729$17
implements TrackInfoListener
{
	
	Audio483729$17(Audio483729 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio483729.access$5300(this$0);
		this$0.trackTitle = val$a.title;
		// Without track info, album, artist and genre become empty strings, never null. Title and
		// description always come from the item.
		if (trackInfo != null)
		{
			this$0.trackAlbum = trackInfo.album;
			this$0.trackArtist = trackInfo.artist;
			this$0.trackGenre = trackInfo.genre;
		} else
		{
			this$0.trackAlbum = "";
			this$0.trackArtist = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$a.description;
		Audio483729.access$5100(this$0);
		// Set before access$5500 and showDialog(2) run.
		this$0.trackInfoLoaded = true;
		Audio483729.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio483729 this$0;
	final AudioItem val$a;
}
