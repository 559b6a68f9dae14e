package com.healthcare.metallica.ringtones;

/** Told when the cache state of a url changes. */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
