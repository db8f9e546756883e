/*
 * Exercises AudioCacheService through the bound api and through started intents, using
 * SystemPlayer's setup. It covers the notification channel, status callbacks and broadcasts, the
 * SET_ITEM command, and the refusals to download or delete without a network.
 */
package com.miravo.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends SystemPlayer {
    private static final String SONG = "http://127.0.0.1/song.mp3";

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Song cache", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void boundApiChangesItemsAndReportsEachStatusChange() throws Exception {
        final List<CacheItem.Status> calls = new ArrayList<>();
        api.setStatusCallback((key, status) -> calls.add(status));
        api.setStatus(SONG, CacheItem.Status.QUEUED);
        // The repeated QUEUED and the progress and downloaded changes must produce no callback or
        // broadcast; only the first status change does.
        api.setStatus(SONG, CacheItem.Status.QUEUED);
        api.setProgress(SONG, 40);
        api.markDownloaded(SONG, true);
        settle();

        assertEquals(List.of(CacheItem.Status.QUEUED), calls);
        assertEquals(1, broadcasts.size());
        assertEquals(BROADCAST + "STATUS_CHANGE", broadcasts.get(0).getAction());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(40, api.getItem(SONG).progress);
        assertTrue(api.isCached(SONG));
        // markDownloaded alone makes isCachedFile true, even though no path was ever set, so
        // getFilePath stays empty.
        assertTrue(api.isCachedFile(SONG));
        assertEquals("", api.getFilePath(SONG));
        // An unknown key is not cached, and reading it gives a READY item.
        assertFalse(api.isCached("http://127.0.0.1/other.mp3"));
        assertEquals(CacheItem.Status.READY, api.getItem("http://127.0.0.1/other.mp3").status);
    }

    @Test
    public void setItemIntentSetsTheStatus() throws Exception {
        // SET_ITEM takes the status by name, and ERROR also appears as the first broadcast's
        // STATUS extra.
        app.startService(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "STATUS", "ERROR"));
        settle();

        assertEquals(CacheItem.Status.ERROR, api.getItem(SONG).status);
        assertEquals("ERROR", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void withoutConnectionDownloadAndDeleteRefuse() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clears the active network and sends a connectivity broadcast. The main looper must idle
        // for ConnectionCheck to run and set its flag to false.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            api.markDownloaded(SONG, true);
            // With no network both calls return false, no service is started and no foreground
            // notification is posted.
            assertFalse(api.download(SONG, true, false, null));
            assertFalse(api.delete(SONG));
            assertNull(shadowOf(app).getNextStartedService());
            assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        } finally {
            // Restores the network and the flag, because ConnectionCheck keeps the flag in a
            // static field that later tests would otherwise inherit.
            shadowOf(cm).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ConnectionCheck.isAvailable());
    }
}
