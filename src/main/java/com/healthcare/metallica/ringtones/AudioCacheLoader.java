/*
 * Runs each request on the service's worker thread: it checks that the named app-private file
 * exists, parses it into a cache map and hands that map to AudioCacheService. It then sends one
 * in-app broadcast naming the outcome. The broadcast echoes the request's file name and merge
 * flag, so the receiver can match the reply to its request.
 */
package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Service that reads the cache map in the app-private file named by extra FILENAME and registers it
 * under that name (AudioCacheService.registerCache). Answers LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
        // Success is the default outcome; only a missing file or a read or parse failure replaces
        // it.
        String action = "com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.LOADED";
        // A missing file is reported apart from a read error, and nothing is registered for it.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            } catch (IOException | JSONException e) {
                action = "com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
        // The flag is false when the request lacks it, and it is echoed whatever the outcome.
        broadcast.putExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE", false));
        // A local broadcast stays inside the app's own process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
