/*
 * Delete callback for a merged cache file that keeps the service and the file's absolute path and
 * does nothing with the result.
 */
package com.mivorio.dev805483.app912635;

/**
 * Callback for deleting a merged cache file; it ignores the delete result.
 */
final class AudioCacheService$CacheMapDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService$CacheMapDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    /**
     * Does nothing whether or not the delete succeeded.
     */
    @Override
    public final void onTaskDone(boolean deleted) {}
}
