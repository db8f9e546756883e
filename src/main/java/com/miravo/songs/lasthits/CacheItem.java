package com.miravo.songs.lasthits;

/**
 * One song's state in an AudioCacheMap. The map hands out copies, so a caller's item does not
 * change under it.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    /**
     * Empty means no file. setPath relies on this to skip deletion.
     */
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The fields are primitives, an enum or a String, so the copy shares nothing mutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.path = path;
        return item;
    }

    @Override
    public String toString() {
        return "status=" + status + " progress=" + progress + " downloaded=" + downloaded + " path=" + path;
    }
}
