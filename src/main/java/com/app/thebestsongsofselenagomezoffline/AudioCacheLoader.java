package com.app.thebestsongsofselenagomezoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR. The broadcasts carry the start intent's extras,
 * FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.app.thebestsongsofselenagomezoffline.extra.FILENAME";
    private static final String BROADCAST = "com.app.thebestsongsofselenagomezoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String action = BROADCAST + "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = BROADCAST + "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST + "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
    }
}
