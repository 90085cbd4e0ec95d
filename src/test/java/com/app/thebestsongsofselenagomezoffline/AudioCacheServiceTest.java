/*
 * Exercises the cache service end to end under Robolectric against a local HTTP server on a free
 * port. For an .mp3 path the server returns a fixed 100000-byte body with an audio type; for other
 * paths it returns a small HTML page, and paths starting with /missing get a 404. Each test starts
 * the service through a ServiceHost that records the listed cache broadcasts. It then drives the
 * service with intents or direct calls, settles, and compares the recorded broadcast suffixes and
 * the statuses seen by the listener. broadcasts() clears the record on every read, so each
 * assertion sees only what happened since the previous read.
 */
package com.app.thebestsongsofselenagomezoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String APP = "com.app.thebestsongsofselenagomezoffline.";
    private static final String EXTRA = APP + "extra.";
    /**
     * Compared byte for byte with the downloaded file, so only its length and an exact copy
     * matter.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every status change reported through the service's listener during one test, in order.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, which url() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The body is sent even with a 404, so /missing.mp3 delivers song bytes under an error
            // code, and the service must still refuse it.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            actions.add(APP + "AudioCache.broadcast." + action);
        }
        host = new ServiceHost(actions.toArray(new String[0]));
        service = host.start(AudioCacheService.class, action("START"));
        // Set after START, so only changes made by the test itself are recorded.
        service.setStatusListener((key, status) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        return new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * Starts one DOWNLOAD and settles it, so that download's broadcasts and statuses are complete
     * on return.
     */
    private void download(String key) {
        host.start(AudioCacheService.class, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
        host.settle();
    }

    /**
     * The suffixes of the recorded broadcasts' actions, in order, cleared for the next step.
     */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : host.broadcasts()) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        host.broadcasts().clear();
        return names;
    }

    /**
     * Writes one downloaded item to a file in the app's files directory, where the tests select
     * and load cache files by name.
     */
    private void writeCache(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.writeTo(app.getFileStreamPath(filename));
    }

    @Test
    public void downloadsIntoTheCacheAndSavesWhenTheLastDownloadEnds() throws Exception {
        // Whatever selecting the not-yet-existing file broadcasts is cleared, so it stays out of
        // the download's list.
        service.selectCache("download.json", false);
        host.settle();
        broadcasts();
        String key = url("/song.mp3");
        download(key);

        // SAVED comes last because the cache file is written once the download has ended, after
        // QUEUED, DOWNLOADING and DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts());
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertTrue(service.isCached(key));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("download.json")).isCached(key));

        // A repeated download of a cached key only answers ALREADY_IN_CACHE. An empty key returns
        // false, and in both cases the service is left out of the foreground.
        download(key);
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.downloadItem(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypesAndHttpErrorsLeaveNoFile() {
        // An HTML reply and a 404 both end in ERROR after DOWNLOADING, leaving neither the target
        // file nor its .part file.
        for (String key : new String[] {url("/page.html"), url("/missing.mp3")}) {
            download(key);
            assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts());
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(service.isCached(key));
            assertFalse(new File(service.getItemPath(key)).exists());
            assertFalse(new File(service.getItemPath(key) + ".part").exists());
        }
        // Each pass consumed its own broadcasts, so nothing further arrives after the loop.
        assertTrue(host.broadcasts().isEmpty());
    }

    @Test
    public void deletesACachedFileAndReportsAFailedDelete() throws Exception {
        String key = url("/song.mp3");
        download(key);
        broadcasts();
        File file = new File(service.getItemPath(key));
        host.start(AudioCacheService.class, action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        host.settle();
        assertEquals(List.of("DELETED"), broadcasts());
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // The item stays in the map after the delete, back at READY and no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // a directory with a file in it cannot be deleted
        assertTrue(new File(file, "inside").mkdirs());
        service.setItemFlag(key, true);
        // deleteItem returns true once the delete is started. The failure arrives later as an
        // ERROR broadcast naming the path, and the item stays cached.
        assertTrue(service.deleteItem(key));
        host.settle();
        // Taken before broadcasts() clears the recorded list.
        Intent error = host.broadcasts().get(0);
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(key));

        // the service is destroyed while the delete runs
        new File(file, "inside").delete();
        assertTrue(service.deleteItem(key));
        // The host is destroyed before settling, and the file is still gone afterwards.
        host.destroyAll();
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void savesTheCacheFileOnRequest() throws Exception {
        service.setItemValue("key", 5);
        host.start(AudioCacheService.class, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
        host.settle();
        assertEquals(List.of("SAVED"), broadcasts());
        assertEquals(5, AudioCacheMap.readFrom(app.getFileStreamPath("saved.json")).getItem("key").value);

        // a change made after the saver wrote the file, before its result arrives, is still unsaved
        host.start(AudioCacheService.class, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
        // Runs the saver by hand on the intent the service just started, so the file is written at
        // this point; the 5 ms pause separates that write from the QUEUED change that follows.
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setItemStatus("key", CacheItem.Status.QUEUED);
        host.settle();
        // Even with ONLY_IF_CHANGED this save happens, and the file then holds QUEUED.
        host.start(AudioCacheService.class, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(List.of("SAVED", "SAVED"), broadcasts());
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFrom(app.getFileStreamPath("saved.json")).getItem("key").status);
    }

    @Test
    public void selectsAndLoadsACacheFileAndReportsAMissingOne() throws Exception {
        writeCache("load.json", "loaded", "/music/a.mp3");
        // The item added while the selected file loads is kept after the load.
        service.selectCache("load.json", true);
        service.setItemValue("added", 1);
        host.settle();
        assertEquals(List.of("LOADED"), broadcasts());
        assertTrue(service.isCached("loaded"));
        assertTrue(service.hasItem("added"));

        // LOAD_CACHE without a filename answers LOADED again.
        host.start(AudioCacheService.class, action("LOAD_CACHE"));
        host.settle();
        assertEquals(List.of("LOADED"), broadcasts());

        writeCache("other.json", "other", "/music/b.mp3");
        // Loading other.json twice gives LOADED each time; its item joins the map and the earlier
        // added item remains.
        for (int i = 0; i < 2; i++) {
            host.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.json"));
            host.settle();
            assertEquals(List.of("LOADED"), broadcasts());
        }
        assertTrue(service.isCached("other"));
        assertTrue(service.hasItem("added"));

        // A missing file gives ERROR, and the previous file's items are no longer in the map.
        service.selectCache("absent.json", false);
        host.settle();
        assertEquals(List.of("ERROR"), broadcasts());
        assertFalse(service.hasItem("loaded"));
    }

    @Test
    public void recordsADownloadInTheCacheFileThatWasCurrentWhenItStarted() throws Exception {
        service.selectCache("first.json", false);
        String key = url("/song.mp3");
        // An immutable broadcast PendingIntent serves as the autoplay target, and its action is
        // later expected as the app's first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(AudioCacheService.class, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The cache is switched before the download settles. The key still ends up in first.json,
        // and the new current map never holds it.
        service.selectCache("second.json", false);
        host.settle();

        assertTrue(broadcasts().contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.json")).isCached(key));
        assertFalse(service.hasItem(key));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.selectCache("current.json", false);
        host.settle();
        writeCache("other.json", "merged", "/music/b.mp3");
        broadcasts();
        // The loader is started directly. Afterwards the merged item is in the current cache,
        // other.json is gone, and the static lookup no longer knows that filename.
        host.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        assertEquals(List.of("LOADED"), broadcasts());
        assertTrue(service.isCached("merged"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        assertNull(AudioCacheService.getCache("other.json"));
    }

    @Test
    public void aBoundClientReadsAndChangesItems() {
        // The in-process binder's API reaches the same service, so the listener sees the QUEUED
        // change.
        AudioCacheApi api = ((ApiBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getApi();
        api.setItemStatus("track", CacheItem.Status.QUEUED);
        api.setItemValue("track", 3);
        // Setting index 2 grows the state list, filling indexes 0 and 1 with READY.
        api.setItemStateAt("track", 2, CacheItem.Status.ERROR);
        CacheItem item = api.getItem("track");
        assertEquals(List.of(CacheItem.Status.QUEUED), statuses);
        assertEquals(3, item.value);
        assertEquals(List.of(CacheItem.Status.READY, CacheItem.Status.READY, CacheItem.Status.ERROR), item.states);
        assertTrue(api.hasItem("track"));
        assertFalse(api.isCached("track"));
        // The item's file name resolves to a direct child of the cache directory.
        assertEquals(api.getCacheDirectory(), new File(api.getCacheDirectory(), api.getItemFileName("track")).getParent());
    }
}
