/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers such as getStatus and isExpanding can
 * check progress without the service instance. Results go out as local broadcasts, and the loaded
 * or expanded playlist is kept in a static field shared with callers. Cancel intents act in
 * onStartCommand instead of waiting in the work queue.
 */
package com.healthcare.metallica.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502575_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.healthcare.metallica.ringtones.Audio502575";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String KEY_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.healthcare.metallica.ringtones.PlaylistManager.extra.";

	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = KEY_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String STATUS_PREF = "STATUS";

	/**
	 * One day, 86,400,000 ms; the product fits in an int, so it is exact before widening to long.
	 * Used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.FileTask mLoader;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never cleared, so any later load or expand that passes its input
	 * checks in this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Audio502575_PlaylistManager() {
		super("Audio502575_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio502575_PlaylistManager.ACTION_LOAD, null,
							  context, Audio502575_PlaylistManager.class);
		intent.putExtra(Audio502575_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio502575_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null; open errors, staleness and exceptions each
	 * set a status for the not-loaded broadcast. Example with the one-day limit: a timestamp 25
	 * hours old gives age 90,000,000 > 86,400,000, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		mLoader = new Playlist.FileTask();
		if (mLoader == null) {
			return null;
		}

		Playlist result = null;
		// Shadows the field; ERROR_LOADING is what a general IOException leaves. The time is
		// captured before open, so time spent opening does not count toward the age.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		try {
			long now = System.currentTimeMillis();
			mLoader.open(this, filename);
			if (mLoader.isCancelled() || mLoader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - mLoader.timestamp;
			if (maxAgeMillis > 0) {
				// A negative age means the file's timestamp is later than now; it counts as stale
				// like an over-age file.
				if (age < 0 || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			result = mLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent's cancel check, so it receives
			// it even if the load is then reported as cancelled.
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(status);

		return result;
	}

	/**
	 * Reads the persisted status, so it reports the last value written even after the service
	 * stops; nothing stored gives UNKNOWN, and a stored name matching no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * ERROR broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Intent broadcastIntent;
			mLoader = new Playlist.FileTask(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first and commit writes synchronously, so a broadcast sent right after,
	 * and any preference reader, sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status field as EXTRA_STATUS, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
			// Cancel a pending or running load unless a save is in progress.
			mLoader.state = Playlist.FileTask.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load, so a cancel arriving while loadPlaylist runs overrides
				// even a successful result, replacing FRESH with CANCELLED_LOADING.
				if (cancelled || (mLoader != null && mLoader.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed or cancelled load keeps the previous
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The field holds the status loadPlaylist set, such as STALE or NOT_FOUND,
					// telling receivers why nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = playlist.id;

				// An absent ID defaults to 0, which getStringArray cannot resolve and answers with
				// Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// A null filename also passes this test, so the flag is still read; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander expander = expandTask;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Catches a cancel that onStartCommand delivered while expand was running.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after EXPANDED is broadcast, moving the status on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onHandleIntent for one intent at a time on its worker thread, but
		// this runs on the main thread as each intent arrives, so a cancel reaches the running
		// task at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// The cancel intent still goes to super and is queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
