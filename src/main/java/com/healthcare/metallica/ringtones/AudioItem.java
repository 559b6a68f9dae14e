package com.healthcare.metallica.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name in the playlist's asset folder, an absolute file
 * path, or an http(s) address.
 */
public class AudioItem implements Parcelable {
    /**
     * A single shared instance with public fields; writing to it changes every result of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerMode.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public PlayerMode playerMode;

    public AudioItem(String title, String description, String url, PlayerMode playerMode) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.playerMode = playerMode;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, so the two must change
     * together.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        // playerMode travels by name, so a renamed PlayerMode constant no longer matches the name
        // in the parcel.
        playerMode = PlayerMode.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return isRemote(url);
    }

    /** An http(s) address. */
    static boolean isRemote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file (not a live stream) that can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return isRemote() && !playerMode.isStream();
    }

    /** A file name within the playlist's asset folder: neither remote nor an absolute path. */
    public boolean isAsset() {
        return url != null && !isRemote() && !url.startsWith("/");
    }

    /** The same track: the same url. */
    public boolean isSameAs(AudioItem other) {
        // Two items with null urls are not the same, yet isSame(null, null) is true.
        return other != null && url != null && url.equals(other.url);
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        // playerMode must not be null here.
        dest.writeString(playerMode.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
