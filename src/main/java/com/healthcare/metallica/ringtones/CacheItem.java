package com.healthcare.metallica.ringtones;

/** What the audio cache knows of one url: its state, whether its file is kept, the file and the progress. */
public class CacheItem {
    public enum CacheState {
        /**
         * AudioCacheMap saves these names and reads them back with valueOf, so a renamed constant
         * no longer matches saved files.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept in the cache. */
    public boolean retained;
    /**
     * Empty rather than null, so write() keeps the key and read() finds it.
     */
    public String filePath = "";
    public int progress;

    /** A new item for a url the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
