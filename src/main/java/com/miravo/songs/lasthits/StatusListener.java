/*
 * AudioCacheMap.setStatus calls this with a song's new status, only when it changed.
 */
package com.miravo.songs.lasthits;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
