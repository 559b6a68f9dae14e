package com.healthcare.metallica.ringtones;

import java.util.Locale;

/** Formats a playback time for the music controls. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss" under an hour, "h:mm:ss" from an hour on. */
    public static String format(int ms) {
        // Integer division drops the rest: 1999 ms shows as "0:01". 65000 ms gives "1:05" and
        // 3725000 ms gives "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
