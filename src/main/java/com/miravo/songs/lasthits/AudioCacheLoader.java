/*
 * Parses the named private app file into a fresh AudioCacheMap on the IntentService worker thread,
 * one request at a time. On success it hands that map to AudioCacheService.putCacheMap under the
 * same name. It always answers with a local broadcast whose action ends in the result.
 * MERGE_AND_DELETE is not acted on here; it is only echoed for the receiver.
 */
package com.miravo.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name. Replies
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as received.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
        // The result stays FILE_NOT_FOUND when no name was given or the file is absent, and no map
        // is built or registered then.
        String result = "FILE_NOT_FOUND";
        if (filename != null && getFileStreamPath(filename).exists()) {
            AudioCacheMap map = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.miravo.songs.lasthits.AudioCacheLoader.broadcast." + result)
                        .putExtra("com.miravo.songs.lasthits.extra.FILENAME", filename)
                        .putExtra("com.miravo.songs.lasthits.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.miravo.songs.lasthits.extra.MERGE_AND_DELETE", false)));
    }
}
