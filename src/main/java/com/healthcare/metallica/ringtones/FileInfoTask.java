package com.healthcare.metallica.ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file or URL off the main thread. */
public class FileInfoTask extends InfoTask<String, String[]> {
    /** Told the tags read; each is null when the file has none or cannot be read. */
    public interface Callback {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    private final Callback callback;

    public FileInfoTask(Callback callback) {
        this.callback = callback;
    }

    public FileInfoTask(TrackInfoListener listener) {
        this(toCallback(listener));
    }

    /** A callback that hands the artist, album and year on to the listener as a TrackInfo. */
    static Callback toCallback(final TrackInfoListener listener) {
        return new Callback() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
                TrackInfo trackInfo = new TrackInfo();
                trackInfo.artist = artist;
                trackInfo.album = album;
                trackInfo.year = year;
                listener.onTrackInfo(trackInfo);
            }
        };
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A url needs the overload that takes headers; the empty map adds none.
            if (AudioItem.isRemote(paths[0])) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            // Released on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(callback, tags);
    }

    /** Title, artist, album and year the retriever finds. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Order is title, artist, album, year, the order report reads them in.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is held any more.
        }
    }

    static void report(Callback callback, String[] tags) {
        // tags must hold at least four entries.
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
