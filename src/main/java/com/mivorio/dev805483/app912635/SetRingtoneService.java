/*
 * onHandleIntent checks the item, openTrack gives an input stream, saveToMediaStore copies it and
 * returns a content uri, and RingtoneManager makes that uri the default. Every failure path sends
 * one ERROR broadcast through sendError and returns. IntentService handles its intents one at a
 * time, and no state is kept between them. onHandleIntent owns the input stream and closes it in
 * its finally; saveToMediaStore closes only the output streams it opens.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track (an asset
 * of the playlist's folder, a file on the device, or a remote track AudioCacheService keeps
 * offline) to the shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore and
 * sets it through RingtoneManager. Answers with a local RINGTONE_SET broadcast, or ERROR with the
 * reason in extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The AudioItem to use, as a Parcelable; without it the service reports
     * error_ringtone_no_track.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's asset folder; it is read only for asset items and may be absent.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ values; defaults to TYPE_RINGTONE when missing.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any value other than notification or alarm is saved to the ringtone folder, but the
        // value itself still goes unchanged to setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Each check sends its own message: a missing or unavailable item, then a live stream,
        // then no stream to read.
        if (item == null || item.isUnavailable()) {
            sendError(getString(R.string.error_ringtone_no_track));
            return;
        }
        if (item.isLiveStream()) {
            sendError(getString(R.string.error_ringtone_live_stream, item.title));
            return;
        }
        // Declared outside the try so the finally can close it after any return or exception.
        InputStream in = null;
        try {
            in = openTrack(item, folder);
            if (in == null) {
                // openTrack gives null only for a remote track with no offline path.
                sendError(getString(R.string.error_ringtone_not_offline, item.title));
                return;
            }
            Uri uri = saveToMediaStore(in, item, type);
            if (uri == null) {
                sendError(getString(R.string.error_ringtone_not_saved, item.title));
                return;
            }
            // Reached only with a non-null uri; the type decides which default is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            sendError(getString(R.string.error_ringtone_not_saved, item.title));
        } finally {
            if (in != null) {
                try {
                    // A close failure is ignored because the result has already been broadcast.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens the track's audio: an asset from the playlist's folder ("folder/uri", or the uri alone
     * for a null or empty folder), a file on the device, or the offline copy of a remote track.
     * Gives null when a remote track is not kept offline.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
            // folder gives "a.mp3".
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isLocalFile()) {
            // For a local file, item.uri is used as a filesystem path, not parsed as a URI.
            return new FileInputStream(item.uri);
        }
        // Every other item is treated as remote, and only AudioService's offline copy is read.
        String offline = AudioService.getOfflineFilePath(item.uri);
        return offline != null ? new FileInputStream(offline) : null;
    }

    /** Copies the audio into the shared folder of the sound type and gives its MediaStore uri. */
    private Uri saveToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        String flag;
        // The type picks both the shared folder and the MediaStore flag, so the two always agree.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        }
        // Example: a uri ending in "/show/ep1.mp3" gives "ep1.mp3"; a uri with no path segment
        // falls back to "sound".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = "sound";
        }
        // "ep1.mp3" gives the extension "mp3", while a name without an extension, such as "sound",
        // ends up as audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Non-audio types, such as a video type from an .mp4 name, are replaced as well, so
        // MediaStore always gets an audio/ type.
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            mimeType = "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(flag, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // From Android 10 the row is created first with RELATIVE_PATH and the bytes are written
        // through the resolver. Earlier versions write the file directly and then register its
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                // The row inserted above is deleted so that no empty entry remains when no stream
                // can be opened.
                resolver.delete(uri, null, null);
                return null;
            }
            try {
                // If copying throws, out is still closed and the exception reaches onHandleIntent,
                // which sends not_saved.
                copy(in, out);
            } finally {
                out.close();
            }
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder doesn't exist, and a failure gives null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // FileOutputStream overwrites a file of the same name in this folder.
        File file = new File(dir, fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A file copied before keeps one MediaStore row.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        // insert may give null, which onHandleIntent turns into the not_saved message.
        return resolver.insert(table, values);
    }

    /**
     * Neither stream is closed here; the callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Only count bytes of each read are written, so a short last read is handled.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void sendError(String message) {
        // Because the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category
        // to match.
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
