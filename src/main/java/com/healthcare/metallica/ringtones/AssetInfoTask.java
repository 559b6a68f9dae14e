package com.healthcare.metallica.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio asset off the main thread, and closes the asset. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
    private final FileInfoTask.Callback callback;

    public AssetInfoTask(FileInfoTask.Callback callback) {
        this.callback = callback;
    }

    public AssetInfoTask(TrackInfoListener listener) {
        this(FileInfoTask.toCallback(listener));
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(
                    assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            FileInfoTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // The tags are read; a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        FileInfoTask.report(callback, tags);
    }
}
