/*
 * Loads a saved cache map from the app's private files on the IntentService worker thread and
 * registers it. The outcome is sent as a local broadcast whose action ends in the result word, so
 * receivers tell LOADED, FILE_NOT_FOUND and ERROR apart by action alone.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file (extra FILENAME, in the app's private files) and registers the map
 * under its name with AudioCacheService.registerCache. Answers with a LOADED, FILE_NOT_FOUND or
 * ERROR broadcast carrying FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        String result;
        // A missing or empty name is reported as ERROR, not FILE_NOT_FOUND, and nothing is read.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else if (!new File(getFilesDir(), fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                InputStream in = openFileInput(fileName);
                try {
                    // The map is registered only after the whole file has parsed. A read or JSON
                    // failure reaches the catch below, so no partial map is ever registered.
                    AudioCacheService.registerCache(fileName, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
                } finally {
                    in.close();
                }
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev805483.app912635.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when it was null. MERGE_AND_DELETE is passed through untouched
        // and defaults to false.
        broadcast.putExtra("com.mivorio.dev805483.app912635.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
