/*
 * Drives the playlist manager service with LOAD, EXPAND, SAVE and CANCEL intents and checks each
 * broadcast, with the status it carries, along with the playlist the manager then holds. setUp
 * clears the static current playlist so that tests do not see each other's state. Each run()
 * starts one intent, settles, and drains the recorded broadcasts. Playlists are JSON files in a
 * temporary folder, one track long unless expanded from the app's resource arrays.
 */
package com.app.thebestsongsofselenagomezoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One-track playlist whose id, filesSource and first file are checked after loading.
     */
    private static final String PLAYLIST = "{\"id\": \"p1\", \"name\": \"Mine\", \"filesSource\": \"http://host/\","
            + " \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\", \"description\": \"\", \"type\": \"audio/mpeg\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void setUp() {
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(Audioplayer_1619252130_27fb3c0616_PlaylistManager.getPackagePrefix() + "broadcast." + action);
        }
        host = new ServiceHost(actions.toArray(new String[0]));
        // The current playlist is static state, so it is reset before every test.
        Audioplayer_1619252130_27fb3c0616_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroyAll();
    }

    private Intent intent(String action) {
        return new Intent(Audioplayer_1619252130_27fb3c0616_PlaylistManager.getPackagePrefix() + "action." + action,
                null, app, Audioplayer_1619252130_27fb3c0616_PlaylistManager.class);
    }

    /**
     * Delivers the intent and returns each broadcast that follows as its action's last part, with
     * the status where it carries one.
     */
    private List<String> run(Intent intent) {
        host.start(Audioplayer_1619252130_27fb3c0616_PlaylistManager.class, intent);
        host.settle();
        List<String> results = new ArrayList<>();
        for (Intent broadcast : host.broadcasts()) {
            String status = broadcast.getStringExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_STATUS);
            // A PLAYLIST_NOT_LOADED broadcast with status STALE becomes "PLAYLIST_NOT_LOADED
            // STALE"; a broadcast without a status gives only the suffix.
            results.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        host.broadcasts().clear();
        return results;
    }

    private Intent load(File file, Long maxAge) {
        Intent intent = intent("LOAD").putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, file.getPath());
        // A null maxAge leaves the extra out. Without it a two-day-old file is refused as STALE,
        // while files load with 0.
        return maxAge == null ? intent : intent.putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private File playlistFile() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), PLAYLIST.getBytes("UTF-8"));
        return file;
    }

    private Intent expand(int filesId, String filename) {
        return intent("EXPAND")
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILES_RES_ID, filesId)
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, filename != null)
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, filename);
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(playlistFile(), null)));
        Playlist playlist = Audioplayer_1619252130_27fb3c0616_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", playlist.id);
        assertEquals("http://host/", playlist.filesSource);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertFalse(Audioplayer_1619252130_27fb3c0616_PlaylistManager.isLoading(app));
    }

    @Test
    public void refusesStaleFutureMissingAndUnnamedFiles() throws Exception {
        File stale = playlistFile();
        // A file two days old under the default age, and one an hour in the future under a one-day
        // maximum, are both STALE.
        stale.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        File future = playlistFile();
        future.setLastModified(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
        // An empty file cannot be parsed, which gives ERROR_LOADING.
        File broken = folder.newFile();

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(stale, null)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(future, DateUtils.DAY_IN_MILLIS)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(new File(folder.getRoot(), "none.json"), 0L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(broken, 0L)));
        // LOAD without a filename answers with ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(intent("LOAD")));
        assertNull(Audioplayer_1619252130_27fb3c0616_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsWithTheAppArraysAndSaves() throws Exception {
        run(load(playlistFile(), 0L));
        File saved = new File(folder.getRoot(), "expanded.json");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(R.array.playlist_files, saved.getPath())));
        Playlist playlist = Audioplayer_1619252130_27fb3c0616_PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles).length, playlist.tracks.size());
        assertEquals("http://host/", playlist.filesSource);
        // The expanded playlist is the very instance handed to the audio service.
        assertSame(playlist, AudioService.playlist);
        assertFalse(Audioplayer_1619252130_27fb3c0616_PlaylistManager.isSaving(app));

        // The saved file loads back with track01.mp3 first, taken from the app's files array.
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(saved, 0L)));
        assertEquals("track01.mp3", Audioplayer_1619252130_27fb3c0616_PlaylistManager.getCurrentPlaylist().tracks.get(0).file);
    }

    @Test
    public void arraysThatDoNotLineUpAreNotExpanded() throws Exception {
        run(load(playlistFile(), 0L));
        // A system array whose length differs from the app's title array cannot be lined up, so
        // expanding fails and the one-track playlist stays as it was.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(android.R.array.phoneTypes, null)));
        assertEquals(1, Audioplayer_1619252130_27fb3c0616_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void savesTheCurrentPlaylistOnlyWithAFilename() throws Exception {
        run(load(playlistFile(), 0L));
        File saved = new File(folder.getRoot(), "saved.json");
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")
                .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, saved.getPath())));
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(saved, 0L)));
        // SAVE without a filename reports ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE")));
    }

    @Test
    public void aCancelStopsLoadingAndExpanding() throws Exception {
        File file = playlistFile();
        run(load(file, 0L));
        // CANCEL broadcasts nothing itself, yet the following LOAD and EXPAND each report their
        // cancelled status.
        assertEquals(List.of(), run(intent("CANCEL")));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(load(file, 0L)));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(expand(R.array.playlist_files, null)));
    }
}
