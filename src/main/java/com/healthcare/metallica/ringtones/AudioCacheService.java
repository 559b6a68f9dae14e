/*
 * Keeps a record of which download URLs have cached audio files, for one named cache file at a
 * time. It starts downloads through a FileDownloader service and hands the loading and saving of
 * cache files to the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their
 * results come back as local broadcasts, and four inner receivers turn them into changes on the
 * active AudioCacheMap and into this service's own local broadcasts for clients. Maps pass between
 * this service and the helpers through a static registry keyed by cache-file name, so a map is
 * registered before a saver is started for its name. The name fields guard against duplicate load
 * and save requests, while activeCount and pendingDownloads decide when the foreground
 * notification is dropped and the cache saved.
 */
package com.healthcare.metallica.ringtones;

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

/**
 * Service that keeps the audio download cache.
 * <p>
 * It starts downloads, tracks their state in one AudioCacheMap per cache file, and has those maps loaded and saved by helper services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of maps by cache-file name, shared by every instance of the service. It
     * stays null until the first registerCache call, and until then getCacheMap returns null for
     * every name. A ConcurrentHashMap accepts no null values, which is why registerCache removes
     * the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads started by download() that have not yet reported an end. Each decrement
     * that brings it to zero or below clamps it to 0, saves the cache if it changed and removes
     * the foreground notification.
     */
    private int activeCount;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with an outstanding download. The set is null rather than empty when nothing is
     * pending, so membership tests go through isPending, which allows for null.
     */
    private Set<String> pendingDownloads;
    private StatusListener statusListener;
    /**
     * Name of the cache file the active map belongs to. An empty name means no file is selected
     * yet; in that case selectFile merges the active map into the chosen file's map instead of
     * saving it.
     */
    private String currentFileName = "";
    /**
     * File the saver is working on. startSaver refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR result for that name resets this to empty; onCreate also resets
     * it.
     */
    private String savingFileName;
    /**
     * Last file handed to the loader by loadFile. Repeated requests for the same name are ignored
     * until a loader result clears this field.
     */
    private String loadingFileName;
    /**
     * File to load once the running save has ended. The saver receiver loads it and clears it, and
     * loadFile also clears it when it loads that same name directly.
     */
    private String nextFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Time of the last SAVED result for savingFileName. Together with lastChangeTime it drives
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Set whenever a status changes or a load merges data. For example, a change at 1000 ms after
     * a save at 900 ms leaves the cache unsaved.
     */
    private long lastChangeTime;
    /**
     * Turns delete results reported by a map into a DELETED broadcast or an ERROR broadcast with a
     * message. It is attached to every map that becomes the active one.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult (final String url, final String filename, final boolean success) {
            if (success) {
                broadcastDeleted(url, filename);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already assigned when
     * this map is built. onCreate later attaches statusBroadcaster to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Every status change of the active map passes through here. It records lastChangeTime, which
     * marks the cache as unsaved, broadcasts STATUS_CHANGE with the state's enum name and the
     * file, and then forwards the change to statusListener if one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged (final String filename, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.healthcare.metallica.ringtones.extra.STATUS", state.name());
            intent.putExtra("com.healthcare.metallica.ringtones.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Register a map with a filename.
     *
     * @param cacheFileName Name of the file to be associated with the given map.
     * @param cacheMap AudioCacheMap object to register for the given file name, or null to remove the registration.
     */
    public static void registerCache (final String cacheFileName, final AudioCacheMap cacheMap) {
        // Null or empty names are ignored entirely, so nothing is stored or removed under such a
        // name.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            // The registry is created on first use, whichever instance calls first.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map removes the registration, since the concurrent map cannot hold a null
                // value.
                if (cacheMap != null) {
                    cacheMaps.put(cacheFileName, cacheMap);
                } else {
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Return the cache registered for the given filename.
     *
     * @param cacheFileName Name of the cache file.
     * @return AudioCacheMap object associated with the given file.
     */
    public static AudioCacheMap getCacheMap (final String cacheFileName) {
        // Returns null when the name is null or empty, when the registry has not been created yet,
        // or when no map is registered under the name.
        AudioCacheMap cacheMap = null;
        if ((cacheFileName != null) && (cacheFileName.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(cacheFileName);
        }
        return cacheMap;
    }

    /**
     * Saves the current cache if there are unsaved changes.
     */
    private void saveIfChanged () {
        // Only the active map is saved, and only under currentFileName. If that name is empty,
        // startSaver does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Marks a filename as not present, so that it is not requested for loading again.
     * <p>
     * A {@link SharedPreferences} object named "AudioCacheService" is set, with a key of "notfound_&lt;filename&gt;".
     *
     * @param context  Current context.
     * @param filename Name of the file in question.
     */
    private static void markNotFound (final Context context, final String filename) {
        // Empty names are skipped. requestLoad reads the same "notfound_" key, so once a name is
        // marked here, no merge-and-delete load is requested for it again.
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the given map under the file name and starts the saver service for it, unless that file is already being saved.
     *
     * @param cacheFileName Name of the file to associate with the cache.
     * @param cacheMap to save.
     */
    private void startSaver (String cacheFileName, AudioCacheMap cacheMap) {
        // Needs a non-empty name and a map; otherwise the call is silently ignored.
        if ((cacheFileName != null) && (cacheFileName.length() > 0) && (cacheMap != null)) {
            // Drops a save request while the same file is already being saved. Before onCreate
            // sets savingFileName to empty it is null, and equals(null) is false, so the save goes
            // ahead.
            if (!cacheFileName.equals(savingFileName)) {
                final Context context = this;
                final Intent intent = new Intent(context, AudioCacheSaver.class);
                // The map is registered first because the saver receives only the file name and
                // must find the map by that name.
                registerCache(cacheFileName, cacheMap);
                intent.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", cacheFileName);
                // Set before the service starts, so any repeat request for the same name that
                // arrives during the save is refused by the check above.
                savingFileName = cacheFileName;
                // Started as a foreground service, as newer Android versions require for services
                // started from the background. The started service is then expected to call
                // startForeground itself.
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }

    /**
     * Switches the active cache to another file.
     * <p>
     * If no map is registered for the file yet, a new one is created and loading of the file is requested.
     *
     * @param newFilename Name of the file which is to become active.
     * @param doLoad      <code>true</code> to merge the current cache into a map already registered for the file.
     */
    private void switchCache (final String newFilename, final boolean doLoad) {
        // Takes one of two paths. If no map is registered under the name, a fresh empty map
        // becomes active, is registered and has its file requested from the loader. If a map is
        // registered, it receives this service's listeners, optionally absorbs the map that was
        // active, and becomes active.
        final AudioCacheMap cacheMap = getCacheMap(newFilename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(newFilename, cache);
            loadFile(newFilename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            // The identity check keeps a map from being merged into itself. The call direction
            // means the entries of the previously active map go into the registered one.
            if (doLoad && (cache != null) && (cacheMap != cache)) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Assigned after the load request is made. Because the loader answers by broadcast later,
        // the LOADED handler still sees the new name in currentFileName when it compares names.
        currentFileName = newFilename;
    }

    /**
     * @return <code>true</code> if there are changes to the cache which haven't been saved yet.
     */
    private boolean hasUnsavedChanges () {
        // Uses a strict comparison, so equal times count as saved. For example, lastChangeTime 500
        // and lastSaveTime 500 give false, while 501 and 500 give true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * @return Notification builder, initializing it if it hasn't been created yet.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        // Built once and then reused. Values set on it persist between builds: download() resets
        // only the content text, so a progress bar set by the PROGRESS handler stays until it is
        // set again.
        if (notificationBuilder == null) {
            // The channel id here must match the "audio_cache" channel that onCreate creates on
            // Android O and above.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the cache object.
     *
     * @param filename name of the file to which the cache is to be saved.
     */
    private void saveCache (final String filename) {
        // Always saves the active map. Passing a name other than currentFileName registers the
        // active map under that other name as well.
        startSaver(filename, this.cache);
    }

    /**
     * Adds a key to the set of pending downloads.
     * <p>While a key is pending, further download requests for it are answered without starting another download.</p>
     * <p>The key is removed when its download finishes, is cancelled or fails; an empty set is reset to null.</p>
     *
     * @param key URI of the file requested for download.
     */
    private void addPendingDownload (final String key) {
        // The set is created lazily because the removal code resets it to null once it becomes
        // empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a URL that is already in the set has no effect.
        pendingDownloads.add(key);
    }

    /**
     * Sends a broadcast with a blank file to indicate a generic error.
     */
    final void broadcastError () {
        // A generic error: the FILE extra is empty and no ERROR_MESSAGE extra is attached.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader service to load the given cache file.
     * <p>
     * Does nothing if no file name is given or if the same file was the last one requested.
     * </p>
     *
     * @param filename name of the file from which to load the cache.
     **/
    final void loadFile (final String filename) {
        // Ignores null or empty names and the name already being loaded. The LOADED handler clears
        // loadingFileName only when the loaded file is the current one; the CANCELLED,
        // FILE_NOT_FOUND and ERROR handlers clear it for matching normal loads.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            final Context context = this;
            final Intent intent = new Intent(context, AudioCacheLoader.class);
            intent.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
            // Recorded before the service starts, so a duplicate request during the load is
            // refused.
            loadingFileName = filename;
            context.startService(intent);
            // Clears nextFileName when it names this same file, so the saver receiver does not
            // request the file a second time after a save.
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Passes the progress to the active map and does nothing once onDestroy has cleared the cache.
     */
    public final void setProgress (final String fromUrl, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUrl, progress);
        }
    }

    /**
     * The active map's status setter runs statusBroadcaster, which updates lastChangeTime and
     * broadcasts STATUS_CHANGE.
     */
    public final void setStatus (final String fromUrl, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromUrl, state);
        }
    }

    /**
     * Sends a broadcast indicating the download is now complete.
     *
     * @param fromUrl URI of the downloaded file.
     * @param toFile where the downloaded file was saved.
     */
    final void broadcastDownloaded (final String fromUrl, final String toFile) {
        // Tells clients which URL finished and the local path where its file was written.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks whether the URL counts as cached in the active map; the map calls this flag "cached".
     */
    public final void setRetained (final String fromUrl, final boolean retained) {
        if (cache != null) {
            cache.setCached(fromUrl, retained);
        }
    }

    /**
     * Returns true in three cases: the URL is already pending, a cached file still exists on disk,
     * or a new download was started. It returns false when there is no map, when the URL is null
     * or empty, or when there is no connection. For example, an uncached URL while offline returns
     * false without any status change or broadcast.
     */
    public final boolean download (final String fromUrl, final boolean forceDownload, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPending(fromUrl)) {
            // This file is already on the download queue, we can just continue waiting.
            success = true;
        } else {
            if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
                // With forceDownload set, the cache check is skipped and a new download always
                // starts while online.
                if (!forceDownload && cache.isCached(fromUrl)) {
                    // If the desired file is already cached, then no need to go any farther; we just broadcast that we already have the file.
                    final String filename = cache.getFilePath(fromUrl);
                    final File file = new File(filename);
                    // If the map says the URL is cached but the file is gone, success stays false
                    // and the code falls through to a fresh download.
                    if (file.exists()) {
                        cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(intent);
                        success = true;
                    }
                }
                if (!success) {
                    // While offline nothing is queued and no broadcast is sent; only the false
                    // return tells the caller.
                    if (ConnectivityChecker.isConnected()) {
                        // QUEUED is set first, so the STATUS_CHANGE broadcast goes out before the
                        // downloader is started.
                        cache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
                        // The result of mkdirs is not checked; the call only makes sure the target
                        // directory exists when it can be created.
                        new File(cache.getDirectory()).mkdirs();
                        // The new path is stored in the map first and then read back into TO_PATH,
                        // so the map and the downloader use the same path.
                        final String filename = cache.makeFilePath(fromUrl);
                        cache.setFilePath(fromUrl, filename);
                        final Context context = this;
                        final Intent intent = new Intent(context, FileDownloader.class);
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.TO_PATH", cache.getFilePath(fromUrl));
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", autoplay);
                        // The name of the cache file that made the request travels with the
                        // download. The receivers compare it with currentFileName to decide
                        // whether the active map or the updater records the result.
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.healthcare.metallica.ringtones.extra.OVERWRITE", false);
                        final ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        intent.putStringArrayListExtra("com.healthcare.metallica.ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                        // Since a PROGRESS broadcast may need to tweak the notification, we should build one at this point.
                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Each started download raises activeCount before startForeground; the matching
                        // decrement happens in the DOWNLOADED, CANCELLED or ERROR handlers, or in the updater
                        // receiver, when the URL was current or still pending.
                        ++activeCount;
                        // Every download shares one notification id, and the PROGRESS handler
                        // re-posts under the same id, so a single foreground notification covers
                        // all active downloads.
                        startForeground(R.id.audio_download_notification, notification);
                        context.startService(intent);
                        // Added after the downloader has been started. The DOWNLOADING handler
                        // adds the URL again, and adding it twice has no effect.
                        addPendingDownload(fromUrl);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Sends a broadcast indicating that a file has been deleted from the storage system.
     *
     * @param fromUrl  URI under which the file was cached.
     * @param filename path of the file which was deleted.
     */
    final void broadcastDeleted (final String fromUrl, final String filename) {
        // Sent both for deletions done by this service and for delete results that maps report
        // through deleteListener.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Requests that the given cache file be loaded and merged into the current cache, after which the file is deleted.
     * <p>
     * Files marked as not found, and the current file, are skipped.
     *
     * @param filename name of the file to be loaded
     */
    public final void requestLoad (final String filename) {
        // filename must not be null, because its length is read before any other check.
        if (filename.length() > 0) {
            boolean noLoad = false;
            if (filename.length() > 0) {
                final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    // The "notfound_" flag written by markNotFound turns this request into a
                    // no-op.
                    noLoad = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is skipped, since merging a file into its own map would be
            // pointless.
            if (!noLoad && !filename.equals(currentFileName)) {
                final Context context = this;
                final Intent intent = new Intent(context, AudioCacheLoader.class);
                intent.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
                // With MERGE_AND_DELETE set, the loader receiver merges the file into the current
                // map and deletes it instead of switching files. These requests do not go through
                // loadingFileName, so they are never deduplicated.
                intent.putExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Send a broadcast indicating that an error has occurred.
     *
     * @param url      the file the error concerns.
     * @param message  explaining the error.
     */
    final void broadcastErrorMessage (final String url, final String message) {
        // Unlike broadcastError, this carries both the URL in FILE and a readable message.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. Example with current file "a": selectFile("b") registers and
     * saves the active map as "a", then calls switchCache("b", false). With no current name, the
     * unnamed map is merged into "b"'s map. With no active map at all, it only switches.
     */
    public final void selectFile (final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    // If pressed to change to the current file, ignore.
                    return;
                } else if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    // Registers the active map under its own name before the save. startSaver
                    // registers it again anyway, so the save does not depend on this call.
                    registerCache(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    // If the current file has no name, switch without saving and merge the current cache into the new one.
                    switchCache(filename, true);
                    // Returns early so that switchCache is not called a second time without
                    // merging.
                    return;
                }
            }
            // Reached after saving a named current file, or when no map is active.
            switchCache(filename, false);
        }
    }

    final boolean isPending (final String url) {
        // Null-safe: a null set or a null URL both mean not pending.
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    public final boolean enqueueDownload (final String url) {
        // Same as download with no forced reload, no autoplay and no autoplay intent.
        return download(url, false, false, null);
    }

    public final void cancelDownload (final String fromUrl) {
        // Only a QUEUED or DOWNLOADING entry leads to a cancel request, and any other state is
        // ignored. The status does not change here; it becomes CANCELLED only when the
        // downloader's CANCELLED broadcast arrives.
        if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            final CacheItem.CacheState state = cache.getStatus(fromUrl);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Context context = this;
                final Intent intent = new Intent("com.healthcare.metallica.ringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
                intent.putExtra("com.healthcare.metallica.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                // The current cache-file name is included, so the CANCELLED result is matched to
                // the current file in the downloader receiver.
                intent.putExtra("com.healthcare.metallica.ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                context.startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile (final String fromUrl) {
        boolean success = false;
        // Deletion needs a connection, an active map and a non-empty URL; otherwise the method
        // returns false.
        if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0) && ConnectivityChecker.isConnected()) {
            // Returns true whenever the map lists the URL as cached, even if the stored path is
            // empty or the deletion is still running in the background.
            if (cache.isCached(fromUrl)) {
                final String filename = cache.getFilePath(fromUrl);
                if ((filename != null) && (filename.length() > 0)) {
                    final File file = new File(filename);
                    if (file.exists()) {
                        // The deletion runs asynchronously. The callback reads the cache field
                        // when it runs, so it updates whichever map is active at that moment.
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted (final boolean result) {
                                if (result) {
                                    cache.setCached(fromUrl, false);
                                    cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUrl, filename);
                                } else {
                                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        });
                        task.execute(filename);
                    } else {
                        // The file is already missing, so the entry is cleared at once and no
                        // DELETED broadcast is sent.
                        cache.setCached(fromUrl, false);
                        cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem (final String fromUrl) {
        CacheItem cacheItem;
        if (cache != null) {
            cacheItem = cache.getCacheItem(fromUrl);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Means "the active map has an entry for this URL", which does not require the file to be
     * downloaded.
     */
    public final boolean isReady (final String url) {
        boolean ready = false;
        if (cache != null) {
            ready = cache.contains(url);
        }
        return ready;
    }

    /**
     * Returns false when no map is active.
     */
    public final boolean isCached (String url) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(url);
        }
        return cached;
    }

    /**
     * Returns an empty string when no map is active; otherwise it returns whatever the map stores
     * for the URL.
     */
    public final String getFilePath (final String fromUrl) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(fromUrl);
        }
        return path;
    }

    /**
     * Broadcasts to all listeners the loaded file.
     */
    final void broadcastLoaded (final String filename) {
        // Sent after both normal loads and merge-and-delete loads, with the name of the file that
        // was read.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast indicating that loading or saving a cache file has been cancelled
     *
     * @param filename name of the cache file.
     */
    final void broadcastCancelled (final String filename) {
        // Used for loader and saver cancellations of the file currently tracked in loadingFileName
        // or savingFileName.
        final Intent intent = new Intent();
        intent.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind (final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return true; // Have onRebind called when clients bind again.
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Must be set before anything else, because every broadcast and every receiver
        // registration below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Now create the channel if this is Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before any foreground notification can use it. It has low
            // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a null map or AudioCacheMap.EMPTY, so statusBroadcaster is attached
        // to a map of the service's own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only when its field is null, and onDestroy nulls the fields
        // after unregistering, so the receivers are never registered twice.
        if (downloaderReceiver == null) {
            // Covers every FileDownloader result this service handles: DOWNLOADED, DOWNLOADING,
            // PROGRESS, CANCELLED and ERROR.
            final IntentFilter filter = new IntentFilter("com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.healthcare.metallica.ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.healthcare.metallica.ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.healthcare.metallica.ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call is not refused.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first loadFile call is not refused.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Receives the results of updater requests, which record downloads belonging to cache
            // files other than the current one.
            final IntentFilter filter = new IntentFilter("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy () {
        // Receivers are removed before the cache is cleared. A late broadcast therefore never
        // reaches a handler that would dereference a null cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so this save's SAVED result is not received by
        // this instance and lastSaveTime is not updated.
        saveIfChanged();
        if (cache != null) {
            // Detaches the listeners because the map can stay in the static registry after this
            // service ends.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the accessor methods return their defaults and the setters do nothing,
        // through their null checks.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // The action decides the work. Each branch either does nothing, saves, loads, downloads or
        // deletes, and every path returns START_NOT_STICKY.
        final String action = intent.getAction();
        if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if (((cacheFileName == null) || cacheFileName.length() == 0) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                cacheFileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is unconditional. With it, a cache last changed at
            // 500 ms and saved at 600 ms is not saved.
            if (!intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
            // Uses the same fallback to the current file as SAVE_CACHE; loadFile then ignores an
            // empty name.
            if (((filename == null) || filename.length() == 0) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE in the request becomes the forceDownload flag, and a missing autoplay
            // intent is passed on as null.
            download(intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI"),
                    intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.healthcare.metallica.ringtones.AudioCache.action.DELETE")) {
            // A null or missing FROM_URI makes deleteCachedFile return false and do nothing.
            deleteCachedFile(intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it unless new start commands are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives the results of the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            // Every branch acts only when the result's file matches savingFileName. Results for
            // any other name, including those arriving after onCreate reset the field, are
            // ignored.
            final String action = intent.getAction();
            if ("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // The save time is taken when the result arrives. A change made at 1000 ms
                    // during a save that started at 900 ms and reported at 1200 ms therefore
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.healthcare.metallica.ringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing the name allows the next save of the same file.
                    savingFileName = "";
                    // After the save, a queued nextFileName is loaded and then cleared.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Clients get CANCELLED with the file name, and the queued next load still
                    // runs.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // The error broadcast is the generic one, without a file name or message.
                    broadcastError();
                    savingFileName = "";
                    if ((nextFileName != null) && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the AudioCacheLoader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED has two modes, chosen by the MERGE_AND_DELETE flag echoed back from the
            // request.
            if ("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE", false)) {
                        // If the request was a one-time load for cleanup purposes, locate the requested map and merge it with the current file's map.
                        if (!filename.equals(currentFileName)) {
                            // Looks up the map registered under the loaded file's name; if none is
                            // registered, the result is dropped with no broadcast.
                            final AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                // Attach this service's listeners to the loaded map.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusBroadcaster;
                                // Merge the current map with this one, and make the new map the current one.
                                if ((cacheMap != cache) && (cache != null)) {
                                    // The entries of the active map go into the loaded map, which
                                    // then becomes the active map.
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // Re-registered under the current name, so the next save of the
                                // current file writes the merged map.
                                registerCache(currentFileName, cache);
                                // Add a job to delete the source map's associated file.
                                final File deletedFile = getFileStreamPath(filename);
                                final String deletedFileName = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted (final boolean result) {
                                        }
                                    });
                                    // The deletion result is not checked, and the callback is
                                    // empty.
                                    fileDeleteTask.execute(deletedFileName);
                                }
                                // Mark this file as not being an actual cache file so that we don't try to get it again.
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the merged map from the set of maps.
                                if (cacheMaps != null) {
                                    // Drops the registry entry so that the merged map is not found
                                    // again under the old name.
                                    cacheMaps.remove(filename);
                                }
                                // The cache has been updated, so it should be saved when next convenient.
                                lastChangeTime = System.currentTimeMillis();
                                // LOADED is broadcast only after the merge, the delete request,
                                // the not-found mark and the change mark.
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // If the load was the normal kind, simply use the new map.
                        if (filename.equals(currentFileName)) {
                            // The loaded file's map is registered at this point, so switchCache
                            // takes its reuse branch. If the loader registered a new map under the
                            // name, the map active since the switch, including entries added while
                            // loading, is merged into it.
                            switchCache(filename, true);
                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            // Marks the merged result as unsaved, so a later saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                // Acts only when the cancellation is for the file tracked by loadingFileName.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                // A missing file in merge mode is remembered through markNotFound; in normal mode
                // it is reported as a generic error.
                if (intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file is missing so that it isn't requested again.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if ((cacheFileName != null) && (cacheFileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored, leaving loadingFileName
                // untouched.
                if (!intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the active map when the request's cache-file name is the
     * current one or the active map already contains the URL. Downloads for other cache files are
     * passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.AUDIO_CACHE_FILENAME");
            // False when the request carried no cache-file name, as with broadcasts from downloads
            // not started by this service.
            boolean isCurrentFile = (cacheFileName != null) && (cacheFileName.equals(currentFileName));
            if ("com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isCurrentFile || cache.contains(fromUrl))) {
                    final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                    // Registering the URL as pending makes later download() calls for it wait
                    // instead of starting a second download.
                    addPendingDownload(fromUrl);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.healthcare.metallica.ringtones.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.healthcare.metallica.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The download belongs either to the current cache file or to another one; the latter is recorded by the updater service.
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.TO_PATH");
                        cache.setCached(fromUrl, true);
                        // Cached is set before the status. The STATUS_CHANGE broadcast produced by
                        // the status change therefore sees the entry already marked as cached.
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", false)) {
                            final PendingIntent pending = intent.getParcelableExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A PendingIntent that has been cancelled is ignored, and the
                                    // download still counts as finished.
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Only downloads counted by download() are subtracted: those for the
                        // current file or still pending. Example: activeCount 1 and the current
                        // file's URL finishes, so the count reaches 0, the cache is saved if
                        // changed and the notification goes.
                        boolean tabulate = isCurrentFile;
                        if (!tabulate) {
                            tabulate = isPending(fromUrl);
                        }
                        // Removed before the broadcast, so a client reacting to DOWNLOADED can
                        // request the URL again at once.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, filename);
                        if (tabulate) {
                            --activeCount;
                            // The count is clamped at 0, so an unmatched decrement cannot leave it
                            // negative.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If there was cacheFileName supplied, and it's NOT identical with the current file, then we should launch the updater.
                    if (!isCurrentFile) {
                        final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.TO_PATH");
                        if (cacheFileName != null && (cacheFileName.length() > 0)
                                && (fromUrl != null) && (fromUrl.length() > 0)
                                && (filename != null) && (filename.length() > 0)) {
                            final Intent updater = new Intent("com.healthcare.metallica.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied into the updater request; KEY and PATH then name the
                                // URL and path explicitly.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.healthcare.metallica.ringtones.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updater.putExtra("com.healthcare.metallica.ringtones.extra.KEY", fromUrl);
                            updater.putExtra("com.healthcare.metallica.ringtones.extra.PATH", filename);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isCurrentFile || cache.contains(fromUrl))) {
                    // Both sizes default to 0 when missing. With a maximum of 0, setProgress(0, 0,
                    // false) removes the progress bar from the notification.
                    final long progressBytes = intent.getLongExtra("com.healthcare.metallica.ringtones.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.healthcare.metallica.ringtones.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Keeps the last path segment; for example, "/dir/song.mp3" gives
                        // "song.mp3". A backslash is tried when there is no slash, and a path with
                        // neither separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = path.substring(pos + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    // Sizes pass through an int cast, so only sizes below 2,147,483,648 bytes
                    // arrive unchanged.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reposting under the foreground notification's id replaces that notification
                    // rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.healthcare.metallica.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isCurrentFile || cache.contains(fromUrl))) {
                    // Any cancellation for the current file or for a URL in the active map is
                    // shown as CANCELLED, whether or not this service started it.
                    cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                    // The counter changes only for downloads counted at start, the same rule the
                    // DOWNLOADED branch follows.
                    if (isCurrentFile || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isCurrentFile || cache.contains(fromUrl))) {
                    // The failure is recorded on the entry before clients hear about it.
                    cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                    final String msg = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present; otherwise a generic
                    // error without a file name is sent.
                    if (msg != null && msg.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.healthcare.metallica.ringtones.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE", msg);
                        broadcast.putExtra("com.healthcare.metallica.ringtones.extra.FILE", fromUrl);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Same counting rule as for cancellation: only current-file or pending
                    // downloads lower activeCount.
                    if (isCurrentFile || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of updater requests for downloads that belong to other cache files. Only
     * URLs still pending change the counter; this avoids a second decrement when the DOWNLOADED
     * handler has already removed the URL from pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.KEY");
                if (fromUrl != null && (fromUrl.length() > 0)) {
                    final String filename = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.PATH");
                    // Autoplay is read from the updater's result broadcast, not from the original
                    // download request.
                    if (intent.getBooleanExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", false)) {
                        final PendingIntent pending = intent.getParcelableExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A still-pending URL is removed and counted down here. A non-pending one only
                    // gets the DOWNLOADED broadcast.
                    if (isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, filename);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, filename);
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.KEY");
                // Cancellation is acted on only for pending URLs. No broadcast is sent to clients;
                // the URL is only released and the counter lowered.
                if ((fromUrl != null) && (fromUrl.length() > 0) && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.healthcare.metallica.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.KEY");
                // Errors are handled like cancellations: a pending URL is released and counted
                // down, and clients receive no error broadcast.
                if ((fromUrl != null) && (fromUrl.length() > 0) && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
