package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio to the
 * shared folder of that kind of sound, adds it to the media store as such and makes it the default.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.healthcare.metallica.ringtones.SetRingtoneService.";

    /** The AudioItem to set */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /** Asset folder of the playlist the item belongs to */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";

    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 0 is none of the three RingtoneManager types, so a missing extra makes setTone throw and
        // ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String result = ERROR;
        try {
            setTone(item, folder, type);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // or it will not match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setTone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The copy is named after the last part of the item's url, for example "tone.wav" for
        // ".../tone.wav".
        String name = Uri.parse(item.url).getLastPathSegment();
        // Read first, so a track that cannot be read leaves no row in the media store.
        byte[] audio = Playlist.FileTask.readAll(open(item, folder));
        ContentResolver resolver = getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(kindColumn, true);
        Uri toneUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the folder and hands it out for writing.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // On Q and later the row is added before the audio is written, since the store gives
            // out the file to write to.
            toneUri = resolver.insert(media, values);
            if (toneUri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            write(audio, resolver.openOutputStream(toneUri));
        } else {
            File toneFolder = Environment.getExternalStoragePublicDirectory(directory);
            if (!toneFolder.isDirectory() && !toneFolder.mkdirs()) {
                throw new IOException("Cannot make " + toneFolder);
            }
            // Before Q the file is written first, then a row whose DATA column points at that path
            // is added.
            File tone = new File(toneFolder, name);
            write(audio, new FileOutputStream(tone));
            values.put(MediaStore.MediaColumns.DATA, tone.getPath());
            toneUri = resolver.insert(media, values);
            if (toneUri == null) {
                throw new IOException("Not added to the media store: " + tone);
            }
        }
        // Needs the write-settings permission; a refusal throws a SecurityException, which is sent
        // as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
    }

    /**
     * The item's audio: an asset in the folder, a file, or a remote item's cached file when there
     * is one and its URL otherwise.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.url));
        }
        if (item.isRemote()) {
            File cached = new File(AudioCacheMap.EMPTY.makeFilePath(item.url));
            return cached.isFile() ? new FileInputStream(cached) : new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    /**
     * Closes the stream even when the write fails.
     */
    private static void write(byte[] audio, OutputStream out) throws IOException {
        try {
            out.write(audio);
        } finally {
            out.close();
        }
    }
}
