package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground service that marks url KEY downloaded to file PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the one in the file, else a new one) and saves that
 * file. Answers SAVED or ERROR with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's 0x5a7e, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String cacheFileName = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.KEY");
        String action = "com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is used first, so its holders see the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
                // A map read or created here is never registered; it is only written.
                map = getFileStreamPath(cacheFileName).exists()
                        ? AudioCacheMap.read(this, cacheFileName) : new AudioCacheMap(null);
            }
            map.setFilePath(key, intent.getStringExtra("com.healthcare.metallica.ringtones.extra.PATH"));
            map.setCached(key, true);
            // Status is set last, so a status listener sees the path and retained flag already in
            // place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, cacheFileName);
        } catch (IOException | JSONException e) {
            action = "com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        // back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
