package com.healthcare.metallica.ringtones;

/** Told the tags read for a track; a tag that could not be read is null. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
