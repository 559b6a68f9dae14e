package com.healthcare.metallica.ringtones;

/** How a track is played: a file that has an end, or a live stream. */
public enum PlayerMode {
    AUDIO,
    /**
     * Playlist gives this mode to entries of type "stream"; every other type is AUDIO.
     */
    STREAM;

    public boolean isStream() {
        return this == STREAM;
    }
}
