/*
 * Operations a bound client calls on the song cache service. Each is keyed by song: it can change
 * a song's status, progress or downloaded flag, start a download or deletion, or read the song's
 * item, cached state and file path.
 */
package com.miravo.songs.lasthits;

import android.app.PendingIntent;

/** What a bound client reaches through ServiceBinder.getService(). */
public interface AudioCacheApi {
    void setStatusCallback(StatusListener callback);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int value);

    void markDownloaded(String key, boolean isDownloaded);

    boolean delete(String key);

    /**
     * Returns false while ConnectionCheck reports no network, and then starts no service.
     */
    boolean download(String key, boolean overwrite, boolean playOnDownloaded, PendingIntent intent);

    boolean startDownload(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isCachedFile(String key);

    String getFilePath(String key);
}
