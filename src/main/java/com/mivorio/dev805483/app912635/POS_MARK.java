/*
 * No instance can be created outside this class, and the class creates none itself.
 */
package com.mivorio.dev805483.app912635;

/**
 * The type of a podcast screen's pending cache snapshot field
 * (Podcast_1626919821_1772cc1c4e.pendingCacheSnapshot), which the screen only ever clears; it has
 * no members.
 */
final class POS_MARK {
    private POS_MARK() {
    }
}
