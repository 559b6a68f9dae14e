package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under extra FILENAME
 * (AudioCacheService.getCacheMap) to the app-private file of that name. Answers SAVED, CANCELLED (no
 * map registered) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 0x5a7f, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a notification on the channel AudioCacheService, which
     * alone starts the saver and the updater, made in its onCreate.
     */
    static void startInForeground(final Service service, final int id) {
        // The channel "audio_cache" must already exist on Android 8 and later, or the notification
        // cannot be shown.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on every start, before the intent is queued, so the service is in the foreground
        // before any work begins.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.SAVED";
        // With no registered map there is nothing to save, and the file is not touched.
        if (map == null) {
            action = "com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.write(this, filename);
            } catch (IOException | JSONException e) {
                action = "com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
        // Only FILENAME is echoed back; the updater returns every extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
