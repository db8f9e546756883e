/*
 * Runs each save on the IntentService worker thread under a foreground notification. It looks up
 * the map AudioCacheService.getCacheMap holds under the file name and writes it with
 * AudioCacheMap.write, replacing the private file's contents. It then drops the notification and
 * broadcasts the result together with the file name.
 */
package com.miravo.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME into the app file of that name, in the foreground,
 * and replies SAVED, ERROR, or CANCELLED when no map is registered under the name.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater, which reuses the same notification id; it posts to the
     * audio_cache channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_save_notification, notification(this));
        String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays CANCELLED when no map is held under the name, and then no file is
        // opened or truncated.
        String result = "CANCELLED";
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The service leaves the foreground before broadcasting, so the notification is gone by
        // the time a receiver reacts.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.miravo.songs.lasthits.AudioCacheSaver.broadcast." + result)
                        .putExtra("com.miravo.songs.lasthits.extra.FILENAME", filename));
    }
}
