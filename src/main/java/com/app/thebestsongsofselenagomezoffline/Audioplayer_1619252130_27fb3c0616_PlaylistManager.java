package com.app.thebestsongsofselenagomezoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.app.thebestsongsofselenagomezoffline.Playlist.PlaylistExpander;
import com.app.thebestsongsofselenagomezoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 *
 * <p>This is an <b>IntentService</b>: work instructions arrive as <b>Intent</b> objects and are
 * handled one at a time in <b>onHandleIntent()</b>. Results and errors are published as local
 * broadcasts, and the current state is kept in the shared preferences so that it can be read
 * with {@link #isLoading(ContextWrapper)}, {@link #isSaving(ContextWrapper)} and
 * {@link #isExpanding(ContextWrapper)}.</p>
 */
public class Audioplayer_1619252130_27fb3c0616_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names and the preference file name all derive from this, so
     * changing it leaves the state stored under the old name unread.
     */
    private static final String PACKAGE_NAME
            = "com.app.thebestsongsofselenagomezoffline.Audioplayer_1619252130_27fb3c0616.PlaylistManager";

    // The extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.app.thebestsongsofselenagomezoffline.PlaylistManager";

    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    private static final String STATUS_NAME = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. It is read and written without locking from the worker thread and from
     * callers of the static accessors.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Prepares the <b>IntentService</b> using a fixed name.
     */
    public Audioplayer_1619252130_27fb3c0616_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1619252130_27fb3c0616_PlaylistManager");
    }

    /**
     * Creates an <b>Intent</b> for loading a playlist. Does not start the <b>IntentService</b>.
     *
     * @param context the <b>Application Context</b>
     * @param filename the full path and name of the playlist file
     * @return an <b>Intent</b>
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1619252130_27fb3c0616_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1619252130_27fb3c0616_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns the age check off, whereas an intent without this extra gets a one-day
        // maximum in onHandleIntent().
        loadIntent.putExtra(Audioplayer_1619252130_27fb3c0616_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads and parses the playlist file.
     *
     * <p>A file older than the given maximum age is rejected as stale; a maximum age of zero
     * or less accepts a file of any age.</p>
     *
     * @param filename  the full path and name of the playlist file
     * @param maxAgeMillisecs the maximum age of an existing playlist file that this method is
     *                        to accept for parsing
     * @return the loaded playlist, or {@code null} if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;

        // new never yields null, so this test always passes. The assignment puts the loader in the
        // field that onStartCommand() and onDestroy() cancel.
        if (null != (loader = new PlaylistLoader())) {
            try {
                long pointInTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && (loader.mode != PlaylistLoader.LoadMode.FAILED)) {
                    long age = pointInTimeMillisecs - loader.lastModified;
                    // A maximum of zero or less accepts any file. Otherwise the age must lie
                    // between 0 and the maximum: a file written two hours ago is 7,200,000 ms old
                    // and passes the one-day default of 86,400,000 ms. A modification time in the
                    // future gives a negative age and the file counts as STALE.
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, on the worker thread, before
                        // the loaded broadcast and before it becomes the current playlist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfeX) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioeX) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ioeX.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Gets the prefix of this <b>Service</b>'s action and broadcast names.
     *
     * @return the prefix, ending with a dot
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Sets the currently loaded and parsed playlist.
     *
     * @param playlist the currently loaded and parsed playlist; set to {@code null} to clear it out
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
        // without touching any file.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set here as well because the expand-then-save path never passes through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            // The saving loader also goes into the shared field, where onDestroy() finds it and
            // leaves it alone while SAVING.
            if (null == (loader = new PlaylistLoader(playlist))) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioeX) {
                ioeX.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current state of the <b>Service</b>.
     *
     * @param status the new state
     */
    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory field, used by the broadcasts, and the stored state in step. Call
        // this before any broadcast that reports the status.
        saveStatus(STATUS_NAME, this.status = status);
    }

    /**
     * Publishes a successful save operation.
     *
     * @param filename the full path and name of the playlist file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Saves the state of this <b>Service</b> in the shared preferences, so that it can be read
     * from outside the <b>Service</b>.
     *
     * @param key the preference key to save the state under
     * @param status the value to be saved as this <b>Service</b>'s new state
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The preference file is named after the prefix without its trailing dot, i.e.
        // PACKAGE_NAME. readStatus() must use the same name.
        SharedPreferences serviceStatusFile = getSharedPreferences(getPackagePrefix().substring(0,
                getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
        if (serviceStatusFile != null) {
            SharedPreferences.Editor serviceStatusEntries = serviceStatusFile.edit();
            if (serviceStatusEntries != null) {
                serviceStatusEntries.putString(key, status.name());
                // commit() writes synchronously, so isLoading(), isSaving() and isExpanding() see
                // the new state as soon as setStatus() returns.
                serviceStatusEntries.commit();
            }
        }
    }

    /**
     * Publishes an error or a cancellation together with the current state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the state at the time of the call, so setStatus() must come first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Indicates whether the currently running operation is expanding the playlist with the
     * array resources of the application.
     *
     * @param context an <b>Activity</b>, an <b>Application</b>, or a <b>Context</b>
     * @return {@code true} if playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Gets a reference to the currently loaded playlist.
     *
     * @return a reference to the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the currently running operation involves loading the
     * playlist file.
     *
     * @param context an <b>Activity</b>, an <b>Application</b>, or a <b>Context</b>
     * @return {@code true} if playlist loading is in progress;
     * {@code false} if no longer loading
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Indicates whether the currently running operation involves saving the
     * playlist file.
     *
     * @param context an <b>Activity</b>, an <b>Application</b>, or a <b>Context</b>
     * @return {@code true} if playlist saving is in progress;
     * {@code false} if no longer saving
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Reads the saved state of this <b>Service</b>.
     *
     * @param context an <b>Activity</b>, an <b>Application</b>, or a <b>Context</b>
     * @return the saved state of the <b>Service</b>
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned while no state has been stored yet.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences serviceStatusFile = context.getSharedPreferences(getPackagePrefix().substring(0,
                getPackagePrefix().length() - 1), Context.MODE_PRIVATE);

        if ((serviceStatusFile != null) && serviceStatusFile.contains(STATUS_NAME)) {
            // valueOf() throws IllegalArgumentException for a stored name that is no
            // PlaylistStatus constant, so renaming a constant breaks reading a state saved under
            // the old name.
            s = PlaylistStatus.valueOf(serviceStatusFile.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    /**
     * Initializes the <b>IntentService</b> when it is created the first time.
     */
    @Override
    public void onCreate() {

        // Sets up a new thread to handle the work
        super.onCreate();

        // Prepares for publishing activity broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Prepares the <b>Service</b> for shutdown.
     */
    @Override
    public void onDestroy() {

        // A running save is left to finish; a running load is cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.mode == PlaylistLoader.LoadMode.PENDING)
                || (loader.mode == PlaylistLoader.LoadMode.RUNNING))) {
            // The loader field also holds the loader doing a save, which is why SAVING is
            // excluded.
            loader.mode = PlaylistLoader.LoadMode.CANCELLED;
        }
        if ((expander != null) && ((expander.mode == PlaylistExpander.ExpandMode.PENDING)
                || (expander.mode == PlaylistExpander.ExpandMode.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a work instruction on the worker thread of the <b>IntentService</b>.
     *
     * @param workIntent a work instruction for this <b>Service</b>
     */
    @Override
    protected void onHandleIntent(@SuppressWarnings("NullableProblems") Intent workIntent) {

        if (workIntent != null) {

            final String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is DateUtils.DAY_IN_MILLIS, i.e. 86,400,000 ms.
                final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Reports the result unless the loading or an expansion was cancelled
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        // A null playlist covers a missing, unreadable or stale file. The state
                        // set in loadPlaylist() travels in EXTRA_STATUS.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else { // if the loading operation failed or the file was stale
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else { // cancel the operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // broadcastError() leaves out EXTRA_FILENAME only when the filename is null,
                    // not when it is empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist, so that a concurrent setCurrentPlaylist()
                // cannot swap it during the expansion.
                final Playlist currentPlaylist = Audioplayer_1619252130_27fb3c0616_PlaylistManager.currentPlaylist;
                Playlist localPlaylist = null;
                if (currentPlaylist != null) {
                    String localPlaylistId = currentPlaylist.id;
                    // Each of the four extras must name a string-array resource. A missing extra
                    // gives 0, and getStringArray() throws Resources.NotFoundException for an id
                    // that does not exist.
                    int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename counts as not blank below, so saving is attempted and
                    // savePlaylist() reports ERROR_SAVING.
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // saving after expanding is only done when the filename is not blank
                    boolean saveAfterExpanding = !"".equals(filename)
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if (null != (expander = new PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name)) ) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(typesResourceId);
                                // The sources come from the current playlist and are set before
                                // build() is called.
                                expander.filesSource = currentPlaylist.filesSource;
                                expander.descriptionsSource = currentPlaylist.descriptionsSource;
                                expander.titlesSource = currentPlaylist.titlesSource;
                                expander.trackTypesSource = currentPlaylist.trackTypesSource;
                                localPlaylist = expander.withArrays(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancellation from onStartCommand() or onDestroy() wins over a built
                    // playlist, which is then dropped.
                    if ((expander != null) && expander.isCancelled()) { // if the operation was canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylistId);
                    } else if (localPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist, which becomes current in
                        // broadcastPlaylistExpanded().
                        AudioService.onPlaylistExpanded(localPlaylist);
                        broadcastPlaylistExpanded(localPlaylist);
                        // Saving moves the state on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(localPlaylist, filename);
                    } else { // the expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, localPlaylistId);
                    }
                } else {// no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audioplayer_1619252130_27fb3c0616_PlaylistManager.currentPlaylist;
                // With no current playlist or no filename, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Broadcasts the loaded playlist to the rest of the app and makes it the current playlist.
     *
     * @param filename the full path and name of the loaded playlist
     * @param playlist a playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        // Broadcasts an Intent so that all activities can be prepared to play the loaded playlist
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so receivers calling
        // getCurrentPlaylist() already see it.
        Audioplayer_1619252130_27fb3c0616_PlaylistManager.currentPlaylist = playlist;
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Broadcasts the expanded playlist to the rest of the app and makes it the current playlist.
     *
     * @param playlist an expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcasts an Intent so that all activities can be prepared to play the expanded playlist
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending for the same reason as in broadcastPlaylistLoaded().
        Audioplayer_1619252130_27fb3c0616_PlaylistManager.currentPlaylist = playlist;
        expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandIntent);
    }

    /**
     * Broadcasts that the playlist was not loaded to the rest of the app.
     *
     * @param filename   the full path and name of the playlist
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // The playlist was not found, could not be read or was stale
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Processes a cancellation right away, before the queued work instructions are handled.
     *
     * @param workIntent a work instruction for this <b>Service</b>
     * @param flags additional data about the start request
     * @param startId a unique id of the start request
     * @return the start mode given by the <b>IntentService</b>
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so the flags take effect while the
        // worker thread may still be busy. The cancel intent is still passed on and reaches
        // onHandleIntent(), where it does nothing.
        if ((workIntent != null) && ACTION_CANCEL.equals(workIntent.getAction())) {
            // This flag is only ever set to true in this class, so every later load or expansion
            // on the same service instance is reported as cancelled.
            cancelled = true;
            if (loader != null) loader.mode = PlaylistLoader.LoadMode.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(workIntent, flags, startId);
    }
}
