package com.app.thebestsongsofselenagomezoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED or ERROR with FILENAME. Started through startForegroundService, it enters the
 * foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.app.thebestsongsofselenagomezoffline.extra.FILENAME";
    private static final String BROADCAST = "com.app.thebestsongsofselenagomezoffline.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache services show while in the foreground, on the channel
     * that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST + "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = BROADCAST + "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
    }
}
