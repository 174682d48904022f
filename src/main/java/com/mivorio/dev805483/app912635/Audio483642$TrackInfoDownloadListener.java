/*
 * Bridges StreamInfoTask callbacks to the Audio483642 activity: a successful StreamTrackInfo goes,
 * with the AudioItem captured at construction, to the static showTrackInfo, while errors can only
 * update the activity's lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards stream info results for the captured item to the owning activity.
 */
final class Audio483642$TrackInfoDownloadListener implements StreamInfoTask.StreamInfoListener {
    final Audio483642 owner;
    final AudioItem item;

    Audio483642$TrackInfoDownloadListener(final Audio483642 audio483642activity, final AudioItem audioitem) {
        this.owner = audio483642activity;
        this.item = audioitem;

    }


    @Override
    public final void onResult(final StreamTrackInfo streamTrackInfo) {

        // The owner is passed explicitly because showTrackInfo is static.
        Audio483642.showTrackInfo(this.owner, this.item, streamTrackInfo);

    }


    @Override
    public final void onError(final String s, final int i) {

        // Only error codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = s;

        }
    }
}
