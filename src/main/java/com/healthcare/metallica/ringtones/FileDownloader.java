/*
 * Downloads files on the IntentService worker thread, one request at a time, while cancel requests
 * are recorded on the main thread in onStartCommand, so a running download can see them between
 * reads. Each download broadcasts copies of its request intent under new actions: DOWNLOADING
 * first, PROGRESS at most twice a second, then one of ERROR, CANCELLED or DOWNLOADED. A CANCEL
 * stops a download of the same url whose TIMESTAMP is no later than its own, so later requests for
 * that url still run.
 */
package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads FROM_URI to the file TO_PATH over HTTP, one request after another on a worker
 * thread. Sends ACCEPT_HEADER as Accept and refuses a Content-Type listed in UNACCEPTABLE_MIME_TYPES.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). Action CANCEL stops the downloads of FROM_URI asked for before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /** Url to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Recorded here, as the worker thread is busy with the download to cancel.
        if ("com.healthcare.metallica.ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later CANCEL for the same url overwrites the time, and entries are never removed,
            // so each request stamped at or before the stored time is cancelled.
            cancelTimes.put(intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI"),
                    intent.getLongExtra("com.healthcare.metallica.ringtones.extra.TIMESTAMP", 0));
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final Intent intent) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: a CANCEL with TIMESTAMP 2000 stops requests stamped 1000 or 2000 but not one
        // stamped 3000; a missing TIMESTAMP reads as 0 on either side.
        return (cancelTime != null)
                && (cancelTime >= intent.getLongExtra("com.healthcare.metallica.ringtones.extra.TIMESTAMP", 0));
    }

    private void send(final Intent broadcast, final String action) {
        // Copies the intent before setting the action, so each broadcast gets its own intent and
        // echo keeps no action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcast).setAction(action));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ("com.healthcare.metallica.ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.healthcare.metallica.ringtones.extra.TO_PATH"));
        // Carries every request extra into each broadcast, so receivers get AUDIO_CACHE_FILENAME,
        // AUTOPLAY and the rest back.
        final Intent echo = new Intent().putExtras(intent);
        echo.addCategory(Intent.CATEGORY_DEFAULT);
        send(echo, "com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADING");
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final List<String> refused = intent.getStringArrayListExtra("com.healthcare.metallica.ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            final String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if ((refused != null) && (type != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error = "Unacceptable content type " + type;
            } else {
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                final long total = connection.getContentLength();
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                boolean complete = false;
                try {
                    final byte[] buffer = new byte[8192];
                    long done = 0;
                    long nextProgress = 0;
                    int count;
                    // The cancel check runs after each read, so a cancel ends the loop within one
                    // buffer and the chunk just read is not written.
                    while (((count = in.read(buffer)) > 0) && !(cancelled = isCancelled(fromUri, intent))) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two PROGRESS broadcasts a second.
                        if (SystemClock.elapsedRealtime() >= nextProgress) {
                            // nextProgress starts at 0, so the first chunk always sends PROGRESS.
                            nextProgress = SystemClock.elapsedRealtime() + 500;
                            send(new Intent(echo)
                                    .putExtra("com.healthcare.metallica.ringtones.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.healthcare.metallica.ringtones.extra.TOTAL_BYTES", total),
                                    "com.healthcare.metallica.ringtones.FileDownloader.broadcast.PROGRESS");
                        }
                    }
                    // Set only when the loop reaches the end of the stream uncancelled; an
                    // exception or a cancel leaves it false.
                    complete = !cancelled;
                } finally {
                    out.close();
                    in.close();
                    // A partial file is not left behind.
                    if (!complete) {
                        file.delete();
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed url or a failed connection, becomes the error
            // message.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An error is reported even when the download was also cancelled.
        if (error != null) {
            echo.putExtra("com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE", error);
            send(echo, "com.healthcare.metallica.ringtones.FileDownloader.broadcast.ERROR");
        } else if (cancelled) {
            send(echo, "com.healthcare.metallica.ringtones.FileDownloader.broadcast.CANCELLED");
        } else {
            send(echo, "com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADED");
        }
    }
}
