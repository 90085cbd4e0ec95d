/*
 * Keeps an in-memory map of audio cache items keyed by source URI, hands downloads, saves and
 * loads to separate services, and turns their local broadcasts into this service's own broadcasts.
 * enqueueDownload enters the foreground, counts the request in activeDownloads and records the key
 * in pendingDownloads. The downloader and updater receivers count each finished, cancelled or
 * failed download back down, and when the count reaches zero they save the map if it changed and
 * leave the foreground. savingFilename and loadingFilename hold the one save and the one load in
 * flight, so results for other files are ignored. A static registry of maps by filename is filled
 * before each save and read when a loaded file is selected or merged.
 */
package com.app.thebestsongsofselenagomezoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Obtained in onCreate; every broadcast this service sends or receives goes through this
     * in-process manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to, empty until selectCache runs. Each
     * download request carries it as AUDIO_CACHE_FILENAME, so the receivers can tell whether a
     * result belongs to this map.
     */
    String currentFilename = "";
    /**
     * File a save is running for, or empty. startSaving will not start a second save for the same
     * name, and saver results for any other name are dropped.
     */
    private String savingFilename;
    /**
     * File a load is running for, or empty. loadCache refuses a second request for it, and loader
     * results for other names are dropped unless they are merge loads.
     */
    private String loadingFilename;
    /**
     * Load to run after the running save reports back. Each saver result starts it when it is
     * non-empty and then clears it.
     */
    private String nextLoadFilename = "";

    /**
     * Set on every status change and after each load or merge. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that completed. A change stamped after it still counts as
     * unsaved.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Foreground requests still open. startForegroundNotification adds one, each end subtracts
     * one, and the value is clamped at zero so extra results cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys whose download this service started or saw begin. It is set to null instead of left
     * empty, so isPending must check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * All four receivers are registered in onCreate and unregistered in onDestroy. A null field
     * means that receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed to every map this service creates, so a delete the map reports becomes a DELETED
     * broadcast on success or an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes the next
     * saveCacheIfChanged write the map. It then broadcasts the change and forwards it to the
     * external listener, if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional listener supplied by a caller. A null value only skips the forwarding step.
     */
    private AudioCacheApi.StatusListener statusListener;

    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }
    /**
     * Shared by every instance of this service in the process. registerCache creates it on first
     * use, and getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Initial map. onCreate replaces it if it is null or the EMPTY sentinel, and then attaches the
     * status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEventListener);

    /**
     * Handles results from AudioCacheUpdater, the service that records downloads belonging to
     * another cache file. A SAVED result fires the autoplay intent and broadcasts DOWNLOADED.
     * SAVED, CANCELLED and ERROR all release the foreground count, but only for a key this service
     * still holds as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY", false);
                    // Sending the PendingIntent starts playback elsewhere. A CanceledException is
                    // swallowed, so a cancelled target simply does not play.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key took a foreground count here, so only a pending key gives
                    // one back. Any other key is broadcast without touching activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads = activeDownloads - 1;
                        // The last open download: the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. A result is acted on when it was tagged with
     * currentFilename or when the current map already holds its key, so results for a file
     * switched away from can still update a shared entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.AUDIO_CACHE_FILENAME");
            // A missing cache filename counts as belonging to another file.
            boolean forCurrentFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the key as downloading and adds it to the pending set, so its later
                    // result gives back a foreground count. ArraySet keeps a key already added by
                    // enqueueDownload only once.
                    if (forCurrentFilename || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Decides whether this result gives back a foreground count.
                    boolean active = forCurrentFilename || cacheMap.hasItem(key);
                    if (active) {
                        String path = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH");
                        // The flag is set before the status, so the status listener stamps
                        // lastChangeTime after both are in the map.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A result tagged with another file whose key is not pending took no count
                        // here. For example, a download started under file A finishes after the
                        // service switched to B, which also holds the key: B's entry is updated,
                        // but activeDownloads is left unchanged.
                        if ((!forCurrentFilename) && !isPending(key)) {
                            active = false;
                        }

                        // The key leaves the pending set even when no count is given back.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (active) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentFilename) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH");
                        // The updater is started only when the file name, key and path are all
                        // non-empty.
                        if (audioCacheFilename != null && (!audioCacheFilename.isEmpty()) && key != null && (!key.isEmpty()) && path != null && (!path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, the autoplay flag and intent among them, are
                            // copied first and then overridden by the updater's own keys.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.KEY", key);
                            updaterIntent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || cacheMap.hasItem(key)) {
                        long progressBytes = intent.getLongExtra("com.app.thebestsongsofselenagomezoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.app.thebestsongsofselenagomezoffline.extra.TOTAL_BYTES", 0);
                        // Reduces TO_PATH to its last segment for display. For example,
                        // "/data/files/a.mp3" becomes "a.mp3". A backslash is tried when no slash
                        // is found, and a path with neither separator is shown whole.
                        String baseName = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH");
                        if (baseName == null) {
                            baseName = "";
                        } else {
                            int separator = baseName.lastIndexOf('/');
                            if (separator < 0) {
                                separator = baseName.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                baseName = baseName.substring(separator + 1);
                            }
                        }
                        // Missing byte extras default to 0, which gives a zero maximum. The int
                        // casts keep only the low 32 bits, so sizes above 2,147,483,647 bytes
                        // wrap.
                        Notification notification = getNotificationBuilder().setContentText(baseName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id that startForeground uses, so progress updates replace
                        // the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        // Unlike DOWNLOADED, a cancel tagged with currentFilename gives back a
                        // count even when the key is not pending.
                        boolean active = forCurrentFilename || isPending(key);

                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.ERROR_MESSAGE");
                        // With no message the generic error is sent with an empty FILE extra.
                        // Otherwise the downloader's text is sent instead.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(errorMessage);
                        }

                        boolean active = forCurrentFilename || isPending(key);

                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. After a save succeeds, is
     * cancelled or fails, savingFilename is cleared, and a load queued in nextLoadFilename is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                // A result for any name other than savingFilename, including a late result after
                // it was cleared, is ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started, so changes made while it ran stay unsaved.
                    lastSaveTime = intent.getLongExtra("com.app.thebestsongsofselenagomezoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, so another save for the same file can
                    // start after this one.
                    savingFilename = "";

                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        // loadCache already clears nextLoadFilename when it matches, and the
                        // assignment after it clears it in every other case.
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        loadCache(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Results from AudioCacheLoader. A MERGE_AND_DELETE load folds another cache file into the
     * current map and removes that file. A plain load counts only when it is for loadingFilename,
     * and its file then becomes the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED is the only action that changes the current map. FILE_NOT_FOUND and ERROR just
         * end a plain load or record a missing merge file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean updateCurrentLoad = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging the current file into itself is skipped, and then no LOADED
                        // broadcast is sent.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry. When none is
                            // registered under that name, nothing is merged or deleted.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                // The listeners are reattached so the merged map's delete and
                                // status events reach this service.
                                loadedCache.eventListener = cacheEventListener;
                                loadedCache.statusListener = cacheStatusListener;
                                // The current map's items are merged into the loaded one. The
                                // loaded map then becomes current and is registered under
                                // currentFilename, so it replaces the old current map in the
                                // registry.
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.merge(cacheMap);
                                }
                                cacheMap = loadedCache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    AsyncFileDeleter asyncFileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    asyncFileDeleter.execute(fileName);
                                }
                                // Flags the merged file in preferences and drops it from the
                                // registry, so getCache no longer returns it.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                updateCurrentLoad = true;
                            }
                        }
                        if (updateCurrentLoad) {
                            // Stamping lastChangeTime makes the next saveCacheIfChanged write the
                            // merged map under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only the load in flight counts. loadingFilename is still set during
                        // selectCache, so if no map is registered, selectCache's own loadCache
                        // call stops at the duplicate check. It is cleared only after the
                        // broadcast.
                        if (filename.equals(loadingFilename)) {
                            // With mergeCurrent true, the current map's items are merged into the
                            // loaded map before it becomes current.
                            selectCache(filename, true);
                            if (filename.equals(nextLoadFilename)) {
                                nextLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load a missing file is only flagged, and markNotFound ignores a null
                // name. For a plain load an ERROR is broadcast, but only when the result matches
                // the load in flight.
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Each bind returns a new ApiBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ApiBinder<>(this);
    }

    /**
     * Registers each receiver at most once, guarded by its null field, and resets the matching
     * in-flight filename at registration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration. Its id "audio_cache" is the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left null or set to the shared EMPTY sentinel is replaced before the status
        // listener is attached, so no listener is ever set on the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    /**
     * Unregisters every receiver and then saves if the map changed. The save must come before
     * cacheMap is cleared, because saveCacheIfChanged passes cacheMap to startSaving.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // The listeners are detached because the map may stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. An action the chain does not list is ignored, and the service
        // still returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
            // A blank FILENAME falls back to currentFilename. If both are empty, startSaving
            // rejects the empty name and no save starts.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean changedOnly = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if a change was stamped after the last
            // completed save.
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // loadCache ignores an empty name and a repeat of the load in flight.
            loadCache(filename);
        } else if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY_INTENT");
            // A missing OVERWRITE or AUTOPLAY extra defaults to false, and a missing PendingIntent
            // is passed as null.
            enqueueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.app.thebestsongsofselenagomezoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI");
            deleteItem(key);
        }

        // in case of memory-related termination, don't restart
        return START_NOT_STICKY;
    }

    /**
     * The status goes as its enum name, and the key goes in the FILE extra rather than FROM_URI.
     */
    private void broadcastStatusChange(String key, CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.STATUS", newStatus.name());
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cached file already exists, instead of starting a download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI", key);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no detail, so FILE is empty.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // the downloader's error message is passed on in the file extra
    private void broadcastErrorMessage(String msg) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILE", msg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures. The key goes in FILE and the text in ERROR_MESSAGE, unlike the
     * one-argument form.
     */
    private void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI", key);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI", key);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.app.thebestsongsofselenagomezoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI", key);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use. This pairs with the receivers, which null the set once their
     * removals leave it empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key or an absent set counts as not pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Built once and reused. Callers change its content text before each build, so the shared
     * builder keeps the last text set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call adds one to the count. startForeground with the same id replaces the notification
     * already shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads = activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back one startForegroundNotification for an enqueue that started no download.
     */
    private void endForegroundNotification() {
        activeDownloads = activeDownloads - 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Returns false when no map is set, as after onDestroy.
     */
    public boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * For example, a change at 5000 ms against a save started at 4000 ms gives true, while no
     * change since that save gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * When no map is registered under filename, a fresh empty map is registered and a load is
     * requested. The previous map is not merged in that case. In both branches the file becomes
     * currentFilename.
     */
    void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = cacheStatusListener;

            registerCache(filename, cacheMap);

            loadCache(filename);
        } else {
            loadedCache.eventListener = cacheEventListener;
            loadedCache.statusListener = cacheStatusListener;
            if (mergeCurrent && cacheMap != null && loadedCache != cacheMap) {
                loadedCache.merge(cacheMap);
            }
            cacheMap = loadedCache;
        }

        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name. The name and in-flight rules are those of
     * startSaving.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is set.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    public void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public void setItemStateAt(String key, int pos, CacheItem.Status value) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(key, pos, value);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Same as a DOWNLOAD action without overwrite, autoplay or PendingIntent.
     */
    public boolean downloadItem(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline, or the key is
     * not cached. Otherwise it returns true before any deletion finishes, and the outcome arrives
     * later as a DELETED or ERROR broadcast.
     */
    public boolean deleteItem(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!NetworkUtil.isOnline()) {
            return false;
        }
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            // A cached item with an empty path is reported as true but left unchanged.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // onDestroy clears cacheMap, so the result goes to the map the item is in.
                    final AudioCacheMap map = cacheMap;
                    AsyncFileDeleter asyncFileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    asyncFileDeleter.execute(path);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A key that is already pending returns true without a second download. The service enters the
     * foreground before the checks below, and leaves it again when no download starts.
     */
    public boolean enqueueDownload(String key, boolean overwriteExisting, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        // Clears any file name left in the shared builder's content text by progress updates. The
        // foreground count taken next is given back on every early return below.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            // Without overwrite, an existing cached file is reported as READY with
            // ALREADY_IN_CACHE. A cached entry whose file is missing falls through to a new
            // download.
            if ((!overwriteExisting) && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    endForegroundNotification();
                    return true;
                }
            }
            // When offline, or with no map or an empty key, the method falls through to the end
            // and returns false.
            if (NetworkUtil.isOnline()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The return value of mkdirs is ignored, and an existing directory is fine.
                File parent = new File(cacheMap.getDirectory());
                parent.mkdirs();


                // The path is created and stored before the request, so TO_PATH is read back from
                // the map.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FROM_URI", key);
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file, so a result can be matched against the
                // map after a file switch.
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives false here, whatever overwriteExisting was.
                intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Responses typed text/html are listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.app.thebestsongsofselenagomezoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Marked pending only after the request is sent. The true return means queued, not
                // downloaded.
                addPendingDownload(key);

                return true;
            }
        }
        endForegroundNotification();
        return false;
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Static so it can run with any Context. It writes "notfound_" plus the name as true in
     * private preferences, and apply writes asynchronously. A null or empty name, editor or
     * preferences object does nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null || filename.length() <= 0)) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Saves under currentFilename. An empty name or a missing map makes startSaving do nothing.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Skips empty names, a null map, and a repeat of the save in flight. A save for a
        // different file replaces savingFilename, so results for the earlier save are then
        // ignored.
        if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map first, so getCache(filename) returns this map when the saver runs.
            registerCache(filename, cache);
            intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME", filename);
            // The start time sent here is what the SAVED result's TIMESTAMP becomes in
            // lastSaveTime.
            intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Only one load is tracked. A request for a new file replaces loadingFilename, so results for
     * the earlier load are dropped.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.app.thebestsongsofselenagomezoffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(nextLoadFilename)) {
            nextLoadFilename = "";
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename == null || filename.length() <= 0)) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null cache removes the entry, and an empty name does nothing. The ConcurrentHashMap lets
     * other threads read the registry while it changes.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null || filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

}
