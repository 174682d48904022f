/*
 * Fans each task callback out to every hook at once. A result reaches all the result hooks in a
 * fixed order; a failure reaches all the status hooks, then all the result hooks with the empty
 * info. Every hook is an empty default, so an implementer overrides only the pair its screen uses
 * and the rest do nothing.
 */
package com.mivorio.dev805483.app912635;

/**
 * What a screen hands a track-info task (see TrackInfoTask.Client) for a stream's status. Told the
 * URL and code when a stream's status page can't be had, then handed the empty info. Taken by
 * listener classes under many names (each other name extends this one) with different methods; a
 * class implements one result method and one status method.
 */
public interface DownloadListener2 extends TrackInfoTask.Client {

    /**
     * Result hooks taking TrackInfo2. All of them receive the same object, and overriding two of
     * them runs both for each result.
     */
    default void onTrackInfo(TrackInfo2 info) {
    }

    default void onResult(TrackInfo2 info) {
    }

    default void onDownloadComplete(TrackInfo2 info) {
    }

    default void onDownloadResult(TrackInfo2 info) {
    }

    default void onMetadataDownloaded(TrackInfo2 info) {
    }

    default void onComplete(TrackInfo2 info) {
    }

    default void onDownloaded(TrackInfo2 info) {
    }

    default void onTrackInfoLoaded(TrackInfo2 info) {
    }

    default void handleTrackResult(TrackInfo2 info) {
    }

    default void onDownloadSuccess(TrackInfo2 info) {
    }

    default void onInfoDownloaded(TrackInfo2 info) {
    }

    default void onLoaded(TrackInfo2 info) {
    }

    default void onStreamInfo(TrackInfo2 info) {
    }

    default void onSuccess(TrackInfo2 info) {
    }

    default void onTrackInfoDownloaded(TrackInfo2 info) {
    }

    default void onTrackInfoReceived(TrackInfo2 info) {
    }

    default void onTrackInfo2Loaded(TrackInfo2 info) {
    }

    default void onInfo(TrackInfo2 info) {
    }

    default void onInfoLoaded(TrackInfo2 info) {
    }

    default void onInfoReceived(TrackInfo2 info) {
    }

    default void onStreamInfoDownloaded(TrackInfo2 info) {
    }

    /**
     * The same kind of result hooks, typed by DownloadResult; the dispatcher sends them the same
     * object after a cast.
     */
    default void onItemResolved(DownloadResult info) {
    }

    default void onDownloadComplete(DownloadResult info) {
    }

    default void onDownloadFinished(DownloadResult info) {
    }

    default void onDownloadResult(DownloadResult info) {
    }

    default void onComplete(DownloadResult info) {
    }

    default void onDownloaded(DownloadResult info) {
    }

    /**
     * Overloads of onResult for the other info types; the casts in the dispatcher fix which one
     * runs.
     */
    default void onResult(StreamTrackInfo info) {
    }

    default void onResult(TrackInfoResult info) {
    }

    default void onMetadata(StreamMetadata info) {
    }

    /**
     * Status hooks: each gets the failing URL and code, never the exception.
     */
    default void onItemFailure(String url, int code) {
    }

    default void onStatus(String url, int code) {
    }

    default void onDownloadError(String url, int code) {
    }

    default void onMessage(String url, int code) {
    }

    default void onResponse(String url, int code) {
    }

    default void onDownloadFailed(String url, int code) {
    }

    default void onFailed(String url, int code) {
    }

    default void onFailure(String url, int code) {
    }

    default void onResult(String url, int code) {
    }

    default void onStatusChanged(String url, int code) {
    }

    default void onUrlFound(String url, int code) {
    }

    default void onDownloadStatus(String url, int code) {
    }

    default void onLoadResult(String url, int code) {
    }

    default void onDownloadResult(String url, int code) {
    }

    default void onDownloadFailure(String url, int code) {
    }

    default void onItemError(String url, int code) {
    }

    /**
     * The result must be a TrackInfo2, and the casts below only choose overloads, so every hook
     * sees this one object. Hooks run in the listed order: a class overriding both onTrackInfo and
     * onSuccess gets onTrackInfo first.
     */
    default void onResult(DownloadResult result) {
        TrackInfo2 info = (TrackInfo2) result;
        onTrackInfo(info);
        onResult(info);
        onDownloadComplete(info);
        onDownloadResult(info);
        onMetadataDownloaded(info);
        onComplete(info);
        onDownloaded(info);
        onTrackInfoLoaded(info);
        handleTrackResult(info);
        onDownloadSuccess(info);
        onInfoDownloaded(info);
        onLoaded(info);
        onStreamInfo(info);
        onSuccess(info);
        onTrackInfoDownloaded(info);
        onTrackInfoReceived(info);
        onTrackInfo2Loaded(info);
        onInfo(info);
        onInfoLoaded(info);
        onInfoReceived(info);
        onStreamInfoDownloaded(info);
        onItemResolved((DownloadResult) info);
        onDownloadComplete((DownloadResult) info);
        onDownloadFinished((DownloadResult) info);
        onDownloadResult((DownloadResult) info);
        onComplete((DownloadResult) info);
        onDownloaded((DownloadResult) info);
        onResult((StreamTrackInfo) info);
        onResult((TrackInfoResult) info);
        onMetadata((StreamMetadata) info);
    }

    /**
     * Calls every status hook in turn with the same URL and code; overriding onError itself
     * replaces all of them at once.
     */
    default void onError(String url, int code) {
        onItemFailure(url, code);
        onStatus(url, code);
        onDownloadError(url, code);
        onMessage(url, code);
        onResponse(url, code);
        onDownloadFailed(url, code);
        onFailed(url, code);
        onFailure(url, code);
        onResult(url, code);
        onStatusChanged(url, code);
        onUrlFound(url, code);
        onDownloadStatus(url, code);
        onLoadResult(url, code);
        onDownloadResult(url, code);
        onDownloadFailure(url, code);
        onItemError(url, code);
    }

    /**
     * A successful task enters here; the cast leads into the DownloadResult dispatcher above.
     */
    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onResult((DownloadResult) info);
    }

    /**
     * Order matters here. Status hooks run before the result hooks, which then get
     * TrackInfo2.empty(), so result hooks must cope with empty info; the exception is not passed
     * on.
     */
    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onError(url, code);
        onResult((DownloadResult) TrackInfo2.empty());
    }
}
