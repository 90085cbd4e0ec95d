/*
 * Tests the cache map without the service. One test checks that an item past the capacity evicts
 * the least recently used entry and deletes that entry's file. The other checks which status
 * changes reach the listener, and how merge takes over another map's items.
 */
package com.app.thebestsongsofselenagomezoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anItemPastTheCapacityDropsTheLeastRecentlyUsedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a delete listener that records each evicted key together with its done
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        File a = folder.newFile("a.mp3");
        File b = folder.newFile("b.mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes it the most recent, so adding c evicts b, whose file is removed while
        // a's stays.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
    }

    @Test
    public void onlyAChangeOfStatusIsReportedAndMergeReplacesItems() {
        List<CacheItem.Status> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> changes.add(status);
        // Only QUEUED is reported: READY matches the status a new item already has, and the second
        // QUEUED changes nothing.
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.QUEUED);
        assertEquals(List.of(CacheItem.Status.QUEUED), changes);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setValue("a", 9);
        // Merge replaces a's item with the other map's, so the value becomes 9 and the status is
        // the other item's READY, not QUEUED.
        map.merge(other);
        assertEquals(9, map.getItem("a").value);
        assertEquals(CacheItem.Status.READY, map.getItem("a").status);
    }
}
