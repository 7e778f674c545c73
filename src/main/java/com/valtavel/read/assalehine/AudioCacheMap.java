/*
 * Keeps one download record per track URL (status, local flag, file path, progress) in a bounded,
 * insertion-ordered map guarded by the instance lock. Setters create a record on demand through
 * obtain, and put evicts the eldest records when a new key would pass the bound, handing their
 * files to FileDeleter and reporting each result to deleteListener. Status changes go to
 * statusCallback only after the lock is released. toJson and readJson turn the records into a JSON
 * array and back; the loader, saver and updater services persist the map this way.
 */
package com.valtavel.read.assalehine;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records keyed by track URL, oldest first. It holds at most maxSize records: a new
 * key that would exceed the bound makes the oldest records go, with their files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before use, so another thread can
     * swap them while callbacks run.
     */
    public volatile CacheStatusListener.StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Insertion order is the eviction order: putting an existing key again keeps its place, so the
     * oldest record is the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsKey(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = this.items.get(key);
        return item != null && item.isLocal;
    }

    public synchronized String getPath(String key) {
        final CacheItem item = this.items.get(key);
        // An unknown key gives an empty string, not null.
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.localFilename : "";
    }

    /**
     * Returns a copy of the key's record, or an empty record for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The record is updated under the lock, but report runs after the lock is left, so the
     * callback never runs while the map is locked. Nothing is reported when the status is
     * unchanged, and creating a new record may evict old ones.
     */
    public void setStatus(String key, CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            report(key, status);
        }
    }

    /**
     * Reports the record's current status only when the local flag actually flips; setting true on
     * a record that is already local stays silent.
     */
    public void setDownloaded(String key, boolean downloaded) {
        final boolean changed;
        final CacheItem.Status status;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.isLocal != downloaded;
            item.isLocal = downloaded;
            status = item.status;
        }
        if (changed) {
            report(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is set in its own locked block and the status through setStatus, so a report fires
     * only on a status change, never on a progress change alone.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        final CacheItem item = obtain(key);
        item.path = path;
        // localFilename is the last path segment, e.g. "/x/audio_cache/ab.mp3" gives "ab.mp3";
        // readJson derives it the same way because toJson does not store it.
        item.localFilename = new File(path).getName();
    }

    /**
     * Makes the path of the key's file in the cache directory: the MD5 of the URL plus the URL's
     * extension, e.g. "http://host/a.mp3" -> ".../audio_cache/0e4c...9f.mp3".
     */
    public String createPath(String url) {
        String name = md5(url);
        // When MimeTypeMap finds no extension, the name is the bare 32-character hex digest.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Only the path is built here; the directory itself is not created.
        return new File(Environment.getExternalStorageDirectory(), "com.valtavel.read.assalehine/audio_cache").getAbsolutePath();
    }

    /**
     * Adds the other map's records; they replace records with the same key.
     */
    public void merge(AudioCacheMap other) {
        // Other's records are snapshotted under its own lock and copies are inserted under this
        // lock, so the two locks are never held at once; each new key can evict this map's oldest
        // records as usual.
        final LinkedHashMap<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Records are written in insertion order, so a save followed by a reload keeps the
        // eviction order.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject o = new JSONObject();
            o.put("key", entry.getKey());
            o.put("status", item.status.name());
            o.put("local", item.isLocal);
            o.put("path", item.path);
            o.put("progress", item.progress);
            array.put(o);
        }
        return array.toString();
    }

    synchronized void readJson(String json) throws JSONException {
        // A missing field throws JSONException and an unknown status name throws
        // IllegalArgumentException from valueOf; records read before the failure stay in the map.
        final JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.isLocal = o.getBoolean("local");
            item.path = o.getString("path");
            item.localFilename = new File(item.path).getName();
            item.progress = o.getInt("progress");
            put(o.getString("key"), item);
        }
    }

    /**
     * Callers hold the lock. An unknown key gets a new empty record, which may evict old records.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Example with maxSize 3 holding a, b and c: putting the new key d removes a and deletes its
     * file, the size drops to 2, the loop stops, and d goes last. An existing key is replaced in
     * place with no eviction.
     */
    private void put(String key, CacheItem item) {
        if (!this.items.containsKey(key)) {
            final Iterator<Map.Entry<String, CacheItem>> it = this.items.entrySet().iterator();
            while (this.items.size() >= this.maxSize && it.hasNext()) {
                final Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                deleteFile(eldest.getKey(), eldest.getValue().path);
            }
        }
        this.items.put(key, item);
    }

    private void deleteFile(final String key, final String path) {
        // Records with no path, or whose file is already gone, are dropped without any listener
        // call.
        if (path.length() > 0 && new File(path).exists()) {
            final FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean deleted) {
                    // The listener is read when the result arrives, not when the deletion was
                    // asked for.
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            });
            deleter.execute(path);
        }
    }

    private void report(String key, CacheItem.Status status) {
        final CacheStatusListener.StatusCallback callback = this.statusCallback;
        if (callback != null) {
            callback.setItemState(key, status);
        }
    }

    /**
     * Hex-encodes the digest two lowercase digits per byte; masking with 0xff makes a negative
     * byte such as -1 give "ff" rather than sign-extended digits.
     */
    private static String md5(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
