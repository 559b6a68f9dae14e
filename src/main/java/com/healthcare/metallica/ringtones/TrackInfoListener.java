package com.healthcare.metallica.ringtones;

/** Told the tags read for a track, null when none could be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
