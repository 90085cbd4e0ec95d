/*
 * Each start intent is handled in turn on the IntentService worker. It broadcasts DOWNLOADING,
 * makes an HTTP request and checks for status 200 and an allowed MIME type. It then streams the
 * body into a .part file, sending throttled PROGRESS broadcasts, and renames the file into place.
 * The reply helper is shared with the cache loader, saver and updater, so their result broadcasts
 * also echo the request's extras.
 */
package com.app.thebestsongsofselenagomezoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR as local broadcasts. Every broadcast carries all of the start
 * intent's extras. The file is written under a temporary name first, so an error leaves no
 * partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.app.thebestsongsofselenagomezoffline.extra.";
    private static final String BROADCAST = "com.app.thebestsongsofselenagomezoffline.FileDownloader.broadcast.";
    /**
     * A PROGRESS broadcast goes out once at least this many bytes (65536) have arrived since the
     * last one, or when the count reaches the content length.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast with the given action that carries all extras of the start intent, as the
     * cache services send their results.
     */
    static Intent reply(String action, Intent startIntent) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so a reply carries TO_PATH, FILENAME
        // or KEY back unchanged.
        intent.putExtras(startIntent);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // Until the final rename, bytes go only to this file, so TO_PATH is not touched until the
        // copy is whole.
        File part = new File(to + ".part");
        broadcastManager.sendBroadcast(reply(BROADCAST + "DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so list entries must be
            // lowercase.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type + ": " + from);
            }
            // getContentLength is -1 when no length is sent; progress then never equals total, and
            // only the byte step triggers reports.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // With full 8192-byte reads and a total of 100000, reports go out at 65536 and
                    // at 100000.
                    if (progress - reported >= PROGRESS_STEP_BYTES || progress == total) {
                        reported = progress;
                        broadcastManager.sendBroadcast(reply(BROADCAST + "PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo returns false rather than throwing, so the failure is raised as an
            // IOException to reach the error path.
            if (!part.renameTo(new File(to))) {
                throw new IOException("Unable to write " + to);
            }
            broadcastManager.sendBroadcast(reply(BROADCAST + "DOWNLOADED", intent));
        } catch (IOException e) {
            // After a bad status or a refused type, no part file exists yet, and delete just
            // returns false.
            part.delete();
            broadcastManager.sendBroadcast(reply(BROADCAST + "ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // connection stays null if URL parsing or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
