package com.mivorio.dev805483.app912635;

final class PodcastDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 outer;

	PodcastDownloadListener(Podcast_1626919785_879254cc21 paramAudioItem, AudioItem paramAudioItem2) {
		this.outer = paramAudioItem;
		this.item = paramAudioItem2;
	}

	@Override
	public final void onError(String paramString, int code) {
		if (code == -3
				|| code == -1)
			this.outer.lastBad7Html = paramString;
	}

	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2) {
		Podcast_1626919785_879254cc21.showTrackInfo(this.outer, this.item, paramTrackInfo2);
	}
}
