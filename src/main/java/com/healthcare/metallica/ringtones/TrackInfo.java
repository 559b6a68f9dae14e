package com.healthcare.metallica.ringtones;

/** Tags of a track */
public class TrackInfo {
    /**
     * Any of these can be null when its tag could not be read.
     */
    public String artist;

    public String album;

    public String year;
}
