/*
 * Tests AudioCacheMap under Robolectric, which supplies Environment and Uri. It covers merging,
 * unique path creation, deletion of a replaced file and the JSON round trip, each on fresh maps.
 */
package com.miravo.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://127.0.0.1/music/a.mp3";
    private static final String B = "http://127.0.0.1/music/b.mp3";

    @Test
    public void mergeCopiesTheOtherMapsEntriesOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(A, CacheItem.Status.ERROR);
        map.setStatus(B, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(A, CacheItem.Status.DOWNLOADED);
        other.setDownloaded(A, true);

        // Changing other after the merge must not reach map, which shows that merge stored copies.
        // B, absent from other, keeps QUEUED.
        map.merge(other);
        other.setDownloaded(A, false);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(A).status);
        assertTrue(map.isDownloaded(A));
        assertEquals(CacheItem.Status.QUEUED, map.getItem(B).status);
    }

    @Test
    public void createPathNeverReturnsAnExistingFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // createNewFile throws if the music folder is missing, so the folder is made first.
        new File(map.getDirectory()).mkdirs();
        String first = map.createPath(A);
        assertEquals(new File(map.getDirectory(), "a.mp3").getAbsolutePath(), first);
        assertTrue(new File(first).createNewFile());

        // a.mp3 now exists, so this call moves on to a-1.mp3, which keeps the .mp3 extension.
        String second = map.createPath(A);
        assertNotEquals(first, second);
        assertFalse(new File(second).exists());
        assertTrue(second.endsWith(".mp3"));
    }

    @Test
    public void setPathDeletesTheReplacedFileAndReportsIt() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        new File(map.getDirectory()).mkdirs();
        String old = map.createPath(A);
        // This first setPath replaces an empty path, so nothing is deleted; the file is created
        // only afterwards.
        map.setPath(A, old);
        assertTrue(new File(old).createNewFile());

        // createPath now gives a-1.mp3, so the swap starts a FileDeleteTask for a.mp3.
        // SystemPlayer.settle is called before the checks, which need that task's report.
        map.setPath(A, map.createPath(A));
        SystemPlayer.settle(null);

        assertFalse(new File(old).exists());
        assertEquals(List.of(A + " " + old + " true"), deleted);
    }

    @Test
    public void writeThenReadGivesTheSameItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(A, CacheItem.Status.DOWNLOADED);
        map.setDownloaded(A, true);
        map.setPath(A, "/music/a.mp3");
        // B exists only through setProgress, so the round trip also covers a READY item with an
        // empty path.
        map.setProgress(B, 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(map.getItem(A).toString(), read.getItem(A).toString());
        assertEquals(map.getItem(B).toString(), read.getItem(B).toString());
        // Truncated JSON must surface as IOException, not as JSONException.
        assertThrows(java.io.IOException.class, () -> read.read(new ByteArrayInputStream("{\"x\":1".getBytes())));
    }
}
