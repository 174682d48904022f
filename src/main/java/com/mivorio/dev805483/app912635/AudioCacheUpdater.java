/*
 * Marks one URL as downloaded in a named cache file and saves that file at once, on the
 * IntentService worker, while showing AudioCacheSaver's foreground notification. It uses the
 * registered map when there is one; otherwise it reads the file, or starts an empty map when the
 * file does not exist, and registers the result so later requests share it.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH): the URL's record gets the
 * file, is retained and DOWNLOADED, and the file is written. The map is the registered one, or
 * read from the file. Answers with a SAVED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Any other action returns with no broadcast at all.
        if (!"com.mivorio.dev805483.app912635.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.PATH");
        String result = "ERROR";
        // A missing file name or URL skips all work and answers ERROR. A null PATH is allowed, and
        // setFilePath stores it as "".
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    if (new File(getFilesDir(), fileName).exists()) {
                        InputStream in = openFileInput(fileName);
                        try {
                            map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                        } finally {
                            in.close();
                        }
                    } else {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registered before any change, so the written map and the registered map are
                    // the same object.
                    AudioCacheService.registerCache(fileName, map);
                }
                // The status is set last, so the statusListener call it makes sees the path and
                // the retained flag already in place. Each setter may drop the least recently used
                // record and delete its file.
                map.setFilePath(key, path);
                map.setRetained(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev805483.app912635.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, including KEY and PATH, so receivers can match the
        // answer to the request.
        if (intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
