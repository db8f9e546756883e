/*
 * Runs AudioCacheService's download, cache, error, delete and progress-notification paths end to
 * end against a local HTTP server. JUnit runs SystemPlayer's @Before first, so the service is
 * already started, bound and recording its broadcasts when startServer opens a server on a free
 * port. Each test sends intents or API calls, then calls settle() so the service and its helpers
 * run, and only then checks broadcast actions, CacheItem state and file contents. The server
 * answers each path with "bytes of PATH", which assertHolds compares with the file on disk.
 */
package com.miravo.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends SystemPlayer {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = serve();
        // Port 0 in serve() lets the system pick the port, so base is known only here; it is used
        // both to build song URIs and, in assertHolds, to strip them back to the request path.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The expected bytes come from the URI's path: base + "/a.mp3" must give a file holding
     * exactly "bytes of /a.mp3", the body that serve() sent for it.
     */
    private void assertHolds(String path, String uri) throws Exception {
        assertArrayEquals(("bytes of " + uri.substring(base.length())).getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadIntentFetchesTheSongAndPlaysIt() throws Exception {
        String song = base + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        settle();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        CacheItem item = api.getItem(song);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertHolds(item.path, song);
        // Only application-level broadcasts show up here, because the local broadcast manager
        // posts to a Handler instead of sending through the application, so index 0 is the
        // autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cachedSongIsNotFetchedAgainUnlessOverwritten() throws Exception {
        String song = base + "/a.mp3";
        api.startDownload(song);
        settle();
        String old = api.getFilePath(song);
        api.startDownload(song);
        settle();
        // Index 2 is this second request, since the first download already produced DOWNLOADING
        // and DOWNLOADED.
        assertEquals("ALREADY_IN_CACHE", actions().get(2));

        // The expected sequence below shows that with these arguments the cached copy is deleted
        // and fetched again, giving a new file path.
        api.download(song, true, false, null);
        settle();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADING", "DOWNLOADED"), actions());
        // The DELETED broadcast carries the removed file's path in TO_PATH, which must be the
        // first download's path.
        assertEquals(old, broadcasts.stream().filter(i -> i.getAction().endsWith("DELETED")).findFirst().get()
                .getStringExtra(EXTRA + "TO_PATH"));
        assertNotEquals(old, api.getFilePath(song));
        assertFalse(new File(old).exists());
        assertHolds(api.getFilePath(song), song);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void pageOrErrorStatusGivesError() throws Exception {
        // page.html comes back with status 200 but as text/html, and missing.mp3 comes back with
        // 404; the test expects both to end in ERROR, so the two ERROR broadcasts need not be told
        // apart.
        api.startDownload(base + "/page.html");
        api.startDownload(base + "/missing.mp3");
        settle();

        assertEquals(List.of("ERROR", "ERROR"), actions());
        assertEquals(CacheItem.Status.ERROR, api.getItem(base + "/page.html").status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(base + "/missing.mp3").status);
        assertFalse(new File(api.getFilePath(base + "/page.html")).exists());
    }

    @Test
    public void existingFileWithoutOverwriteIsCancelled() throws Exception {
        String song = base + "/a.mp3";
        api.startDownload(song);
        // The file is written before settle() lets the queued download run, so the service finds a
        // file at the target path; the expected result is CANCELLED with the old content
        // untouched.
        Files.write(new File(api.getFilePath(song)).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        settle();

        assertEquals(CacheItem.Status.CANCELLED, api.getItem(song).status);
        assertEquals("old", new String(Files.readAllBytes(new File(api.getFilePath(song)).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deleteIntentRemovesTheFile() throws Exception {
        String song = base + "/a.mp3";
        api.startDownload(song);
        settle();
        String path = api.getFilePath(song);

        app.startService(action("DELETE")
                .putExtra(EXTRA + "FROM_URI", song));
        settle();

        assertEquals("DELETED", actions().get(2));
        assertFalse(new File(path).exists());
        assertFalse(api.isCachedFile(song));
        // After a delete the item stays known to the cache and goes back to READY.
        assertEquals(CacheItem.Status.READY, api.getItem(song).status);
    }

    @Test
    public void progressShowsTheFileNameInTheNotification() throws Exception {
        // No server request is made here: the test marks the item DOWNLOADING and sends a progress
        // broadcast itself, in the form the service listens for.
        api.setStatus(base + "/a.mp3", CacheItem.Status.DOWNLOADING);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.miravo.songs.lasthits.FileDownloader.broadcast.PROGRESS")
                        .putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/music/a.mp3")
                        .putExtra(EXTRA + "PROGRESS_BYTES", 30L)
                        .putExtra(EXTRA + "TOTAL_BYTES", 120L));
        settle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        // The notification text is the last segment of TO_PATH ("/music/a.mp3" gives "a.mp3"), and
        // the long byte counts 30 and 120 come back as the int progress and maximum.
        assertEquals("a.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(30, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(120, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
