package com.healthcare.metallica.ringtones;

/**
 * The audio cache service's type as its clients hold it; no member is called through it.
 */
public interface AudioCacheApi {
}
