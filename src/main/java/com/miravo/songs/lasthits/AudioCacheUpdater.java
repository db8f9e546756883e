/*
 * Records a finished download in a cache file other than the live one. It takes the map held under
 * AUDIO_CACHE_FILENAME, or else parses the file into an unregistered map. It then sets the key's
 * path, downloaded flag and DOWNLOADED status and rewrites the file. It runs in the foreground
 * under the saver's notification id. The reply always carries KEY, and on SAVED it also passes on
 * PATH and the autoplay extras.
 */
package com.miravo.songs.lasthits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the service's
 * current file: in the map registered under that name, or else in the file as read. Replies SAVED,
 * CANCELLED when there is neither, or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.miravo.songs.lasthits.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The reply stays CANCELLED unless a held map or an existing file is found.
        Intent reply = new Intent("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null && getFileStreamPath(filename).exists()) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            if (map != null) {
                // setPath comes first, so a different file previously recorded for the key gets
                // deleted. A map parsed here has no listeners, so only the rewritten file reflects
                // these changes.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                reply.setAction("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.SAVED")
                        .putExtra(EXTRA + "PATH", path)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            // A read failure ends here before anything is written, so the file keeps its old
            // contents.
            reply.setAction("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtra(EXTRA + "KEY", key));
    }
}
