package com.app.thebestsongsofselenagomezoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file
 * read), saves the file and broadcasts SAVED, or ERROR, with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.app.thebestsongsofselenagomezoffline.extra.";
    private static final String BROADCAST = "com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.app.thebestsongsofselenagomezoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String action = BROADCAST + "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.readFrom(file);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            action = BROADCAST + "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
    }
}
