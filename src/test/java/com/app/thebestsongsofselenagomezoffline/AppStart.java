/*
 * Drives the audio cache service, its loader and the playlist manager through one fixed sequence
 * under Robolectric, steered by system properties, and reports the results on standard output.
 * Every phase starts its services through one ServiceHost, which is given the broadcast actions to
 * record. Each phase calls settle before the next phase reads what it produced, and
 * printBroadcasts empties the record after printing it. The order is: import files, select a
 * cache, download, switch cache, merge, delete and save. Then come the playlist load, expand or
 * save, and the layout checks at each listed width. Last, the services are destroyed and the files
 * left behind are listed.
 */
package com.app.thebestsongsofselenagomezoffline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app's services under Robolectric and delivers the intents named by -D properties
 * (see README), then prints every broadcast with its extras and the files that result. It asserts
 * nothing and runs only when named: mvn test -Dtest=AppStart -D...
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    /**
     * Package prefix shared by the cache service's action names, broadcast names and extra keys;
     * the trailing dot lets each name be built by plain concatenation.
     */
    private static final String APP = "com.app.thebestsongsofselenagomezoffline.";
    private static final String EXTRA = APP + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned at the top of start(), so printBroadcasts can only be used after that point.
     */
    private ServiceHost host;

    @Test
    public void start() throws Exception {
        // Cache broadcast actions are built as prefix + "AudioCache.broadcast." + name, while the
        // playlist ones come from the manager's own package prefix below.
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            actions.add(APP + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(Audioplayer_1619252130_27fb3c0616_PlaylistManager.getPackagePrefix() + "broadcast." + action);
        }
        host = new ServiceHost(actions.toArray(new String[0]));
        // Each file named in -Dimport is copied by its base name into the app's private files
        // directory, replacing one of the same name, so /tmp/x.json becomes x.json and can then be
        // selected or loaded by name.
        for (String path : list("import")) {
            File file = new File(path);
            Files.copy(file.toPath(), app.getFileStreamPath(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The START intent yields the service instance, which later steps call directly
        // (selectCache, onBind, getCacheDirectory) instead of through intents.
        AudioCacheService service = host.start(AudioCacheService.class, cacheIntent("START"));
        String cache = System.getProperty("cache", "");
        // With -Dcache empty, no cache file is selected here and the SAVE_CACHE step further down
        // is skipped as well.
        if (!cache.isEmpty()) {
            service.selectCache(cache, true);
            host.settle();
        }
        // Every URL becomes its own DOWNLOAD intent, with no settle between them, so all of them
        // are started before any result is awaited.
        for (String url : list("download")) {
            host.start(AudioCacheService.class, cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        }
        // The switch comes before the downloads are settled, so they are still pending when the
        // current cache changes.
        if (!System.getProperty("switchTo", "").isEmpty()) {
            service.selectCache(System.getProperty("switchTo"), false);
        }
        host.settle();
        // With MERGE_AND_DELETE set, the loader merges each named file into the current cache and
        // then removes the file, as the service test checks.
        for (String name : list("merge")) {
            host.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        host.settle();
        for (String url : list("delete")) {
            host.start(AudioCacheService.class, cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        }
        host.settle();
        // Sent without a FILENAME extra, and only when a cache was selected from -Dcache above.
        if (!cache.isEmpty()) {
            host.start(AudioCacheService.class, cacheIntent("SAVE_CACHE"));
            host.settle();
        }

        printBroadcasts();
        // a client bound in the same process reads the items through the service's API
        AudioCacheApi api = ((ApiBinder<AudioCacheApi>) service.onBind(cacheIntent("START"))).getApi();
        // Only the -Ddownload URLs are reported here; items that came from imported or merged
        // cache files are not listed.
        for (String url : list("download")) {
            System.out.println("item " + url + ": status " + api.getItem(url).status + ", cached " + api.isCached(url)
                    + ", file " + api.getItemFileName(url) + " in " + api.getCacheDirectory());
        }

        String playlist = System.getProperty("playlist", "");
        String saveTo = System.getProperty("saveTo", "");
        // An absent -DmaxAge sends 0, the same value the manager tests use for files that must
        // load regardless of their age.
        if (!playlist.isEmpty()) {
            host.start(Audioplayer_1619252130_27fb3c0616_PlaylistManager.class, managerIntent("LOAD")
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, playlist)
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                            Long.getLong("maxAge", 0L)));
            host.settle();
        }
        // A non-empty -DsaveTo asks the manager to save right after expanding, so the separate
        // SAVE intent is sent only when expanding is off.
        if (Boolean.getBoolean("expand")) {
            host.start(Audioplayer_1619252130_27fb3c0616_PlaylistManager.class, managerIntent("EXPAND")
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, !saveTo.isEmpty())
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, saveTo));
            host.settle();
        } else if (!saveTo.isEmpty()) {
            host.start(Audioplayer_1619252130_27fb3c0616_PlaylistManager.class, managerIntent("SAVE")
                    .putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, saveTo));
            host.settle();
        }
        printBroadcasts();
        // The file is printed only if the manager left a regular file at that path; a relative
        // path is resolved against the working directory.
        if (!saveTo.isEmpty() && new File(saveTo).isFile()) {
            System.out.println("playlist file " + saveTo + ":\n" + new String(Files.readAllBytes(new File(saveTo).toPath()), "UTF-8"));
        }

        // Each width in -Dwidths gets a fresh activity holding a RecyclerView that many pixels
        // wide and 800 high. Idling the main looper lets layout run, so the printed span count
        // reflects that width and not only the starting -DspanCount (default 2).
        for (String width : list("widths")) {
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            RecyclerView view = new RecyclerView(screen);
            ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(screen, Integer.getInteger("spanCount", 2));
            view.setLayoutManager(layoutManager);
            screen.setContentView(view, new ViewGroup.LayoutParams(Integer.parseInt(width), 800));
            ShadowLooper.idleMainLooper();
            System.out.println("ColumnGridLayoutManager at " + view.getWidth() + " px (reference "
                    + DisplayUtils.getReferenceWidth(screen) + " px): span count " + layoutManager.getSpanCount());
        }
        // Runs once, and only when widths were given. It prints whether binding left the title
        // able to wrap past one line.
        if (!list("widths").isEmpty()) {
            // Themed with the support library's preference overlay, the same context the controls
            // test uses to inflate this layout.
            Context themed = new android.view.ContextThemeWrapper(app, android.support.v7.preference.R.style.PreferenceThemeOverlay);
            CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
            preference.setTitle("A checkbox preference whose long title may wrap over several lines");
            View item = LayoutInflater.from(themed).inflate(preference.getLayoutResource(), null);
            preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
            TextView title = item.findViewById(android.R.id.title);
            System.out.println("CustomCheckboxPreference title may wrap: " + (title.getMaxLines() > 1));
        }

        // Read while the service still exists; after destroyAll only this File is used.
        File cacheDirectory = new File(service.getCacheDirectory());
        host.destroyAll();
        // A last print picks up broadcasts sent while the services were being torn down.
        printBroadcasts();
        printFiles(app.getFilesDir());
        printFiles(cacheDirectory);
    }

    /**
     * Prints the broadcasts received since the last call, each with its extras.
     */
    private void printBroadcasts() {
        for (Intent intent : host.broadcasts()) {
            StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
            Bundle extras = intent.getExtras();
            // A broadcast without extras prints its action alone; each key is cut to the text
            // after its last dot, so EXTRA + "FROM_URI" prints as FROM_URI.
            for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
                line.append("\n    ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
        host.broadcasts().clear();
    }

    /**
     * An absent or empty property gives an empty list; parts are not trimmed, so "a, b" yields "a"
     * and " b".
     */
    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
    }

    /**
     * Explicit intent with a null data URI: the action names the command and the class picks the
     * component.
     */
    private Intent cacheIntent(String action) {
        return new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent managerIntent(String action) {
        return new Intent(Audioplayer_1619252130_27fb3c0616_PlaylistManager.getPackagePrefix() + "action." + action,
                null, app, Audioplayer_1619252130_27fb3c0616_PlaylistManager.class);
    }

    /**
     * A directory that is missing or cannot be listed prints nothing; each .json file is also
     * printed whole as UTF-8 after its name and size.
     */
    private static void printFiles(File dir) throws Exception {
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            System.out.println("file " + file + " (" + file.length() + " bytes)");
            if (file.getName().endsWith(".json")) {
                System.out.println("    " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
    }
}
