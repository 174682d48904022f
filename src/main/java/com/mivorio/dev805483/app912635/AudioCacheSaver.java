/*
 * Saves a registered cache map to the app's private file of the same name, one request at a time
 * on the IntentService worker. The foreground notification and writeFile are shared with
 * AudioCacheUpdater. The result word ends the broadcast action, so receivers tell SAVED from ERROR
 * by action.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under the extra FILENAME to that file in the app's private
 * files. It is started as a foreground service, so it shows a notification on AudioCacheService's
 * "audio_cache" channel while it runs. Answers with a SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so the notification covers
        // every queued save.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    static android.app.Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Writes the map to the named file.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. The stream is closed in finally
        // even when write throws.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a name with no registered map and a failed write; receivers cannot
        // tell them apart.
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev805483.app912635.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
