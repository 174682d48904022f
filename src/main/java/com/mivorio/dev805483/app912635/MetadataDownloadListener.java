/*
 * Relays metadata download callbacks for one AudioItem to its Audio610111 owner. Metadata is
 * passed on together with the item, and some errors record the failed URL on the owner.
 */
package com.mivorio.dev805483.app912635;

final class MetadataDownloadListener implements MetadataDownloader.DownloadListener2 {
    final Audio610111 owner;
    final AudioItem item;

    MetadataDownloadListener(final Audio610111 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final TrackInfo2 metadata) {
        owner.handleDownloadedMetadata(item, metadata);
    }

    @Override
    public final void onDownloadError(final String url, final int itemId) {
        // remember the url that failed with one of these codes
        if (itemId == -3 || itemId == -1) {
            owner.lastBadUrl = url;
        }
    }

}
