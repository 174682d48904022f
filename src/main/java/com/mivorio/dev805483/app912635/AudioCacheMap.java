/*
 * Keeps a per-URL record in an access-ordered LinkedHashMap guarded by the map's own lock. Every
 * setter creates the record if it is missing, then calls dropOldest, which trims the map to
 * maxSize and deletes the dropped files outside the lock. The status setters notify statusListener
 * after that. write and read turn the records into a JSON document and back, keeping their order.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache records of one cache file ("audio_cache.dat", "<Screen>_cache.dat"): for
 * each URL its kept file, cache state, saved play position (progress) and whether the file is
 * retained. It holds at most maxSize records; adding one more drops the least recently used
 * record and deletes its file, which deleteListener is told of. Every status change is told to
 * statusListener. AudioCacheSaver writes it to its file and AudioCacheLoader reads it back.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted the file of a dropped record.
     */
    public interface DeleteListener {
        /**
         * deleted is the File.delete result. This is called only for a dropped record whose file
         * existed.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A map that stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are public and may be swapped at any time. Each use first copies the field
     * into a local, so a listener cleared between the check and the call is never invoked as null.
     */
    public AdLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The limit is checked after each change. With 0, every record is dropped as soon as it is
     * made, which is what keeps EMPTY empty.
     */
    private final int maxSize;
    /**
     * Access order (true) makes get and put move a key to the end, so iteration starts at the
     * least recently used URL. containsKey does not count as an access, so contains never
     * refreshes a URL.
     */
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * The defaults equal what the getters return for an unknown URL, so a freshly made record
     * looks the same as an absent one.
     */
    private static final class Record {
        String path = "";
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        int progress = -1;
        boolean retained;

        /**
         * Used by merge so the two maps never share a mutable Record.
         */
        Record copy() {
            Record r = new Record();
            r.path = path;
            r.status = status;
            r.progress = progress;
            r.retained = retained;
            return r;
        }
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory the kept files are downloaded to: "audio" in the app's external cache
     * directory, or in its internal one when there is no external storage.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) return "";
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getPath();
    }

    /**
     * A new file path in the cache directory for the given URL, named after its last path segment.
     */
    public String createFilePath(String key) {
        // Example: a URL ending "/my song.mp3" gives "my song.mp3", then "my_song.mp3", then "<hex
        // of key.hashCode()>_my_song.mp3" in getDirectory(). The hash prefix separates URLs that
        // share a last segment. Nothing is stored; callers keep the path via setFilePath.
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) name = "audio";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized boolean contains(String key) {
        return key != null && records.containsKey(key);
    }

    /**
     * True if the URL's downloaded file is retained.
     */
    public synchronized boolean isCached(String key) {
        // This get is an access, so it makes the URL most recently used; getStatus, getProgress
        // and getFileKey do the same.
        Record r = (key != null) ? records.get(key) : null;
        return r != null && r.retained;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        Record r = (key != null) ? records.get(key) : null;
        return (r != null) ? r.status : CacheItem.CacheState.NONE;
    }

    /**
     * The saved progress of the URL, or -1 if none.
     */
    public synchronized int getProgress(String key) {
        Record r = (key != null) ? records.get(key) : null;
        return (r != null) ? r.progress : -1;
    }

    /**
     * The name of the URL's file in the cache directory, or "".
     */
    public synchronized String getFileKey(String key) {
        Record r = (key != null) ? records.get(key) : null;
        return (r != null && r.path.length() > 0) ? new File(r.path).getName() : "";
    }

    /**
     * The path of the URL's file. A file name from a CacheItem (no '/') gives its path in the
     * cache directory. Otherwise "".
     */
    public String getFilePath(String key) {
        // Only the lookup needs the lock; the fallback below reads no map state.
        synchronized (this) {
            Record r = (key != null) ? records.get(key) : null;
            if (r != null) return r.path;
        }
        // Example: "abc.mp3" becomes "<cache dir>/abc.mp3", while an unknown URL, which contains
        // '/', gives "".
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    /**
     * What the map knows about the URL, or CacheItem.empty() if it is not in the map.
     */
    public synchronized CacheItem getCacheItem(String key) {
        Record r = (key != null) ? records.get(key) : null;
        if (r == null) return CacheItem.empty();
        // getFileKey takes the same lock again, which is allowed because Java monitors are
        // reentrant. The CacheItem carries only the file name; getFilePath turns it back into a
        // path.
        return new CacheItem(getFileKey(key), r.status, r.retained);
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            // A null path is stored as "" so that dropOldest and getFileKey can test its length.
            obtain(key).path = (path != null) ? path : "";
        }
        // Called after the lock is released; dropOldest locks only for each removal and deletes
        // files unlocked.
        dropOldest();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        dropOldest();
    }

    public void setRetained(String key, boolean retained) {
        synchronized (this) {
            obtain(key).retained = retained;
        }
        dropOldest();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // Trimming runs before the listener. With maxSize 0 the record is already gone when the
        // listener hears of it.
        dropOldest();
        AdLoader.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            Record r = obtain(key);
            r.progress = progress;
            // Both fields change under one lock, so readers never see progress and status from
            // different updates, and only one notification is sent.
            r.status = status;
        }
        dropOldest();
        AdLoader.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Adds the records of the other map for URLs this map does not have.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one, never holding
        // both at once, so two maps merging into each other cannot deadlock.
        List<Map.Entry<String, Record>> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, Record> e : other.records.entrySet()) {
                copies.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Record> e : copies) {
                // Existing records win. Added ones go to the end as most recently used. Example:
                // maxSize 3, this holds A and B, other holds B, C, D; the result is A, B, C, D, so
                // A is dropped and its file deleted.
                if (!records.containsKey(e.getKey())) records.put(e.getKey(), e.getValue());
            }
        }
        dropOldest();
    }

    /**
     * The caller must hold the lock. Both the get and the put of a new key make the URL most
     * recently used.
     */
    private Record obtain(String key) {
        Record r = records.get(key);
        if (r == null) {
            r = new Record();
            records.put(key, r);
        }
        return r;
    }

    /**
     * Drops the least recently used records above maxSize and deletes their files.
     */
    private void dropOldest() {
        // One record is removed per pass. The lock is released before the file is deleted and the
        // listener runs, so callbacks never run under the map lock. Records with an empty path or
        // a missing file are dropped without notice.
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (records.size() <= maxSize) return;
                Iterator<Map.Entry<String, Record>> it = records.entrySet().iterator();
                Map.Entry<String, Record> eldest = it.next();
                key = eldest.getKey();
                path = eldest.getValue().path;
                it.remove();
            }
            if (path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(key, path, deleted);
                }
            }
        }
    }

    /**
     * Writes the records as JSON.
     */
    public void write(OutputStream out) throws IOException {
        // Layout: {"records":[{"key","path","status","progress","retained"},...]} in access order.
        // read puts the records back in the same order, so the least-recently-used order survives
        // a save and load.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, Record> e : records.entrySet()) {
                    Record r = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("key", e.getKey());
                    o.put("path", r.path);
                    o.put("status", r.status.name());
                    o.put("progress", r.progress);
                    o.put("retained", r.retained);
                    array.put(o);
                }
            }
            JSONObject root = new JSONObject();
            root.put("records", array);
            // The whole document is one UTF-8 write; out is left open for the caller to close.
            out.write(root.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a map written by write.
     */
    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        // Reads the whole stream into memory; in is not closed here, and the callers shown close
        // it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("records");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Record r = new Record();
                r.path = o.optString("path", "");
                // An unknown status name throws IllegalArgumentException, which is wrapped like
                // bad JSON, so the whole read fails.
                r.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
                r.progress = o.optInt("progress", -1);
                r.retained = o.optBoolean("retained", false);
                // A record without "key" throws JSONException. A repeated key replaces the earlier
                // record and moves it to the end. Records are put directly without dropOldest, so
                // a file with more than maxSize records stays over the limit until the next setter
                // or merge.
                map.records.put(o.getString("key"), r);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return map;
    }
}
