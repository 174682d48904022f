/*
 * Keeps one in-memory audio cache map, picked by cache file name, and changes it through helper
 * services: FileDownloader fetches URLs, AudioCacheLoader and AudioCacheSaver read and write cache
 * files, and AudioCacheUpdater records downloads tagged with other cache files. Requests arrive as
 * start intents or as direct calls on a bound instance. Replies return as local broadcasts to four
 * receivers, which update the map and re-broadcast results. savingFileName and loadingFileName
 * skip a save or load of a name already in flight, activeDownloads decides when the foreground
 * notification ends, and lastChangeTime against lastSaveTime decides whether to save. A static
 * registry finds maps by file name for merging.
 */
package com.mivorio.dev805483.app912635;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @noinspection deprecation
 */
public class AudioCacheService extends Service implements AdLoader
{
    /**
     * Broadcasts the results of deleting cache files.
     */
    private final AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        // Runs when the map reports a delete; a failed delete becomes an ERROR broadcast with the
        // path in the message. This field is declared above currentCache because field
        // initializers run in textual order, so the map built there receives this listener and not
        // null.
        if(deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current cache map file name.
     */
    private String currentFileName = "";
    /**
     * The current cache map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The cache map file name currently being saved.
     */
    private String savingFileName;
    /**
     * The cache map file name currently being loaded.
     */
    private String loadingFileName;
    /**
     * The cache map file name queued for loading.
     */
    private String pendingLoadFileName = "";

    /**
     * Listens for status messages from the currently selected cache.
     */
    private AdLoader.StatusListener statusChangeListener = (key, status) -> {
        // Every status change from the map that carries this listener stamps lastChangeTime.
        // hasUnsavedChanges compares that stamp with lastSaveTime, so any status change marks the
        // cache as needing a save. The listener is set only on the current map (onCreate,
        // setCurrentFile, a merge) and is cleared in onDestroy, so status changes from other maps
        // do not mark this cache as changed.
        this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can turn it back into the
        // constant with CacheState.valueOf.
        intent.putExtra("com.mivorio.dev805483.app912635.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
        // The external listener, when set, hears of the change only after the local broadcast has
        // been sent.
        if(this.externalListener != null) this.externalListener.onStatusChanged(key, status);
    };
    /**
     * Optional external listener for status changes.
     */
    private AdLoader.StatusListener externalListener;

    /**
     * Set of all pending, i.e. queued and downloading, downloads. If null, none.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of active file downloads.
     */
    private int activeDownloads;

    /**
     * Timestamp of the last change to the current cache.
     */
    private long lastChangeTime;
    /**
     * Timestamp of the last save operation to the current cache.
     */
    private long lastSaveTime;
    /**
     * Timestamp of the start of the save operation in progress.
     */
    private long savingStartTime;

    /**
     * Notification builder for download notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Manager for all notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Local broadcast manager to handle messages only local to this app.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver object to handle broadcasts from the FileDownloader service.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receiver object to handle broadcasts from the AudioCacheSaver service.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receiver object to handle broadcasts from the AudioCacheLoader service.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receiver object to handle broadcasts from the AudioCacheUpdater service.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The global registry of AudioCacheMap instances.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Gets the broadcast manager first, because the receiver registrations below and every
     * broadcast helper use it. It then creates the "audio_cache" channel, whose id
     * getNotificationBuilder uses, makes sure the current map is a real map with the status
     * listener attached, and registers the four receivers. Each registration is guarded by a null
     * check, so a receiver that is already registered is not registered a second time.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id passed to the builder. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, so download notifications stay
        // quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map or the EMPTY map is replaced by a new map of the default size, so the status
        // listener below is never set on EMPTY.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes in the map would not move lastChangeTime, and
        // saveIfChanged would never find anything to save.
        currentCache.statusListener = statusChangeListener;

        if(downloaderReceiver == null) {
            // The downloader receiver handles all five FileDownloader reports for both
            // current-file and other-file downloads. Its handlers keep pendingDownloads and
            // activeDownloads in step with the downloads started by downloadWithOptions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in flight, so the first startSaver for
                // any name is not skipped as a duplicate.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the first loadFile for any name is not skipped as already loading.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so no reply can touch the map during teardown.
     * savingFileName is cleared before saveIfChanged runs, so the final save is not skipped as a
     * duplicate of an earlier save; its reply comes after the saver receiver is gone, so this
     * instance does not handle it. The listeners are then detached, because the map can stay
     * reachable through the static registry after the service is gone.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, through which clients make the
     * direct calls below; requestSave is handed such an instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up, since
     * onCreate has already done the setup. START_NOT_STICKY means the system does not recreate the
     * service for these requests if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.START")) {
        } else if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file name; if both are empty,
            // startSaver ignores the request. With ONLY_IF_CHANGED true, which requestSave sends,
            // the save happens only when lastChangeTime is later than lastSaveTime.
            String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if(!intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.LOAD_CACHE")) {
            // Uses the same file-name fallback as a save. loadFile does not select the file, so
            // the loaded result is adopted only if this name is the current file when LOADED
            // arrives.
            String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. A missing URI gives a null key, for which
            // downloadWithOptions returns false; the result is not used here.
            downloadWithOptions(intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.mivorio.dev805483.app912635.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification lazily and reuses it for every download. All downloads share one
     * notification id, so the latest PROGRESS report overwrites the text and bar. The notification
     * is ongoing, so the user cannot dismiss it, and setOnlyAlertOnce keeps repeated updates
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shows a download progress notification while a file is downloading.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Counts one started download per call. The receivers decrement the count and call
        // stopForeground when it reaches zero, so each increment must match one downloader start.
        // Calling startForeground again with the same id only replaces the shown notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gets the directory of the current cache.
     *
     * @return the cache directory or empty string
     */
    public final String getCacheDirectory()
    {
        // Once onDestroy has nulled currentCache, a still-bound client gets neutral answers from
        // these getters: an empty string, an empty item, NONE, -1 or false. The setters below do
        // nothing in that state.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * Gets a CacheItem object that holds all the information about the given URL.
     * The item is generated from the cache information if found or returns an empty item if not.
     *
     * @param key the url to get the cache info for
     * @return a new or existing CacheItem object
     */
    public final CacheItem getCacheItem(String key)
    {
        return (currentCache != null) ? currentCache.getCacheItem(key) : CacheItem.empty();
    }

    /**
     * Gets the cache status of the given URL.
     *
     * @param key the url to get the status of
     * @return the status of the url cache
     */
    @Override
    public final CacheItem.CacheState getStatus(String key)
    {
        return (currentCache != null) ? currentCache.getStatus(key) : CacheItem.CacheState.NONE;
    }

    /**
     * Gets the cache progress for the given URL.
     *
     * @param key the url to get the progress of
     * @return the download progress of the url
     */
    @Override
    public final int getProgress(String key)
    {
        return (currentCache != null) ? currentCache.getProgress(key) : -1;
    }
    public final void setProgress(String key, int progress)
    {
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
    {
        if(currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }
    /**
     * Changes the 'retained' state of the given URL.
     *
     * @param key  the url to change the state of
     * @param isRetained the new state
     */
    public final void setRetained(String key, boolean isRetained)
    {
        if(currentCache != null) {
            currentCache.setRetained(key, isRetained);
        }
    }

    /**
     * Gets the local storage file name for the given url.
     *
     * @param key the url
     * @return the file name or empty string
     */
    public final String getFileKey(String key)
    {
        return (currentCache != null) ? currentCache.getFileKey(key) : "";
    }

    /**
     * Checks if the given URL is in the cache.
     *
     * @param key the url to check the cache of
     * @return true if the url is cached, false if not
     */
    public final boolean isInCache(String key)
    {
        return (currentCache != null) && currentCache.contains(key);
    }

    /**
     * Gets the cached file location for the given url.
     *
     * @param key the url
     * @return the file location or empty string
     */
    public final String getFilePath(String key)
    {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    /**
     * Checks if the item is cached.
     *
     * @param key the item to check
     * @return true if an item is cached, false if not
     */
    public final boolean hasCachedFile(String key)
    {
        return (currentCache != null) && currentCache.isCached(key);
    }

    // The names the screens call, each one of the methods above.
    /**
     * Deletes the kept download of the URL (not a private file of the app): deleteCachedFile.
     */
    @Override
    public final boolean deleteFile(String key) { return deleteCachedFile(key); }
    /**
     * Each alias here only forwards, so its result and its edge cases are exactly those of the
     * method it calls. A change to one of those methods reaches every alias that uses it.
     */
    public final boolean delete(String key) { return deleteCachedFile(key); }
    public final boolean deleteDownload(String key) { return deleteCachedFile(key); }
    public final boolean deleteCached(String key) { return deleteCachedFile(key); }
    public final boolean removeItem(String key) { return deleteCachedFile(key); }
    public final boolean removeFromCache(String key) { return deleteCachedFile(key); }
    public final boolean deleteCache(String key) { return deleteCachedFile(key); }
    public final boolean purge(String key) { return deleteCachedFile(key); }
    public final void setProgress2(String key, int progress) { setProgress(key, progress); }
    public final void setPosition(String key, int progress) { setProgress(key, progress); }
    public final void setPlaybackPosition(String key, int progress) { setProgress(key, progress); }
    public final void setSavedPosition(String key, int progress) { setProgress(key, progress); }
    public final void savePosition(String key, int progress) { setProgress(key, progress); }
    public final void setResumePosition(String key, int progress) { setProgress(key, progress); }
    public final void setPlayPosition(String key, int progress) { setProgress(key, progress); }
    public final void resetPosition(String key, int progress) { setProgress(key, progress); }
    public final void setSeekPosition(String key, int progress) { setProgress(key, progress); }
    public final int getPosition(String key) { return getProgress(key); }
    public final int getSavedPosition(String key) { return getProgress(key); }
    public final int getResumePosition(String key) { return getProgress(key); }
    public final int getSeekPosition(String key) { return getProgress(key); }
    public final void setPositionAndStatus(String key, int progress, CacheItem.CacheState status) { setProgressAndStatus(key, progress, status); }
    public final void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) { setProgressAndStatus(key, progress, status); }
    public final void setPositionAndState(String key, int progress, CacheItem.CacheState status) { setProgressAndStatus(key, progress, status); }
    public final void setState(String key, CacheItem.CacheState status) { setStatus(key, status); }
    public final void setCacheState(String key, CacheItem.CacheState status) { setStatus(key, status); }
    // Some screens hold the state in a variable of one of CacheState's other names.
    public final void setStatus(String key, CacheItem.State status) { setStatus(key, (CacheItem.CacheState) status); }
    public final void setStatus(String key, CacheItem.Status status) { setStatus(key, (CacheItem.CacheState) status); }
    public final void setState(String key, CacheItem.State status) { setStatus(key, (CacheItem.CacheState) status); }
    public final CacheItem.CacheState getState(String key) { return getStatus(key); }
    public final CacheItem.CacheState getCacheState(String key) { return getStatus(key); }
    public final CacheItem getItem(String key) { return getCacheItem(key); }
    public final CacheItem getEntry(String key) { return getCacheItem(key); }
    public final CacheItem get(String key) { return getCacheItem(key); }
    public final boolean contains(String key) { return isInCache(key); }
    public final boolean hasItem(String key) { return isInCache(key); }
    public final boolean hasCacheItem(String key) { return isInCache(key); }
    public final boolean hasEntry(String key) { return isInCache(key); }
    public final boolean isDownloaded(String key) { return hasCachedFile(key); }
    public final boolean isCached(String key) { return hasCachedFile(key); }
    public final String getCacheFilePath(String key) { return getFilePath(key); }
    public final String getCachedFilePath(String key) { return getFilePath(key); }
    public final String getCachePath(String key) { return getFilePath(key); }
    public final String getFullPath(String key) { return getFilePath(key); }
    public final String getLocalPath(String key) { return getFilePath(key); }
    public final void setDownloaded(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setCached(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setFileAvailable(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setSaved(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setAvailable(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setBuffered(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setFileReady(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setCachedFlag(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void markDownloaded(String key, boolean isRetained) { setRetained(key, isRetained); }
    public final void setPinned(String key, boolean isRetained) { setRetained(key, isRetained); }
    /**
     * The two-argument forms pass overwrite false and no PendingIntent, through download.
     */
    public final boolean startDownload(String key, boolean autoPlay) { return download(key, autoPlay); }
    public final boolean queueDownload(String key, boolean autoPlay) { return download(key, autoPlay); }
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    public final boolean downloadAndPlay(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    public final boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    public final boolean startDownloadWithAutoplay(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    public final boolean downloadWithIntent(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return downloadWithOptions(key, overwrite, autoPlay, autoPlayIntent); }
    /**
     * All four forms only ask for a cancel; the int parameter of cancel(String, int) is never
     * read.
     */
    public final void clearQueued(String key) { cancelDownload(key); }
    public final void cancel(String key) { cancelDownload(key); }
    public final void refresh(String key) { cancelDownload(key); }
    public final void cancel(String key, int unused) { cancelDownload(key); }
    /**
     * selectFile calls length() on the name, so a null name throws a NullPointerException; an
     * empty name does nothing.
     */
    public final void loadSharedCache(String fileName) { selectFile(fileName); }
    public final void setGlobalCacheFile(String fileName) { selectFile(fileName); }
    public final void setSharedCacheFile(String fileName) { selectFile(fileName); }
    public final void setSharedCacheFileName(String fileName) { selectFile(fileName); }
    public final void setCacheIndexFile(String fileName) { selectFile(fileName); }
    public final void setSharedIndexFile(String fileName) { selectFile(fileName); }
    public final void loadCacheFile(String fileName) { selectFile(fileName); }
    public final void loadGlobalCache(String fileName) { selectFile(fileName); }
    public final void setDefaultCacheFilename(String fileName) { selectFile(fileName); }
    public final void loadCachedItems(String fileName) { selectFile(fileName); }
    /**
     * loadAndMerge has the same non-null requirement. A name equal to the current file, or one
     * already marked not found, is ignored.
     */
    public final void setPlaylistCacheFile(String deletingName) { loadAndMerge(deletingName); }
    public final void setPlaylistCacheFileName(String deletingName) { loadAndMerge(deletingName); }
    public final void setLocalCacheFile(String deletingName) { loadAndMerge(deletingName); }
    public final void loadPlaylistCache(String deletingName) { loadAndMerge(deletingName); }
    public final void loadLocalCache(String deletingName) { loadAndMerge(deletingName); }
    public final void importCacheFile(String deletingName) { loadAndMerge(deletingName); }
    public final void setIndexFile(String deletingName) { loadAndMerge(deletingName); }
    public final void setCacheStateFile(String deletingName) { loadAndMerge(deletingName); }
    public final void loadLocalCacheFile(String deletingName) { loadAndMerge(deletingName); }
    public final void loadCollectionFile(String deletingName) { loadAndMerge(deletingName); }
    public final void loadFeedCacheFile(String deletingName) { loadAndMerge(deletingName); }
    public final void loadCustomCache(String deletingName) { loadAndMerge(deletingName); }
    public final void setCacheFilename(String deletingName) { loadAndMerge(deletingName); }
    public final void loadCacheSources(String deletingName) { loadAndMerge(deletingName); }
    /**
     * Screens call these for the shared file first and for their own file next: a name given
     * while no file is selected is selected, a later one is merged in.
     */
    public final void setCacheFile(String fileName) { if(currentFileName.length() > 0) loadAndMerge(fileName); else selectFile(fileName); }
    public final void loadCache(String fileName) { if(currentFileName.length() > 0) loadAndMerge(fileName); else selectFile(fileName); }
    public final void setCacheFileName(String fileName) { if(currentFileName.length() > 0) loadAndMerge(fileName); else selectFile(fileName); }


    /**
     * Sends a broadcast for the DOWNLOADED action.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the DELETED action.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the ERROR action.
     */
    final void broadcastError()
    {
        // FILE is set to an empty string, so receivers reading it get "" and not null for errors
        // that have no message or file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the ERROR action with an error message.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the ALREADY_IN_CACHE action.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        // Sent only from downloadWithOptions, when the record says the URL is cached and the file
        // still exists on disk.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the CANCELLED action.
     */
    final void broadcastCancelled(String key)
    {
        // Used for both save and load cancellations, so the FILENAME extra holds a cache file
        // name, not a URL.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast for the LOADED action.
     *
     * @param key the cache filename loaded
     */
    final void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the given URL as pending download, which is queued or downloading.
     *
     * @param key the url pending download
     */
    private void addPendingDownload(String key)
    {
        // The set is created on first use, and the receivers set it back to null once it empties,
        // so both null and empty mean nothing is pending. An ArraySet ignores a second add of the
        // same key.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Returns true if the given URL is currently pending download, otherwise false.
     *
     * @param key the url to check
     * @return true if it's pending, false if not
     */
    final boolean isPendingDownload(String key)
    {
        // Returns false for a null key and when no set exists, so callers need no null checks of
        // their own.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads an audio file to the cache.
     * If the file is already in the cache, an ALREADY_IN_CACHE broadcast is sent instead.
     *
     * @param key          the audio url to download
     * @param AutoPlay the flag to play the file after it's downloaded
     * @return true if the file is pending, already cached or queued for download, false if not
     */
    public final boolean download(String key, boolean AutoPlay)
    {
        // Passes overwrite false and no autoplay PendingIntent, so a kept file that still exists
        // answers with ALREADY_IN_CACHE instead of downloading again.
        return downloadWithOptions(key, false, AutoPlay, null);
    }

    /**
     * Returns true without starting a second download, without a second notification and without
     * counting again if the URL is already pending. This keeps activeDownloads from being raised
     * twice for one URL.
     */
    public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoPlay, PendingIntent AutoPlayIntent)
    {
        if(isPendingDownload(key)) return true;

        if(currentCache != null && key != null && key.length() > 0) {
            // A record that says the URL is cached is trusted only if its file still exists. If
            // the file is gone, or overwrite is true, the code falls through and downloads again.
            if(!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if(file.exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // With no network, the method returns false and leaves the status unchanged; an empty
            // key or a missing map also ends here with false.
            if(NetworkState.isAvailable()) {
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the path is made. The new path is stored
                // in the map before the downloader starts, so getFilePath returns it at once and
                // TO_PATH is read back from the map.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.createFilePath(key);
                currentCache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.mivorio.dev805483.app912635.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that is current now. The receivers compare
                // this tag with currentFileName when the reply arrives, to tell whether the result
                // belongs to the current map or to another file.
                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TIMESTAMP", System.currentTimeMillis());
                if(AutoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", AutoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev805483.app912635.extra.OVERWRITE", overwrite);
                ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev805483.app912635.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                // The notification has empty text until a PROGRESS broadcast fills in the file name.
                // It is shown only for a download that is started, as only those are counted down.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Order: notification and count first, then the downloader start, then the pending
                // mark. For example, two different URLs give activeDownloads 2 and two pending
                // keys. The first DOWNLOADED lowers the count to 1 and keeps the notification; the
                // second lowers it to 0, saves and removes the notification.
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the given cache file. The file must already be cached and ready for deletion.
     *
     * @param key the url to delete from the cache.
     * @return true if the delete operation is initiated or false if not
     */
    public final boolean deleteCachedFile(String key)
    {
        // Does nothing and returns false for an empty key, no map or an uncached key.
        if(currentCache != null && key != null && key.length() > 0) {
            // Returns true for any cached key, even when its stored path is empty and nothing is
            // done.
            if(currentCache.isCached(key)) {
                final String path = currentCache.getFilePath(key);
                if(path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if(cacheFile.exists()) {
                        // The delete runs as a task, and its callback re-checks currentCache
                        // because the service may have been destroyed by then. The callback
                        // updates whichever map is current at that time, which can differ from the
                        // map checked here if a file was selected in the meantime.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onTaskDone(boolean success)
                            {
                                if(success) {
                                    if(currentCache != null) {
                                        currentCache.setRetained(key, false);
                                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // If the file is already gone, the record is reset right away and no
                        // DELETED broadcast is sent.
                        currentCache.setRetained(key, false);
                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels a file download in progress.
     *
     * @param key the item to cancel
     */
    public final void cancelDownload(String key)
    {
        // Only QUEUED or DOWNLOADING items get a CANCEL request, sent to FileDownloader; any other
        // status does nothing. The downloader's CANCELLED report then updates the status and
        // lowers the active count.
        if(currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(key);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Gets the default maximum cache size.
     *
     * @return the default maximum cache size
     */
    static int getDefaultCacheSize()
    {
        // The size passed to every new map this service creates.
        return 1024;
    }

    /**
     * Saves the cache of the given service if it has changed,
     * or asks the service to do so if no instance is given.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        // Given an instance, the save happens directly. Otherwise a SAVE_CACHE intent with
        // ONLY_IF_CHANGED and no FILENAME is sent. If that intent creates a new service,
        // currentFileName is "" and both timestamps are 0, so hasUnsavedChanges is false and
        // nothing is saved.
        if(service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.SAVE_CACHE", null,
            context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }
    static void saveCache(Context context, AudioCacheService service) { requestSave(context, service); }
    static void release(Context context, AudioCacheService service) { requestSave(context, service); }
    static void persist(Context context, AudioCacheService service) { requestSave(context, service); }
    static void stopIfIdle(Context context, AudioCacheService service) { requestSave(context, service); }

    /**
     * Registers the current cache and saves it to file.
     */
    private void saveCurrent()
    {
        // Puts the outgoing map in the registry under its name before saving, so a later
        // selectFile of that name finds it there and does not load it from disk.
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Checks if there are any unsaved changes to the cache.
     * If nothing has changed since the last save, the method returns false otherwise true
     */
    private boolean hasUnsavedChanges()
    {
        // For example, a change at 100 and a save started at 120 give lastSaveTime 120 on SAVED,
        // so the result is false. A change at 130 during that save gives 130 > 120, so the result
        // is true. A new instance starts with both at 0 and has nothing unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveFile(String fileName)
    {
        // Always writes the current map, whatever the name. A SAVE_CACHE with another name
        // therefore stores and registers the current map under that name.
        startSaver(fileName, currentCache);
    }

    /**
     * If no map is registered under the name, a new empty map is registered and a load is started;
     * the records arrive later with LOADED. If a map is registered, it gets the listeners and,
     * when merge_old_cache is set, absorbs the outgoing map before it is adopted. currentFileName
     * is set after loadFile, but LOADED arrives later, so the name is already current when the
     * reply is matched.
     */
    private void setCurrentFile(String fileName, boolean merge_old_cache)
    {
        AudioCacheMap cache = getCacheMap(fileName);
        if(cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            // Merging happens only into a registered map that is a different object. In the
            // new-map branch above, the outgoing map is dropped without a merge, even when
            // merge_old_cache is true.
            if(merge_old_cache && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Stores a flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * name, so it survives restarts. Nothing in this class clears it, so loadAndMerge ignores that
     * name from then on. A null or empty name is not stored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never flagged.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        boolean ret = false;
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                ret = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return ret;
    }

    /**
     * A name that is already loading is skipped. loadingFileName is reset by the loader receiver
     * on LOADED for the current file, on CANCELLED, and on FILE_NOT_FOUND or ERROR for a normal
     * load, so after one of these a new load of the same name goes ahead.
     */
    final void loadFile(String fileName)
    {
        if(fileName != null && fileName.length() > 0) {
            if(!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if(fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
            }
        }
    }

    /**
     * Loads the given cache file to merge it into the current cache and delete it.
     *
     * @param deletingName the cache file name to merge and delete
     */
    public final void loadAndMerge(String deletingName)
    {
        // The name must be non-null. Merge loads are not tracked in loadingFileName, so repeated
        // calls each start a loader until LOADED or FILE_NOT_FOUND marks the name not found. The
        // reply is handled in AudioCacheLoaderReceiver, which merges the map, deletes the file and
        // flags the name.
        if(deletingName.length() > 0 && !isNotFound(this, deletingName) && !deletingName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", deletingName);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Selects the given audio cache file name.
     * If this is different than what's currently loaded, then save that and load the new one.
     *
     * @param fileName the cache file name to load and save
     */
    public final void selectFile(String fileName)
    {
        // Cases: the same name returns at once. With no file yet selected, the records gathered so
        // far are merged into a registered map of the new name. With another file selected, that
        // file is saved first and the new one is taken without a merge. With no map at all (after
        // onDestroy), the new one is taken without a merge. For example, selecting "a" then "b"
        // saves and registers "a", then takes or loads "b".
        if(fileName.length() > 0) {
            if(currentCache != null) {
                if(fileName.equals(currentFileName)) return;

                if(currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is still in flight.
     * The map is registered before the saver starts, so getCacheMap returns it for this name while
     * the save runs. On API 26 and later, startForegroundService starts the saver as a foreground
     * service.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0) {
            if(cache != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Stamped before the saver starts, so changes made while the save runs are later
                // than lastSaveTime and keep the cache marked unsaved.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the cache information to file.
     * If nothing has changed since the last save, the method returns immediately.
     */
    private void saveIfChanged()
    {
        // Does nothing when nothing changed. When no file is selected, startSaver ignores the
        // empty name.
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Registers the given cache map to the global cache map instances.
     * If cache is null, the given file name exists, and the cache was previously
     * registered, then the old cache registry entry is removed.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // The registry is static, so it is shared by every instance in the process and outlives
        // onDestroy. A ConcurrentHashMap allows calls from any thread. A null or empty name is
        // ignored, and a null map removes the entry for that name.
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Returns null for a null or empty name, before any map is registered, and for an unknown
        // name.
        return (fileName != null && fileName.length() > 0) && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * This receiver monitors the progress of the file downloading operations
     * and keeps track of the files pending download.
     * When no more downloads are active, changed cache records are saved
     * using the AudioCacheSaver service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * current is true when the download was tagged with the cache file selected now. Results
         * tagged with another file still update the current map when it holds the key. The
         * receivers are unregistered in onDestroy before currentCache is nulled, so currentCache
         * is never null here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.AUDIO_CACHE_FILENAME");
            boolean current = (fileName != null && fileName.equals(currentFileName));
            if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(current || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Marks the key pending again; this has no effect if downloadWithOptions
                        // already marked it. activeDownloads is not changed here.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(current || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.TO_PATH");
                        // A finished download is retained and marked DOWNLOADED before any
                        // autoplay, so a player started by the autoplay sees the kept file.
                        currentCache.setRetained(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false)) {
                            PendingIntent AutoPlayIntent = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT");
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as done. Without one, AudioService plays the kept file of
                                // this url from the playlist it holds.
                                if(AutoPlayIntent != null) AutoPlayIntent.send();
                                else startService(new Intent(AudioService.ACTION_PLAY, null, AudioCacheService.this, AudioService.class)
                                    .putExtra(AudioService.EXTRA_URI, key).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2)
                                    .putExtra(AudioService.EXTRA_SEEK_TO, getProgress(key)));
                            } catch(PendingIntent.CanceledException ignored) {
                                // ignore
                            }
                        }
                        // wasPending is read before the key is removed. Reading it afterwards
                        // would always give false for a download tagged with another file, and the
                        // count would never go down.
                        boolean wasPending = current || isPendingDownload(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // The count is lowered only for downloads counted here. At zero it is
                        // clamped, so extra replies cannot push it below zero, the cache is saved
                        // if changed, and stopForeground(true) removes the shared notification.
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another file's download, the updater records the result in that file.
                    // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied into
                    // the request, and the key, path and file name are set explicitly after them.
                    if(!current) {
                        String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.TO_PATH");
                        // Let the updater record the download in the cache file it belongs to.
                        if(fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) downloadIntent.putExtras(intent.getExtras());
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.KEY", key);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows only the last path segment: the text after the last '/', or else after the
                // last '\', or else the whole path. For example, "/x/cache/a1.mp3" shows "a1.mp3".
                // The (int) casts keep the low 32 bits, so byte counts above 2,147,483,647 do not
                // survive the cast intact.
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(current || currentCache.contains(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.TO_PATH");
                        String file = "";
                        if(path != null) {
                            int index = path.lastIndexOf('/');
                            if(index < 0) index = path.lastIndexOf('\\');
                            file = path;
                            if(index >= 0) file = path.substring(index + 1);
                        }

                        Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) total, (int) progress, false).build();
                        // The same id as startForeground is used, so the foreground notification
                        // is updated in place and no second notification appears.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(current || currentCache.contains(key)) {
                        // A cancel sets CANCELLED and then does the same pending and count
                        // bookkeeping as a finished download, but sends no AudioCache broadcast of
                        // its own.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if(current || isPendingDownload(key)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(current || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty error text is sent in the FILE extra of the ERROR broadcast;
                        // without one, broadcastError sends an empty FILE. The count is then
                        // lowered the same way as for a finished download.
                        String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev805483.app912635.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if(current || isPendingDownload(key)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads tagged with another cache file. SAVED may
     * autoplay, but only through a given PendingIntent, with no AudioService fallback. It always
     * broadcasts DOWNLOADED, and lowers the count only for a key still pending here. CANCELLED and
     * ERROR do only the pending and count bookkeeping and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.PATH");

                    if(intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT");
                        try {
                            if(autoPlayIntent != null) autoPlayIntent.send();
                        } catch(PendingIntent.CanceledException ignored) {
                            // ignore
                        }
                    }
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a reply for the name now saving is acted on; replies for other names, such as a save
     * started in onDestroy, are ignored. SAVED moves lastSaveTime. CANCELLED and ERROR leave
     * lastSaveTime alone, so the cache stays unsaved and the next saveIfChanged tries again. All
     * three clear savingFileName, so a new save of that name can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // Marks everything up to the start of this save as saved. Any later status
                    // change makes hasUnsavedChanges true again.
                    lastSaveTime = savingStartTime;

                    // The AudioCache SAVED broadcast is sent only after lastSaveTime has moved, so
                    // a listener that checks for unsaved changes right away sees the new state.
                    Intent commIntent = new Intent();
                    commIntent.setAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.SAVED");
                    commIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    commIntent.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(commIntent);

                    savingFileName = "";
                    // A queued load waits until the save ends, so the load starts only after that
                    // save has finished.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // For a merge load: the map registered under the loaded name absorbs the
                    // current map and becomes the current map under the current name. The file is
                    // then deleted from the app's private files, the name is flagged not found and
                    // dropped from the registry. For example, merging "screenA" into current
                    // "shared" leaves one map registered as "shared" and deletes "screenA".
                    if(intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE", false)) {
                        boolean didChange = false;
                        // A reply for the current file name, or one with no registered map,
                        // changes nothing and sends no LOADED broadcast.
                        if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
                            if(cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusChangeListener;
                                if(cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;

                                // Register the merged cache under the current file name.
                                registerCache(currentFileName, currentCache);

                                // Now, delete the old cache map file.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new AudioCacheService$CacheMapDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }
                                // The flag is set before the delete task finishes, so a
                                // loadAndMerge call in the meantime will not load the same file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                didChange = true;
                            }
                        }
                        if(didChange) {
                            // Stamping the change time makes hasUnsavedChanges true, so the next
                            // save writes the merged records under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentFileName)) {
                        // A normal load is adopted only if its name is still current.
                        // setCurrentFile takes the map now registered under that name and merges
                        // the map in use into it if it is a different object, which keeps records
                        // changed during the load.
                        setCurrentFile(fileName, true);

                        if(fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                        // A completed load counts as a change, so the next saveIfChanged writes
                        // the merged map back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Clearing its name lets a later
                // loadFile of that name start again.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // A missing merge file is flagged, so loadAndMerge ignores that name from then on.
                // A missing normal load sends an error and clears loadingFileName.
                if(intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Errors in merge loads are dropped without flagging the name, so a later
                // loadAndMerge call tries that file again.
                if(!intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
