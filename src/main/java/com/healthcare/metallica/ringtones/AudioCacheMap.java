package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per url. Saved as a JSON object (url to item) in an
 * app-private file.
 */
public class AudioCacheMap {
    /**
     * Shared by everyone; any setter called on EMPTY adds items to this one map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; every method below that touches it holds the monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public interface DeleteListener {
        void onDeleteResult(String url, String filename, boolean success);
    }

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of a url, added when missing. */
    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /** Takes in every item of the other map; its items replace those of the same url here. */
    public synchronized void merge(final AudioCacheMap other) {
        // Holds both monitors, this map's first. putAll copies references, so the CacheItem
        // objects are then shared by both maps.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    /** Sets the state of a url and tells the status listener. */
    public void setStatus(final String url, final CacheItem.CacheState state) {
        synchronized (this) {
            item(url).state = state;
        }
        // The listener runs outside the lock, so it may call back into this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(final String url) {
        // An unknown url reads as NONE and is not added.
        return getCacheItem(url).state;
    }

    public synchronized void setCached(final String url, final boolean cached) {
        item(url).retained = cached;
    }

    public synchronized boolean isCached(final String url) {
        return getCacheItem(url).retained;
    }

    public synchronized String getFilePath(final String url) {
        return getCacheItem(url).filePath;
    }

    public synchronized void setFilePath(final String url, final String path) {
        item(url).filePath = path;
    }

    /** The folder of the downloaded files, in the app's cache folder. */
    public String getDirectory() {
        return new File(ConnectivityChecker.getApplicationContext().getCacheDir(), "audio").getPath();
    }

    /** A file in getDirectory() for the url: a hash of the url and its last path segment. */
    public String makeFilePath(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        // Example: url hash -1 with last segment "a.mp3" gives "ffffffff_a.mp3". A url with no
        // path segment gets the hex alone. Urls with the same hash and last segment share a file.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + ((name != null) ? "_" + name : "")).getPath();
    }

    /** The item of a url, or an empty one when the url is unknown. */
    public synchronized CacheItem getCacheItem(final String url) {
        final CacheItem item = items.get(url);
        // The empty item is new on each call and is not stored, so changes made to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(final String url) {
        return items.containsKey(url);
    }

    /** Writes the map to the app-private file. */
    synchronized void write(final Context context, final String filename) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // A null filePath leaves that key out, and read() then throws JSONException for the
            // file.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("retained", item.retained)
                    .put("filePath", item.filePath)
                    .put("progress", item.progress));
        }
        Playlist.FileTask.writeText(context, filename, json.toString());
    }

    /** Reads a map from the app-private file. */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        final JSONObject json = new JSONObject(Playlist.FileTask.readText(context, filename));
        // Maps that are read back start with no status or delete listener.
        final AudioCacheMap map = new AudioCacheMap(null);
        // Every field is required; one missing field fails the whole read.
        for (final Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            final String url = urls.next();
            final JSONObject value = json.getJSONObject(url);
            final CacheItem item = map.item(url);
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.retained = value.getBoolean("retained");
            item.filePath = value.getString("filePath");
            item.progress = value.getInt("progress");
        }
        return map;
    }
}
