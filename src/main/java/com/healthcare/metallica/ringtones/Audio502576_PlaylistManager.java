package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current Playlist
 * on a separate handler thread and reports the results through local
 * broadcasts.
 */
public class Audio502576_PlaylistManager extends IntentService {
    /**
     * Static so that every instance of the service and callers such as getCurrentPlaylist share
     * one Playlist; it stays set after the service is destroyed and is null until a load or expand
     * succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in memory for this instance and mirrored to SharedPreferences by setStatus, so the
     * static is* helpers can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.FileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it is never cleared for the life of this instance.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.healthcare.metallica.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.healthcare.metallica.ringtones.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.healthcare.metallica.ringtones.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.healthcare.metallica.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.healthcare.metallica.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.healthcare.metallica.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_LOADED = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = "com.healthcare.metallica.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.healthcare.metallica.ringtones.PlaylistManager.extra.STATUS";

    private static final String ACTION_ERROR = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager";

    private static final String PMPREFS_STATUS = "STATUS";

    /**
     * Creates an {@link Intent} to use as the basis for calling
     * {@link #startService(Intent)} to load a Playlist asynchronously. That
     * Playlist will be loaded regardless of its age.
     * 
     * @param context
     *            Context from which this method was called
     * @param filename
     *            Name of file from which Playlist will be loaded
     * @return Intent that loads the Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio502576_PlaylistManager.ACTION_LOAD, null, context,
                Audio502576_PlaylistManager.class);
        i.putExtra(Audio502576_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so the file loads however
        // old it is; omitting the extra gives a default of one day instead.
        i.putExtra(Audio502576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads current status from the SharedPreferences table.
     * 
     * @param context
     *            Context to use to acquire SharedPreferences
     * @return Returns a PlaylistStatus value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(Audio502576_PlaylistManager.PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        // An absent key leaves UNKNOWN; valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus name, so stored values must come from setStatus.
        if (prefs != null && prefs.contains(Audio502576_PlaylistManager.PMPREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio502576_PlaylistManager.PMPREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the one Playlist to which this class has access.
     * 
     * @param playlist
     *            Playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the class name and trailing period as a prefix.
     * 
     * @return class name and trailing period
     */
    public static String getPrefix() {
        // Must stay equal to the shared leading part of the ACTION_ and broadcast constants, which
        // callers may use to build or match action names.
        return "com.healthcare.metallica.ringtones.Audio502576.PlaylistManager.";
    }

    /**
     * Saves current Playlist to a file.
     * 
     * @param playlist
     *            Playlist to save
     * @param filename
     *            Filename to which to save the Playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate input
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so a cancel arriving during the save sets
            // state on this loader rather than on an earlier load's loader.
            this.loader = new Playlist.FileTask(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(Audio502576_PlaylistManager.this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the Playlist was saved
                    Intent i = new Intent();
                    i.setAction(Audio502576_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio502576_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(i);
                    // Returning here skips the error status and broadcast below, which run only
                    // when save threw IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Saves current status to the PlaylistManager SharedPreferences table.
     * 
     * @param status
     *            Status code
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                Audio502576_PlaylistManager.PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio502576_PlaylistManager.PMPREFS_STATUS,
                        this.status.name());
                // commit writes synchronously, so another context calling readStatus right after
                // sees the new value; apply would not guarantee that.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts information about an error with the specified {@code filename}.
     * 
     * @param filename
     *            Filename to broadcast with the error
     * @param playlistId
     *            Playlist ID to broadcast with the error
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error together with the current status
        Intent i = new Intent();
        i.setAction(Audio502576_PlaylistManager.ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read after the caller's setStatus, so the broadcast carries the specific error
        // or cancel reason.
        i.putExtra(Audio502576_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(Audio502576_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio502576_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Returns the one Playlist to which this class has access, which may be
     * null.
     * 
     * @return Current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if expanding operation is currently in progress.
     * 
     * @param context
     *            from which to use to acquire status
     * @return {@code true} if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio502576_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if loading operation is currently in progress.
     * 
     * @param context
     *            from which to use to acquire status
     * @return {@code true} if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio502576_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if saving operation is currently in progress.
     * 
     * @param context
     *            from which to use to acquire status
     * @return {@code true} if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio502576_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an IntentService.
     */
    public Audio502576_PlaylistManager() {
        super("Audio502576_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // An in-progress save is left to finish rather than cancelled, so the file is not left
        // half written.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.FileTask.State.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio502576_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio502576_PlaylistManager.EXTRA_FILENAME);
                // Without the extra a file older than 86400000 ms, one day, is treated as STALE
                // and not returned.
                final long maxAgeMillisecs = intent.getLongExtra(Audio502576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING even if a Playlist was produced, and the current Playlist
                    // is not replaced.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the loaded Playlist's filename and ID
                            Intent i = new Intent();
                            i.setAction(Audio502576_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static Playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio502576_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(Audio502576_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio502576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast that the Playlist could not be loaded, with its status
                        Intent i = new Intent();
                        i.setAction(Audio502576_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or
                        // LOADING if the loader stopped without setting one.
                        i.putExtra(Audio502576_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audio502576_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(i);
                    }
                } else {
                    // Filename was invalid
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio502576_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio502576_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(Audio502576_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio502576_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio502576_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio502576_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio502576_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this test, so save can be true with no filename;
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent
                                .getBooleanExtra(Audio502576_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                String playlistId = playlist.id;
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            // The resource IDs default to 0 when an extra is missing, and
                            // getStringArray throws Resources.NotFoundException for 0, so all four
                            // extras must be supplied.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.genre = playlist.genre;
                            this.expander.artwork = playlist.artwork;
                            // Build the expanded Playlist from the resource arrays
                            expanded = this.expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander is checked before the result so that a cancel during expand reports
                // CANCELLED_EXPANDING even if a result was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Broadcast the expanded Playlist's ID
                        Intent i = new Intent();
                        i.setAction(Audio502576_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio502576_PlaylistManager.setCurrentPlaylist(expanded);
                        i.putExtra(Audio502576_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcaster.sendBroadcast(i);
                    }
                    if (save) {
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers may see EXPANDED before the file is written.
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (Audio502576_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio502576_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audio502576_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (Audio502576_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audio502576_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread, because the worker thread may be busy in
            // onHandleIntent and would reach a queued CANCEL only after the current work ends.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.FileTask.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any running loader or expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the Playlist from the specified filename. If the file is older than
     * maxAgeMillisecs, no Playlist will be returned and PlaylistStatus will be
     * set to {@code STALE}.
     * 
     * @param filename
     *            Filename to load
     * @param maxAgeMillisecs
     *            Number of milliseconds the file may be old
     * @return Playlist object if loaded and not too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.FileTask();
        if (this.loader != null) {
            try {
                final long start = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    // Age is measured from before the load began; a negative age, a modification
                    // time in the future, counts as stale unless maxAgeMillisecs is 0 or less.
                    final long fileAge = start - this.loader.timestamp;
                    // Example: with maxAgeMillisecs 86400000 a file 90000000 ms old is STALE and
                    // null is returned, and with maxAgeMillisecs 0 it loads.
                    if (maxAgeMillisecs <= 0
                            || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        // File is younger than maxAgeMillisecs
                        playlist = this.loader.readPlaylist(Audio502576_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
