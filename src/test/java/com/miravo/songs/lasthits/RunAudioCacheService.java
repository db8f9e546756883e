/*
 * Turns the "intents" system property, which defaults to a single START, into intents: each
 * whitespace-separated spec is an action name followed by comma-separated NAME=value extras, with
 * "true" and "false" sent as booleans and anything else as a string. After each intent it settles,
 * prints the broadcasts recorded so far and clears them, so each block shows only that intent's
 * effects. The broadcasts of the START sent by SystemPlayer's @Before are printed under the first
 * spec.
 */
package com.miravo.songs.lasthits;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the song cache as Android would, binds to it and sends it the intents of -Dintents, e.g.
 * "START DOWNLOAD,FROM_URI=http://127.0.0.1:8000/a.mp3 SAVE_CACHE,FILENAME=songs.cache".
 * Prints every local broadcast of the service and, at the end, the item of each FROM_URI.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService extends SystemPlayer {
    @Test
    public void run() throws Exception {
        List<String> uris = new ArrayList<>();
        for (String spec : System.getProperty("intents", "START").trim().split("\\s+")) {
            String[] parts = spec.split(",");
            Intent intent = action(parts[0]);
            for (int n = 1; n < parts.length; n++) {
                // A part without '=' makes indexOf return -1 and substring throw, ending the run.
                String name = parts[n].substring(0, parts[n].indexOf('='));
                String value = parts[n].substring(name.length() + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(EXTRA + name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(EXTRA + name, value);
                }
                if (name.equals("FROM_URI") && !uris.contains(value)) {
                    uris.add(value);
                }
            }
            System.out.println("> " + spec);
            app.startService(intent);
            settle();
            // Iterating a synchronizedList needs its lock held, or the main-looper receiver could
            // add to it while it is being iterated.
            synchronized (broadcasts) {
                for (Intent broadcast : broadcasts) {
                    StringBuilder line = new StringBuilder(broadcast.getAction().substring(BROADCAST.length()));
                    for (String key : broadcast.getExtras().keySet()) {
                        line.append(' ').append(key.substring(EXTRA.length())).append('=').append(broadcast.getExtras().get(key));
                    }
                    System.out.println("  " + line);
                }
                broadcasts.clear();
            }
        }
        for (String uri : uris) {
            CacheItem item = api.getItem(uri);
            // File.length gives 0 for a file that does not exist, so an item that was never
            // downloaded prints 0 bytes.
            System.out.println(uri + ": " + item + " (" + new File(item.path).length() + " bytes on disk)");
        }
    }
}
