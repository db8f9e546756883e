/*
 * Tests how AudioCacheService saves, loads, merges and updates cache files through the saver,
 * loader and updater services. Each test checks the result names that actions() returns. readFile
 * parses a file on disk into a separate AudioCacheMap, so the file's contents can be inspected
 * apart from the live map.
 */
package com.miravo.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest extends SystemPlayer {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    private Intent action(String name, String filename) {
        return action(name).putExtra(EXTRA + "FILENAME", filename);
    }

    private AudioCacheMap readFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void saveWritesTheMapAndSkipsAnUnchangedOne() throws Exception {
        api.setStatus(A, CacheItem.Status.QUEUED);
        app.startService(action("SAVE_CACHE", "save.cache"));
        settle();
        // The first save writes the file. An ONLY_IF_CHANGED save right after produces no second
        // SAVED.
        assertEquals(List.of("SAVED"), actions());
        assertEquals(CacheItem.Status.QUEUED, readFile("save.cache").getItem(A).status);

        app.startService(action("SAVE_CACHE", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        settle();
        assertEquals(List.of("SAVED"), actions());

        // A change made after the saver wrote the file, before its reply came, is saved next time.
        controller.withIntent(action("SAVE_CACHE", "save.cache")).startCommand(0, 1);
        // The saver intent is taken from the started-service queue and run by hand. Its file is
        // therefore written before B changes, and the ONLY_IF_CHANGED save that follows must still
        // write B.
        Intent saving = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        Thread.sleep(5);
        api.setStatus(B, CacheItem.Status.QUEUED);
        settle();
        app.startService(action("SAVE_CACHE", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        settle();
        assertEquals(CacheItem.Status.QUEUED, readFile("save.cache").getItem(B).status);
    }

    @Test
    public void loadCacheMakesTheFilesItemsCurrentAndAMissingFileIsAnError() throws Exception {
        api.setStatus(A, CacheItem.Status.ERROR);
        app.startService(action("SAVE_CACHE", "load.cache"));
        settle();
        // Drops the map held under load.cache, so the later load has to come from the saved file.
        AudioCacheService.putCacheMap("load.cache", null);
        app.startService(action("LOAD_CACHE", "none.cache"));
        settle();
        // After asking for the absent none.cache, A is no longer cached, and the reply recorded is
        // ERROR.
        assertFalse(api.isCached(A));

        // Loading load.cache brings back A with the ERROR status saved earlier.
        app.startService(action("LOAD_CACHE", "load.cache"));
        settle();

        assertEquals(List.of("SAVED", "ERROR", "LOADED"), actions());
        assertEquals(CacheItem.Status.ERROR, api.getItem(A).status);
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterSaved() throws Exception {
        api.setStatus(A, CacheItem.Status.QUEUED);
        controller.withIntent(action("SAVE_CACHE", "during.cache")).startCommand(0, 1);
        controller.withIntent(action("LOAD_CACHE", "later.cache")).startCommand(0, 2);
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // The load arrives while the save is pending, so only the saver has been started and the
        // load waits.
        assertNull(shadowOf(app).getNextStartedService());

        // Once the saver runs and reports SAVED, the deferred load of the absent later.cache
        // follows and reports ERROR.
        app.startService(saver);
        settle();

        assertEquals(List.of("SAVED", "ERROR"), actions());
    }

    @Test
    public void mergeLoadFoldsTheOtherFileIntoTheLiveMap() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(B, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("other.cache", 0)) {
            other.write(out);
        }
        api.setStatus(A, CacheItem.Status.QUEUED);

        // Starts the loader directly with MERGE_AND_DELETE. The assertions show the file's entries
        // merged into the live map, A kept, and the file deleted.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        settle();

        assertEquals(List.of("LOADED"), actions());
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(B).status);
        assertEquals(CacheItem.Status.QUEUED, api.getItem(A).status);
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        HttpServer server = serve();
        // The song URL points at the local HTTP server that serve started, on its port.
        String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        try {
            app.startService(action("LOAD_CACHE", "first.cache"));
            settle();
            api.startDownload(song);
            // Switches to second.cache after the download of a song recorded in first.cache was
            // requested but before it ran. The DOWNLOADED result therefore belongs to a file that
            // is no longer live.
            controller.withIntent(action("LOAD_CACHE", "second.cache")).startCommand(0, 1);
            settle();
        } finally {
            server.stop(0);
        }

        // Two ERRORs come from loading absent files, then DOWNLOADED from the downloader and SAVED
        // from the updater rewriting first.cache.
        assertEquals(List.of("ERROR", "ERROR", "DOWNLOADED", "SAVED"), actions());
        // The live second.cache map never gets the song, while first.cache on disk holds it
        // downloaded, with DOWNLOADED status and a path ending in /a.mp3.
        assertFalse(api.isCached(song));
        CacheItem saved = readFile("first.cache").getItem(song);
        assertTrue(saved.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.status);
        assertTrue(saved.path.endsWith("/a.mp3"));
        // By the end the service's foreground state has been stopped.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
