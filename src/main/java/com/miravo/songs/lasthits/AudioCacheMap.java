/*
 * Holds each song's CacheItem in a HashMap guarded by the map's own monitor. A status listener
 * hears about real status changes, and a delete listener hears how a replaced file's deletion
 * went. The service side changes entries through the setters. The saver, loader and updater
 * serialise the whole map as one JSON object with write and read, and merge folds another map in.
 * getItem returns only copies, so an entry changes only through this class.
 */
package com.miravo.songs.lasthits;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Song key (its URI) to CacheItem. Every access holds the map's lock, so the saver, loader and
 * updater threads may read it while the service changes it. The listeners are called outside the
 * lock, on the thread that made the change.
 */
public class AudioCacheMap {
    /**
     * Built with no delete listener and shared, so anything stored in it is seen by every user of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Guarded by this; item(), which adds entries, must only be called while holding the lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * These are volatile so a listener set on one thread is seen by the thread changing the map.
     * Each notifier copies the field to a local first, so a listener cleared mid-call is not
     * invoked as null.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the live entry, and creates a READY one with an empty path for an unknown key. Every
     * setter therefore also adds the song, and contains() is true afterwards.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Returns early when the status is unchanged, so setting QUEUED twice gives one callback. The
     * listener runs after the monitor is released, so it never runs while the map is locked.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int value) {
        item(key).progress = value;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /** A new path replaces the old one; the old file, if there is one, is deleted. */
    public void setPath(final String key, String path) {
        final String old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.path;
            item.path = path;
        }
        // The swap happens under the lock, but the deletion check happens outside it. Nothing is
        // deleted when the old path is empty, equals the new one or names no file. For example,
        // replacing .../a.mp3 with .../a-1.mp3 deletes a.mp3 on a background task, then reports
        // (key, old path, result).
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The listener is read when the deletion finishes, not when it was scheduled,
                    // so one swapped in meanwhile gets the report.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, old, deleted);
                    }
                }
            }).execute(old);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * An unknown key gives a fresh READY item, which is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The map has no Context, so songs go to the device's public music folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** A file in getDirectory() named after the URI's last segment, never one that exists. */
    public String createPath(String key) {
        // For the key .../music/a.mp3 the name is a.mp3, the base a and the extension .mp3; if
        // a.mp3 exists it tries a-1.mp3, then a-2.mp3, and so on. A dot at index 0, as in .ogg,
        // counts as no extension, so the next try is .ogg-1.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "song";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /** Copies the other map's entries over this one's. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, and the two locks are
        // never held together. Later changes to other leave this map's entries unchanged.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the items as one JSON object, keyed by song. */
    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock but written after it is released, so stream I/O
            // does not hold up the setters.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded)
                            .put("path", item.path));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads what write wrote, over the entries this map holds. */
    public void read(InputStream in) throws IOException {
        // The whole stream is buffered before parsing, because JSONObject needs the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Entries are applied in place one by one. Keys absent from the input keep their
            // values, and entries applied before a bad one stay changed when the IOException is
            // thrown.
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject o = json.getJSONObject(key);
                    CacheItem item = item(key);
                    item.status = CacheItem.Status.valueOf(o.getString("status"));
                    item.progress = o.getInt("progress");
                    item.downloaded = o.getBoolean("downloaded");
                    item.path = o.getString("path");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
