package com.miravo.songs.lasthits;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the song cache as Android would and sends it the intents of -Dintents, e.g.
 * "START DOWNLOAD,FROM_URI=http://127.0.0.1:8000/a.mp3 SAVE_CACHE,FILENAME=songs.cache".
 * Prints every local broadcast of the service and, at the end, the item of each FROM_URI.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
        List<Intent> broadcasts = SystemPlayer.recordBroadcasts();
        List<String> uris = new ArrayList<>();
        for (String spec : System.getProperty("intents", "START").trim().split("\\s+")) {
            String[] parts = spec.split(",");
            Intent intent = new Intent(app, AudioCacheService.class)
                    .setAction("com.miravo.songs.lasthits.AudioCache.action." + parts[0]);
            for (int n = 1; n < parts.length; n++) {
                String name = parts[n].substring(0, parts[n].indexOf('='));
                String value = parts[n].substring(name.length() + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(SystemPlayer.EXTRA + name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(SystemPlayer.EXTRA + name, value);
                }
                if (name.equals("FROM_URI") && !uris.contains(value)) {
                    uris.add(value);
                }
            }
            System.out.println("> " + spec);
            app.startService(intent);
            SystemPlayer.settle(controller);
            synchronized (broadcasts) {
                for (Intent broadcast : broadcasts) {
                    StringBuilder line = new StringBuilder(broadcast.getAction().substring(SystemPlayer.BROADCAST.length()));
                    for (String key : broadcast.getExtras().keySet()) {
                        line.append(' ').append(key.substring(SystemPlayer.EXTRA.length())).append('=')
                                .append(broadcast.getExtras().get(key));
                    }
                    System.out.println("  " + line);
                }
                broadcasts.clear();
            }
        }
        for (String uri : uris) {
            CacheItem item = api.getItem(uri);
            System.out.println(uri + ": " + item + " (" + new File(item.path).length() + " bytes on disk)");
        }
    }
}
