package com.healthcare.metallica.ringtones;

/** Figures a stream server gives on its status page. */
public class ListenerInfo {
    /**
     * Zero figures and an empty title.
     */
    private static final ListenerInfo EMPTY = new ListenerInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;

    /** Non-zero while the stream is on the air */
    public final int streamStatus;

    public final int peakListeners;

    public final int maxListeners;

    public final int uniqueListeners;

    public final int bitrate;

    /**
     * Empty for EMPTY. For a parsed page it is the trimmed rest of the body after the sixth comma.
     */
    private final String songTitle;

    /**
     * Arguments come in the order of the fields of the status page's body.
     */
    ListenerInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no figures. */
    public static ListenerInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
