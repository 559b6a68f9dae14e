/*
 * Plays a playlist's tracks through one MediaPlayer at a time. It is driven by start intents
 * (PLAY, PAUSE, STOP, PREV, NEXT) and by the MediaPlayer's callbacks, and it reports each change
 * as a local broadcast. A PLAY for a playlist the service does not hold sends that playlist's load
 * intent and records the wanted id and track; the loaded playlist comes back through
 * onPlaylistLoaded on the main thread, and only the one with the pending id is played. Starting a
 * track releases the old player, builds a new one and prepares it asynchronously, and onPrepared
 * then takes audio focus and starts it.
 */
package com.healthcare.metallica.ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of its playlist with a MediaPlayer, following the playlist's order
 * and repeat mode, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Playing and Paused are the only states in which getPosition, getDuration and seekTo reach
     * the player; Preparing runs from startTrack until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.healthcare.metallica.ringtones.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.healthcare.metallica.ringtones.broadcast.";
    static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.healthcare.metallica.ringtones.extra.";
    /**
     * A PLAY without this extra reads -1, which play treats as invalid and replaces with
     * startIndex.
     */
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    /**
     * setState always sends 0 here.
     */
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** The running service, which the playlist managers' hooks hand loaded playlists to. */
    private static AudioService instance;

    /** The track PLAY starts when its intent names no valid one. */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Playlist playlist;
    /**
     * Null while Stopped and after releasePlayer; each track gets a new MediaPlayer rather than
     * reusing this one.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Resume when audio focus comes back after a pause that the loss of focus caused. */
    private boolean autoPlay;
    /**
     * Id of the playlist a PLAY is waiting for, null when none waits; pendingTrackIndex is the
     * track to play once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Set last, so the static hooks only reach a service whose broadcast and audio managers
        // already exist.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player and gives up audio focus before the hooks lose the instance.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, so it matches no branch and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is started only when both the id and the load intent are given and the held
            // playlist has another id; otherwise the index plays in the playlist already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played once the manager that the load intent starts hands over that playlist.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // The manager this starts later hands the playlist to onPlaylistLoaded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the waiting request, so no later hand-over
                    // starts playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing, Paused or Stopped does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A result of -1 means there is no track to move to, and playback is left as it is.
            if (playlist != null && playlist.previous() != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Hands the service a playlist a manager loaded; plays it when a PLAY waits for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call this on their worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where onStartCommand also writes the pending fields, so
                // the two never interleave.
                AudioService service = instance;
                // A playlist with another id, one nobody waits for, or any hand-over after the
                // service is destroyed is dropped.
                if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Handled exactly like a load: it plays only if its id is the one a PLAY waits for.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Resumes the paused track at index, or starts the track (startIndex when index is invalid). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 from an intent without TRACK_INDEX becomes startIndex; if startIndex
        // is invalid too, the check below fails and nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // Resumes in place only when paused on that very track; any other index, or a PLAY for the
        // track already playing, starts the track from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            start();
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player and its audio focus go first, so no more than one MediaPlayer exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing, TRACK_CHANGED and the new title go out before the source is set, so a failing
        // source is followed by Stopped and then ERROR.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        try {
            // Asset urls are opened under the playlist's folder through the asset manager;
            // absolute paths and http(s) urls are passed to setDataSource as they are.
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.url));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once the player has been given it.
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Returns at once; onPrepared later starts playback, or onError calls fail.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void start() {
        // Focus is requested on every start, including a resume from Paused, and its result is not
        // checked.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // With no current item, getTitle gives the no-track text and hasTrack and isStreaming
        // return false.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports the error, so the screens show its message after blanking the title. */
    private void fail() {
        stop();
        broadcastManager.sendBroadcast(newBroadcast(ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_could_not_get_selected_item)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Focus is given up only when a player existed, so a second call does nothing.
            audioManager.abandonAudioFocus(this);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step, so a playlist taken from getPlaylist
            // reports it too.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(newBroadcast(STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as the track is prepared, without waiting for another PLAY.
        start();
    }

    /** At the end of a track: the next one in the playlist's order and repeat mode, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist apply its repeat mode; -1 means it has no next track, and
        // the player stops.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != -1) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastManager.sendBroadcast(newBroadcast(POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only after a pause that a transient loss caused, and only if nothing has
            // played or stopped since.
            if (autoPlay && state == PlaybackState.Paused) {
                start();
            }
        } else if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Only AUDIOFOCUS_LOSS clears autoPlay; a transient loss sets it, so the next GAIN
            // resumes. A loss while not playing leaves autoPlay unchanged.
            autoPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.playerMode.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Title of the current track, or the "no track" text. */
    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the current track in ms, -1 when none is ready. */
    public int getPosition() {
        // Preparing counts as not ready, since the position is only asked for once onPrepared has
        // run.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 when none is ready. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks while Preparing or Stopped are dropped; a finished seek is reported by
        // onSeekComplete as POSITION_CHANGED.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
