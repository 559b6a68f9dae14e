/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step's PlaylistStatus is kept in a
 * field and also written to private shared preferences, so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress without a service instance. The loaded or expanded
 * playlist lives in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. An EXPAND or SAVE intent works on whatever that field holds, so a load or
 * setCurrentPlaylist has to come first. A CANCEL intent is handled in onStartCommand before it is
 * queued, and it sets flags that the worker checks after each step.
 */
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

public class Audio502577_PlaylistManager extends IntentService {
	/**
	 * References to the current playlist.
	 * Valid playlist or null
	 */
	private	static	Playlist				currentPlaylist	=	null;
	/**
	 * References to the current loader.
	 * Valid or null
	 */
	private volatile	Playlist.FileTask		loader			=	null;
	/**
	 * References to the current expander.
	 * Valid or null
	 */
	private volatile	Playlist.PlaylistExpander	expander		=	null;
	/**
	 * Current status
	 */
	private	volatile	PlaylistStatus			status			=	PlaylistStatus.UNKNOWN;
	/**
	 * Whether current operation has been cancelled.
	 */
	private	volatile	boolean				cancelled		=	false;
	/**
	 * Broadcaster
	 */
	private	LocalBroadcastManager		broadcaster;
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public	Audio502577_PlaylistManager()	{
		super("Audio502577_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist from the given file.
	 */
	static	Intent	createLoadIntent(Context context, String filename) {
		Intent	intent	=	new Intent(
				"com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.LOAD", null,
				context, Audio502577_PlaylistManager.class);
		intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would use its one-day default.
		intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}

	/**
	 * Loads a playlist from the given filename.
	 * A positive maximum age rejects files older than it.
	 */
	private	Playlist	loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist	playlist	=	null;
		// The task is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while it runs.
		loader	=	new Playlist.FileTask();
		if(loader != null) {
			try {
				long	startTime	=	System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasError()) {
					// This is the file's age at the start of the load. For example, with a one-day
					// limit of 86,400,000 ms and a file written two days earlier, diff is
					// 172,800,000, which is over the limit, so the file is STALE. A negative diff
					// means the timestamp is in the future and is also stale. A limit of zero or
					// less skips the check.
					long	diff	=	startTime - loader.timestamp;
					if(maxAgeMillisecs > 0
					&& (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist	=	null;
					} else {
						playlist	=	loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					// This covers a cancelled or failed open. onHandleIntent then replaces this
					// status with CANCELLED_LOADING if a cancel flag is set.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Every failure returns null, and the status set above tells which failure it was.
		return(playlist);
	}
	
	/**
	 * Reads the playlist status from shared preferences
	 * in the given context.
	 */
	static	PlaylistStatus	readStatus(ContextWrapper context) {
		PlaylistStatus	status	=	PlaylistStatus.UNKNOWN;
		// The stored string is written only by setStatus, as a PlaylistStatus name, so valueOf can
		// map it back.
		SharedPreferences	pref	=	context.getSharedPreferences("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager", MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS")) {
			status	=	PlaylistStatus.valueOf(pref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
	 * Returns the name prefix of this module.
	 */
	public	static	String	getPrefix() {
		// The trailing dot lets callers append a name straight onto the prefix.
		return("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.");
	}
	
	/**
	 * Sets the current playlist.
	 */
	static	void	setCurrentPlaylist(Playlist playlist) {
		currentPlaylist	=	playlist;
	}
	
	/**
	 * Saves the given playlist to the given file name.
	 */
	@SuppressWarnings("deprecation")
	private	void	savePlaylist(Playlist playlist, String filename) {
		// This starts as true, so a null playlist or an empty filename skips the write and falls
		// through to the ERROR_SAVING broadcast.
		boolean	error	=	true;
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader	=	new Playlist.FileTask(playlist);
			if(loader != null) {
				try {
					// SAVED and the broadcast are reached only if write returns without an
					// IOException.
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent	intent	=	new Intent();
					intent.setAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					error	=	false;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		if(error) {					
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, which now holds ERROR_SAVING.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status
	 */
	private	void	setStatus(PlaylistStatus status) {
		// The field is set before it is persisted. commit writes synchronously, so readStatus on
		// another thread sees the new value once this returns.
		this.status	=	status;
		SharedPreferences	pref	=	getSharedPreferences("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor	editor	=	pref.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message with the given filename or the given playlist id,
	 * if either is not null.
	 */
	private	void	broadcastError(String filename, String playlistId) {
		Intent	intent	=	new Intent();
		intent.setAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever setStatus stored last, so each caller sets the status before
		// broadcasting.
		intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns a reference to the current playlist
	 */
	static	Playlist	getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Returns whether a current expanding operation is in progress
	 */
	static	boolean	isExpanding(ContextWrapper context) {
		// These checks read shared preferences, not the field, so they work from any component
		// through a context.
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether a current playlist expanding
	 * or loading operation is in progress
	 */
	static	boolean	isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status	=	readStatus(context);
		return(status == PlaylistStatus.LOADING		|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether a current playlist expanding
	 * or saving operation is in progress
	 */
	static	boolean	isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status	=	readStatus(context);
		return(status == PlaylistStatus.SAVING		|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public	void	onCreate() {
		super.onCreate();
		// The broadcaster is created here because every path in onHandleIntent needs it.
		broadcaster	=	LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public	void	onDestroy() {
		// A save that is in progress is left to finish. Only a pending or running load is flagged
		// CANCELLED.
		if(status != PlaylistStatus.SAVING && loader != null
		&& (loader.isPending() || loader.isRunning())) {
			loader.state	=	Playlist.FileTask.State.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected	void	onHandleIntent(Intent intent) {
		if(intent != null) { 
			String	action	=	intent.getAction();
			if("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String	filename		=	intent.getStringExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				long	maxAgeMillisecs	=	intent.getLongExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist	playlist	=	loadPlaylist(filename, maxAgeMillisecs);
					// cancelled is volatile because onStartCommand sets it on the main thread
					// while this worker thread is loading.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							Intent	broadcastIntent	=	new Intent();
							broadcastIntent.setAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a load that succeeds and is
							// not cancelled.
							currentPlaylist	=	playlist;
							broadcastIntent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent	broadcastIntent	=	new Intent();
							broadcastIntent.setAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared static field so this run works on one fixed
				// source.
				Playlist	sourcePlaylist		=	currentPlaylist;
				if(sourcePlaylist != null) {
					String	id					=	sourcePlaylist.id;
					// All four array ids default to 0 when absent. Resources.getStringArray throws
					// for an id that does not exist, so callers must supply each one.
					int		filesResId		=	intent.getIntExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
					int		titlesResId	=	intent.getIntExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
					int		descriptionsResId	=	intent.getIntExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int		trackTypesResId		=	intent.getIntExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String	filename			=	intent.getStringExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to "", so it passes this test. savePlaylist
					// then rejects it and broadcasts ERROR_SAVING.
					boolean	saveAfterExpanding	=	!"".equals(filename)
													&& intent.getBooleanExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist	playlist		=	null;
					// A cancel that arrives before expansion returns early, and no expander is
					// created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if(sourcePlaylist != null) {
							Resources	resources	=	getResources();
							if(resources != null) {
								expander	=	new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);
								if(expander != null) {
									String[]	files	=	resources.getStringArray(filesResId),
											titles	=	resources.getStringArray(titlesResId),
											descriptions	=	resources.getStringArray(descriptionsResId),
											trackTypes	=	resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander	currentExpander	=	expander;
									// The metadata is copied from the source so the expanded
									// playlist keeps the same description, author, genre and
									// artwork.
									currentExpander.description		=	sourcePlaylist.description;
									currentExpander.author			=	sourcePlaylist.author;
									currentExpander.genre			=	sourcePlaylist.genre;
									currentExpander.artwork			=	sourcePlaylist.artwork;
									playlist	=	currentExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// This catches a cancel that arrived while expand was running.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService sees the expanded playlist before currentPlaylist is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								Intent	broadcastIntent	=	new Intent();
								broadcastIntent.setAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist	=	playlist;
								broadcastIntent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME"));
			} else if("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel itself was already applied in onStartCommand, before this intent
				// reached the queue.
				;	// Nothing to do.
			}
		}
	}
	
	@Override
	public	int		onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches a busy
		// worker. The intent is still passed to super, so it is queued and later reaches
		// onHandleIntent as a no-op.
		if(intent != null && "com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled	=	true;
			if(loader != null) {
				loader.state	=	Playlist.FileTask.State.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
