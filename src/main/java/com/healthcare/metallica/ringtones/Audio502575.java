/*
 * Runs a playlist screen for audio tracks defined in resource arrays: a RecyclerView of tracks, a
 * music-controls bar, and per-track context actions (play, track info, share, set as ringtone,
 * notification or alarm sound, cache download). onCreate either asks Audio502575_PlaylistManager
 * to load a saved playlist, when the resources describe an expandable one, or builds the playlist
 * directly from the resource arrays. PlaylistManagerReceiver then installs the delivered playlist,
 * syncs it into the bound AudioService and refreshes the list. onStart binds AudioService and
 * registers the local broadcast receivers; onStop saves the playlist, unbinds and unregisters
 * them, so both must stay paired. Shared state includes playlist, audioService, the
 * pendingType/pendingItemIndex pair carried across permission prompts, and the trackInfo fields
 * that feed the track info dialog and survive recreation through the saved instance state.
 */
package com.healthcare.metallica.ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the local Playlist and mirrors AudioService state into its views; it is its
 * own click, track-click and track-context-menu listener, so the PlaylistAdapter reports row
 * events straight back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio502575 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /** Name of preferences file for this activity */
    private static final String PREFS_NAME = "com.healthcare.metallica.ringtones.AudioActivity";

    /**
     * Key, in the activity's default preferences rather than the PREFS_NAME file, for the first
     * fully visible list row; savePlaybackState writes it and refreshPlaylistView scrolls back to
     * it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Key for the playlist's current index, written by savePlaybackState into the activity's
     * default preferences alongside the list position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Key for the playlist's playback state, stored as the enum name by savePlaybackState.
     */
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Key in the PREFS_NAME file holding a Playlist.ShuffleMode name; getSavedShuffleMode parses
     * it back with valueOf, so only names of that enum may be stored here.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Key in the PREFS_NAME file holding a Playlist.RepeatMode name, written by setRepeatMode and
     * parsed by getSavedRepeatMode with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Keys for saved instance state
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Saved-state key for lastBadHtml, the stream URL whose metadata fetch last produced no
     * listener info, so a recreated activity does not fetch from it again.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Saved-state key for pendingTrackInfoItem, the Parcelable track whose info was being fetched;
     * onCreate uses its presence to force a fresh playlist load.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Saved-state key for the vertical scroll of the track info dialog; onSaveInstanceState writes
     * it only while that dialog is showing.
     */
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Saved-state key for refreshSpinning, so a spinner requested before the options menu existed
     * is shown once onCreateOptionsMenu runs after recreation.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Saved-state key for needRefreshAction, which decides whether onCreateOptionsMenu keeps or
     * removes the refresh item.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Playlist manager actions, extras and broadcasts
    private static final String ACTION_LOAD_PLAYLIST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.action.LOAD";
    /**
     * Action asking the playlist manager to rebuild the playlist from the resource arrays named in
     * the EXTRA_*_RES_ID extras; sent by expandPlaylist.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.action.EXPAND";
    /**
     * Action asking the playlist manager to write the playlist staged with setCurrentPlaylist to
     * EXTRA_FILENAME; sent by savePlaylist.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.action.SAVE";
    /**
     * Extra naming the playlist file; load, expand and save all pass PLAYLIST_FILENAME so they act
     * on the same file.
     */
    private static final String EXTRA_FILENAME =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME";
    /**
     * Extra carrying the maximum age, in milliseconds, that loadPlaylist passes for the saved
     * playlist file: DAY_MILLISECS normally, 0 from onCreate when track info was showing or being
     * fetched.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra carrying the resource id of the track files array; the titles, descriptions and types
     * extras below carry the matching parallel arrays.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra set to true by expandPlaylist so the manager also saves what it has expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra in PLAYLIST_ERROR_BROADCAST holding a PlaylistStatus name, parsed with valueOf by
     * PlaylistManagerReceiver.
     */
    private static final String EXTRA_STATUS =
            "com.healthcare.metallica.ringtones.PlaylistManager.extra.STATUS";
    /**
     * Broadcast after a successful load; PlaylistManagerReceiver picks up the playlist from
     * Audio502575_PlaylistManager.getCurrentPlaylist.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when no usable saved playlist was loaded; the receiver answers by expanding from
     * resources.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast after expansion; handled like a load, but it also hides the refresh spinner and
     * does not trigger another save.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST =
            "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.broadcast.ERROR";

    // Audio service actions, extras and broadcasts
    private static final String ACTION_AUDIO_PLAY = "com.healthcare.metallica.ringtones.audio.action.PLAY";
    /**
     * Action of the intent used to bind AudioService in onStart.
     */
    private static final String ACTION_AUDIO_START = "com.healthcare.metallica.ringtones.audio.action.START";
    /**
     * Extra carrying the playlist index to play; the play button, playTrackAt and the play-next
     * pending intent all set it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.healthcare.metallica.ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.healthcare.metallica.ringtones.extra.PLAYER_TYPE";
    /**
     * Extra with the playlist id, put on the play-next pending intent so the service can tell
     * which playlist the index refers to.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.healthcare.metallica.ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.healthcare.metallica.ringtones.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.healthcare.metallica.ringtones.extra.TITLE";
    /**
     * Extra carrying a PendingIntent that starts a playlist load from PLAYLIST_FILENAME, attached
     * to the play-next request.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.healthcare.metallica.ringtones.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Extra in STATE_CHANGED_BROADCAST holding an AudioService.PlaybackState name, parsed with
     * valueOf.
     */
    private static final String EXTRA_STATE = "com.healthcare.metallica.ringtones.extra.STATE";
    /**
     * Extra in POSITION_CHANGED_BROADCAST holding the playback position as an int, fed straight to
     * the seek bar and TimeFormat.format.
     */
    private static final String EXTRA_SEEK_POSITION = "com.healthcare.metallica.ringtones.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.healthcare.metallica.ringtones.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE";
    private static final String STATE_CHANGED_BROADCAST = "com.healthcare.metallica.ringtones.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST =
            "com.healthcare.metallica.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST =
            "com.healthcare.metallica.ringtones.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = "com.healthcare.metallica.ringtones.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_BROADCAST = "com.healthcare.metallica.ringtones.broadcast.ERROR";

    // Audio cache service actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.healthcare.metallica.ringtones.AudioCache.action.DOWNLOAD";
    /**
     * Action sent to AudioCacheService when the cache service object is not available to delete a
     * cached file directly.
     */
    private static final String ACTION_CACHE_DELETE = "com.healthcare.metallica.ringtones.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.healthcare.metallica.ringtones.extra.FROM_URI";
    /**
     * Extra flag on a cache download intent; true for play-next, false for a plain download.
     */
    private static final String EXTRA_AUTOPLAY = "com.healthcare.metallica.ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT";

    // Ringtone service extras and broadcasts
    private static final String EXTRA_AUDIO_ITEM = "com.healthcare.metallica.ringtones.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.healthcare.metallica.ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.healthcare.metallica.ringtones.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET_BROADCAST =
            "com.healthcare.metallica.ringtones.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST = "com.healthcare.metallica.ringtones.SetRingtoneService.ERROR";

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6; onContextItemSelected also
     * handles groups 11 to 19.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_ITEM = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME_ITEM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART_ITEM = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_ITEM = 19;

    /** Dialog showing track info */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /** Progress dialog while track info is fetched */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /** Color value meaning no swatch color is available */
    private static final int NO_COLOR = -1;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000; the usual max age for loading the
     * saved playlist.
     */
    private static final long DAY_MILLISECS = 86400000L;

    private static boolean enabledFlag = true;

    /** Event category for analytics */
    private static final String EVENT_CATEGORY = "Audio";

    /** Analytics Activity type name */
    private static final String ACTIVITY_TYPE = "Audio";

    /** Request code for getting write settings permission for ringtone */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /** Name of file where playlist is saved */
    private static final String PLAYLIST_FILENAME = "Audio502575_playlist.json";

    /** Identifier of the playlist built from resources */
    private static final String PLAYLIST_ID = "Audio502575/playlist_941581_671848_502575";

    /**
     * Static, so one policy object is shared by every instance; used only by isParentReachable.
     */
    private static AndromoActivity.ActivityPolicy activityHelper =
            new AndromoActivity.ActivityPolicy();

    /** Background color of music controls toolbar */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether the title may be replaced.
     */
    private String statusText;

    /** The audio service */
    private AudioService audioService;

    /** Receiver for AudioService messages */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared by cacheServiceConnection; stays false until that connection is made.
     */
    private boolean cacheBound;

    /** Cache service */
    private AudioCacheService audioCacheService;

    /** Receiver for SetRingtoneService messages */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for PlaylistManager messages */
    private PlaylistManagerReceiver playlistReceiver;

    /** Broadcast manager to receive messages */
    private LocalBroadcastManager localBroadcastManager;

    /** Background task for synchronizing internal cache to external files */
    private CacheSyncTask cacheSyncTask;

    /** Content of dialog used to show track info */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the dialog's content; onPrepareDialog shows each section only when
     * its string is non-empty, and all of them round-trip through the saved instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line listener statistics built by showTrackInfoDialog for streams; empty for files and
     * assets.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set before GET_TRACK_INFO_DIALOG_ID is shown and cleared
     * when the fetch finishes, is cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    InfoTask trackInfoTask;

    /**
     * Stream URL whose last metadata fetch returned null; volatile because the fetch callback may
     * write it off the main thread.
     */
    volatile String lastBadHtml;

    /** True if activity has a playlist that may be expandable */
    private boolean playlistExpandable;

    /** True if playback should start once audio service is available */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /** Recycler view for playlist items */
    protected RecyclerView recyclerView;

    /**
     * Layout manager used to save and restore the first completely visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null while the menu is not created or when
     * needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the spinner should be showing; showRefreshSpinner sets it only while
     * refreshMenuItem is null, and onCreateOptionsMenu starts the spinner when it is set.
     */
    private boolean refreshSpinning;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible; cleared by its OK button and by cancel.
     */
    boolean showingTrackInfo;

    /** Playlist for this activity */
    private Playlist playlist;

    /** Playlist expander */
    private Playlist.PlaylistExpander playlistExpander;

    /**
     * The seek bar and the two time views are looked up lazily and reset to null in onStop, so
     * helpers re-run findViewById when they are null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /** Title for current track */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate then asks AccentColors for the accent.
     */
    int accentColor = -1;

    /**
     * Context-menu group (ringtone, notification or alarm) waiting on a permission prompt; -1 when
     * nothing is pending.
     */
    private int pendingType = -1;

    /**
     * Playlist index waiting with pendingType; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Single Toast reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /** Color used when tinting widgets in the music controls */
    private int defaultTint = 0xDFFFFFFF;
    // Color used when displaying pressed or selected state of widgets
    private int themeTint = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and an unbind or disconnect; used with bindingInProgress to
     * avoid binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not bind again while a
     * connection is pending.
     */
    private boolean bindingInProgress = false;

    /**
     * Feature switches for the context menu; each is checked both when the menu is built and again
     * when its item is selected.
     */
    private boolean allowRingtone = true;

    private boolean allowNotification = true;

    private boolean allowAlarm = true;

    private boolean allowShare = true;

    /**
     * Keeps the share item as an always-visible action; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /** True if title is visible; used in blink callback */
    private boolean timeVisible = false;

    /** Handles delayed action callbacks */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. The first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it refreshes the controls, hands the playlist over
     * under the rules below, and starts any auto-play requested by the launch intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; get() can yield null, which
            // is why the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The controls are refreshed before the playlist transfer, so they reflect what the
            // service was doing before this activity's playlist was considered.
            updateUiFromService();

            // A paused session of this same playlist starts the blinking time display, the same
            // cue the Paused broadcast gives.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Nothing is transferred until both sides exist; when the playlist arrives later,
            // PlaylistManagerReceiver does the transfer instead.
            if (playlist != null && audioService != null) {
                // Transfer the current playlist to the service only if the bound playlist is
                // empty or is the same as the current playlist.
                Playlist boundPlaylist = audioService.getPlaylist();

                // An empty service gets this playlist outright; if the service holds a different
                // playlist it is left alone, so another screen's playback is not replaced.
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    // The bound playlist is empty, so just transfer to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(boundPlaylist)) {
                    // The bound playlist is the same as the current playlist. Update
                    // the activity to use the playlist that's bound to the service.
                    playlist = boundPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(boundPlaylist);
                    }
                }

                // autoPlayTrack takes precedence over autoPlayPending; either one fires once and
                // is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons read the saved preference values, not the service, so they agree with what
            // onClick toggles from.
            updateShuffleIcon(getSavedShuffleMode());

            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service to select and load its cache
     * data files by name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio502575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The expander is dropped together with the cache service.
            playlistExpander = null;
        }
    };

    /** Blinks the current time while playback is paused */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and current-time text, and reposts itself every
     * 1000 ms while the service reports playing; once playback stops the loop ends until
     * updateUiFromService posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position; the text then falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus a parenthesised list of the artist, album
     * and year that are present, then the URL for remote items. Example: title "Song", artist "A",
     * no album, year "1999" on a remote item at u gives "Song (A, 1999) u". With no title the URL
     * alone is used; a null item gives an empty string. The result is always wrapped in the
     * listening_to string resource.
     */
    @SuppressWarnings("LocalVariableMayBeFinal")
    private String describeItem(AudioItem item) {
        String trackInfo = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String trackTitle = item.title;
            String artistName = item.artist;
            String albumName = item.album;
            String albumYear = item.year;

            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = albumYear != null && albumYear.length() > 0;

            // The nested branches put ", " only between fields that are present, so no empty or
            // doubled separators appear.
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";

                if (hasArtist) {
                    trackTitle += artistName;
                    if (hasAlbum) {
                        trackTitle += ", " + albumName;
                        if (hasYear) {
                            trackTitle += ", " + albumYear;
                        }
                    } else if (hasYear) {
                        trackTitle += ", " + albumYear;
                    }
                } else if (hasAlbum) {
                    trackTitle += albumName;
                    if (hasYear) {
                        trackTitle += ", " + albumYear;
                    }
                } else if (hasYear) {
                    trackTitle += albumYear;
                }
                trackTitle += ")";
            }

            if (item.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.url;
            }

            trackInfo = trackTitle;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackInfo = item.url;
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Asks for external storage permission before setting a tone. The pending pair is stored first
     * so the permission result can resume the operation. If the system suggests showing a
     * rationale, a confirm dialog is shown and OK requests the permission; Cancel or back clears
     * the pending pair. If permission is already granted the tone is set at once.
     */
    private void requestStoragePermissionAndSet(int nextType, int nextItemIndex) {
        pendingType = nextType;
        pendingItemIndex = nextItemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which is a context-menu
                                        // group id; onRequestPermissionsResult maps it back to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio502575.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        nextType);
            }
        } else {
            // Only the ringtone, notification and alarm groups map to an action here; any other
            // value just clears the pending pair.
            switch (nextType) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setItemAsTone(nextItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsTone(nextItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setItemAsTone(nextItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing loadMaxAge through; the
     * answer comes back as PLAYLIST_LOADED_BROADCAST or PLAYLIST_NOT_LOADED_BROADCAST to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long loadMaxAge) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                this,
                Audio502575_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                loadMaxAge);
        startService(intent);
    }

    @SuppressWarnings("LocalVariableMayBeFinal")
    private void showTrackInfoDialog(final AudioItem item, final ListenerInfo listenerInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String NEWLINE = System.getProperty("line.separator");

                    // A null or ListenerInfo.empty() value (compared by reference) means no stream
                    // metadata, so only the item title is used; otherwise the stream's song title,
                    // when non-empty, follows after a blank line.
                    if (listenerInfo == null || listenerInfo == ListenerInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        trackInfoTitle =
                                listenerInfo.getSongTitle().length() > 0?
                                        item.title + NEWLINE + NEWLINE + listenerInfo.getSongTitle() :
                                        item.title;
                    }

                    String shoutcastMetadata;
                    if (listenerInfo == null || listenerInfo == ListenerInfo.empty()) {
                        shoutcastMetadata = "";
                    } else {
                        // streamStatus 0 is reported as offline and any other value as online; the
                        // five lines are joined with the platform line separator.
                        String status =
                                getString(listenerInfo.streamStatus != 0?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String currentListeners =
                                getString(
                                        R.string.metadata_current_listeners,
                                        listenerInfo.currentListeners,
                                        listenerInfo.uniqueListeners);
                        String peakListeners =
                                getString(
                                        R.string.metadata_peak_listeners,
                                        listenerInfo.peakListeners);
                        String maxListeners =
                                getString(
                                        R.string.metadata_max_listeners,
                                        listenerInfo.maxListeners);
                        String bitRate =
                                getString(
                                        R.string.metadata_bitrate,
                                        listenerInfo.bitrate);
                        shoutcastMetadata =
                                status + NEWLINE +
                                        currentListeners + NEWLINE +
                                        peakListeners + NEWLINE +
                                        maxListeners + NEWLINE +
                                        bitRate;
                    }
                    trackInfoShoutcast = shoutcastMetadata;

                    // Artist, album and year are cleared for streams, so those sections stay
                    // hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on tints the button with defaultTint; sequential or anything else restores the
     * normal icon and tints it with themeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: // If shuffle is on then display highlighted button
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL: // Shuffle is not on
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("LocalVariableMayBeFinal")
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist boundPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !boundPlaylist.isSameContent(playlist))) {
                boundPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the new mode is stored before any later
        // getSavedShuffleMode call reads it.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the icon per mode: repeat-one uses its own drawable; off and unknown modes use
     * themeTint, while repeat-one and repeat-all use defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the icon, persists
     * the mode name, and shows message when non-empty; menu callers pass null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            editor.putString(KEY_REPEAT_MODE, repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons; it tells OK from Cancel by the which argument, and the
     * cancel listener covers dismissal with back or an outside tap.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this playlist;
     * playback of another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** True if the cache service has a file at the given cache path */
    private boolean cachedFileExists(String filePath) {
        // Checks the real file path the cache service maps filePath to; false when the service is
        // missing or the path is null or empty.
        return audioCacheService != null &&
                filePath != null &&
                filePath.length() > 0 &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True when url is non-null and differs from the last stream URL whose metadata fetch returned
     * nothing; onPrepareDialog uses it to skip fetching from that stream again.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /** Start activity for request to change permission */
    private void requestWriteSettingsAndSet(int nextType, int nextItemIndex) {
        pendingType = nextType;
        pendingItemIndex = nextItemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the permission dialog
                                Intent launchIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app's own
                                // package.
                                launchIntent.setData(Uri.parse(
                                        "package:com.healthcare.metallica.ringtones"));
                                startActivityForResult(launchIntent, WRITE_SETTINGS_REQUEST);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Brings the service's playlist in line with a newly loaded playlist */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Makes the service play newPlaylist. Unless the service already holds the activity's
        // current playlist object, a service playlist that is not the same playlist makes this
        // return without changes. Otherwise the service's current item is located in newPlaylist,
        // first as an item and then by URL, and made current there, so a reloaded list keeps
        // pointing at the playing track. The playback state is copied over and the new playlist
        // installed.
        if (audioService != null && newPlaylist != null) {
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.logDebugInfo();
                if (!boundPlaylist.isIdentical(playlist)) {
                    if (!boundPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = boundPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current; otherwise the position is looked up from that
                    // item.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(boundPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that found nothing yields -1, which isValidIndex rejects, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Show a toast */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Update the colors based on the theme of the current app */
    private void applyThemeColors(int darkVibrantSwatchRgb) {
        // NO_COLOR takes the tint from the toolbar theme's text color when that theme attribute
        // resolves to something other than 0; a swatch color is used directly. When the attribute
        // does not resolve, the previous defaultTint stays.
        if (darkVibrantSwatchRgb == NO_COLOR) {
            int themeAttr = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeTextColor = ThemeAttrs.getThemeValue(this, themeAttr);
                defaultTint = ThemeAttrs.getThemeColor(themeTextColor);
            }
        } else {
            defaultTint = darkVibrantSwatchRgb;
        }

        // themeTint starts equal to defaultTint and is replaced by the theme's swatch color when
        // the toolbar theme resolves; it is used for the shuffle and repeat indicators only.
        themeTint = defaultTint;
        int themeAttr = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int themeTextColor = ThemeAttrs.getThemeValue(this, themeAttr);
            themeTint = ThemeAttrs.getSwatchColor(themeTextColor, defaultTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultTint);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid and item present,
     * item not a stream, and for ringtones that the device has telephony. Each failure shows its
     * own long toast; only when all pass is the item sent to SetRingtoneService with the playlist
     * folder and the type.
     */
    private void setItemAsTone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.playerMode.isStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                EXTRA_AUDIO_ITEM,
                                item);
                        intent.putExtra(
                                EXTRA_AUDIO_FOLDER,
                                playlist.folder);
                        intent.putExtra(
                                EXTRA_RINGTONE_TYPE,
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes itemIndex current in the local playlist, hands the playlist to the service and sends
     * the service's play action for that index. The item comes from the adapter, so nothing
     * happens when the adapter is missing or has no such row, or when the service is not
     * connected.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItemAt(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    EXTRA_TRACK_INDEX,
                    itemIndex);
            startService(intent);
            // Nulling the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind;
            // onServiceConnected then refreshes the UI. A bound service is refreshed at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUiFromService();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Lower-cases the category and appends "_event": "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
        }
        return ringtoneTypeName;
    }

    /**
     * Stores the text in statusText even when the view is not found, so the value is still saved
     * in instance state and used in later comparisons.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /** Expands resources into a full playlist */
    private void expandPlaylist() {
        // Stages an empty playlist carrying this activity's id, saved modes and owner with the
        // manager, then asks the manager service to fill it from the four parallel resource arrays
        // and save it to PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED_BROADCAST; the
        // spinner stays until that or an expand error.
        Intent intent = new Intent(
                ACTION_EXPAND_PLAYLIST,
                null,
                getApplicationContext(),
                Audio502575_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Playlist expandPlaylist = playlistBuilder.build();
        // The staged playlist is handed over through a static setter rather than in the intent, so
        // it must be set before startService.
        Audio502575_PlaylistManager.setCurrentPlaylist(expandPlaylist);
        intent.putExtra(
                EXTRA_FILES_RES_ID,
                R.array.Audio502575_track_files);
        intent.putExtra(
                EXTRA_TITLES_RES_ID,
                R.array.Audio502575_track_titles);
        intent.putExtra(
                EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio502575_track_descriptions);
        intent.putExtra(
                EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio502575_track_types);
        intent.putExtra(
                EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps the playlist into it, then
     * scrolls to the saved list position. It then runs any auto-play request, but only when the
     * service is stopped or is paused on a different playlist, so running playback of this
     * playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio502575));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist boundPlaylist = audioService.getPlaylist();
                final boolean isMatching = playlist.isSameAs(boundPlaylist);
                final boolean isStopped = audioService.isStopped();
                final boolean isPaused = audioService.isPaused();
                // Example: service paused on this same playlist means isPaused is true and
                // isMatching is true, so the track is not started; stopped always starts it.
                if (isStopped || (isPaused && !isMatching)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the conditions above prevented playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist boundPlaylist = audioService.getPlaylist();
                final boolean isMatching = playlist.isSameAs(boundPlaylist);
                final boolean isStopped = audioService.isStopped();
                final boolean isPaused = audioService.isPaused();
                if (isStopped || (isPaused && !isMatching)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes, separate from the activity's
     * default preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when unset. The fallbacks to the playlist,
     * then the service, then OFF apply only when no preferences object is returned; valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
                prefs != null?
                        Playlist.RepeatMode.valueOf(
                                prefs.getString(
                                        KEY_REPEAT_MODE,
                                        Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for shuffle, defaulting to SEQUENTIAL when the key is
     * unset.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
                prefs != null?
                        Playlist.ShuffleMode.valueOf(prefs.getString(
                                KEY_SHUFFLE_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Persists the first completely visible row (0 when no row is complete) and, when a playlist
     * exists, its playback state and current index. Nothing is written while layoutManager is
     * null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is connected and isSameAs reports its playlist as this activity's
     * playlist; used to decide whether service state and broadcasts apply to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M changing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE blocks ringtone
     * actions.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return
                telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, refreshSpinning records the request so onCreateOptionsMenu can
     * start the spinner; with an item, expanding its action view shows the spinner.
     */
    private void showRefreshSpinner() {
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Resets the seek bar to 0 and the current time to 0:00; does not touch the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and clears the pending request, so a later
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist it enables
     * seeking, sets the range and times from the service, installs the seek listener and restarts
     * the progress loop while playing. Otherwise it disables and zeroes the controls, shows the
     * no_track title, stops the blink and redraws the list.
     */
    private void updateUiFromService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title has been shown yet or the
                    // shown one is the no_track placeholder, so text from broadcasts such as error
                    // messages is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second poll; progressUpdater keeps it going only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic setProgress calls from the poll and
                // broadcasts have fromUser false and are ignored. A drag while another playlist
                // plays moves only the displayed time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stages the current playlist with the manager through its static setter and asks the service
     * to save it to PLAYLIST_FILENAME; the staging must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                ACTION_SAVE_PLAYLIST,
                null,
                this,
                Audio502575_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        Audio502575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a blink that ended on an invisible phase
     * does not leave the time hidden; does nothing while the time view has not been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onTrackClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared policy with the theme name "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the local playlist before the play intent, so play always
                // starts this screen's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Without a playlist index 0 is sent.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved preference value, not from the playlist field, so the button
            // stays consistent with the icon after recreation.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        int itemIndex = menuItem.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.playerMode.isStream();
                        // Storing the item and showing the progress dialog starts the fetch:
                        // onPrepareDialog for GET_TRACK_INFO_DIALOG_ID reads pendingTrackInfoItem
                        // and launches the matching info task.
                        pendingTrackInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (allowRingtone) {
                    // Tone actions pass through two gates in order: the write-settings right
                    // (Android M and later), then external storage permission; each gate resumes
                    // the next with the stored pending pair.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // describeItem always wraps its text in listening_to, so the share
                            // text holds at least that phrase.
                            String audioState = describeItem(item);
                            if (audioState.length() == 0) {
                                audioState = getString(R.string.listening_to, AccentColors.getAccentName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioState);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_PLAY_NEXT:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Play-next works only for cacheable, non-stream items: a PendingIntent that
                    // plays this index on AudioService, carrying the playlist id, manager key
                    // prefix, title and a nested playlist-load PendingIntent, is handed to the
                    // cache download.
                    if (item != null && item.isCacheable() && !item.playerMode.isStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play request and the nested load request are registered separately.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playPendingIntent = new Intent(
                                ACTION_AUDIO_PLAY,
                                null,
                                this,
                                AudioService.class);
                        playPendingIntent.putExtra(
                                EXTRA_TRACK_INDEX,
                                itemIndex);
                        playPendingIntent.putExtra(
                                EXTRA_PLAYER_TYPE,
                                0);
                        if (playlist != null) {
                            playPendingIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                        }
                        playPendingIntent.putExtra(
                                EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio502575_PlaylistManager.getKeyPrefix());
                        if (!TextUtils.isEmpty(title)) {
                            playPendingIntent.putExtra(
                                    EXTRA_TITLE,
                                    title);
                        }
                        Intent loadIntent = Audio502575_PlaylistManager.buildLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        playPendingIntent.putExtra(
                                EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playPendingIntent,
                                0);
                        // With no PendingIntent the download is not started and an error toast is
                        // shown.
                        if (pendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service downloads directly; otherwise the same request
                        // goes as an intent with autoplay set, which starts AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    item.url,
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    EXTRA_FROM_URI,
                                    item.url);
                            intent.putExtra(
                                    EXTRA_AUTOPLAY,
                                    true);
                            intent.putExtra(
                                    EXTRA_AUTOPLAY_INTENT,
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Plain downloads use the same eligibility test as play-next but carry no
                    // autoplay intent.
                    if (item != null && item.isCacheable() && !item.playerMode.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.url);
                        } else {
                            intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    EXTRA_FROM_URI,
                                    item.url);
                            intent.putExtra(
                                    EXTRA_AUTOPLAY,
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancel needs a connected cache service; without one the choice is silently
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_PLAY_ITEM:
            case CONTEXT_MENU_GROUP_RESUME_ITEM:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // selectable; otherwise nothing is sent.
                    boolean canControl =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isSelectable(itemIndex);
                    if (canControl) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null) {
                    boolean canControl =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isSelectable(itemIndex);
                    if (canControl) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_RESTART_ITEM:
                if (audioService != null && playlist != null) {
                    boolean canControl =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isSelectable(itemIndex);
                    // Restart rewinds playback only when this playlist is playing, and in either
                    // case resets the stored cache progress for the row's URL to 0 when the cache
                    // service is connected; the list is redrawn only if something was reset.
                    boolean needRefresh = false;

                    if (canControl) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.urlAt(itemIndex),
                                    0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.urlAt(itemIndex),
                                0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            intent = new Intent(
                                    ACTION_CACHE_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    EXTRA_FROM_URI,
                                    item.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Called when activity is first created */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio502575_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the stub's own id, so R.id.music_controls later finds the
            // inflated layout in onToolbarSwatchReady.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            // If inflation returns nothing, the stub is hidden so the controls area takes no
            // space.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The rows below all tolerate a layout without a given button; only the RecyclerView is
        // assumed to exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getAccent(this);
        }

        // True when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it makes the load below pass a max age of 0.
        boolean hasTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the optional "AutoPlayTrack" index from the launch intent; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off here; only an explicit AutoPlayTrack index can start
        // playback.
        autoPlayPending = false;
        // Skips starting another load while the manager is already loading or expanding, so a
        // recreated activity waits for the running request instead of sending a second one.
        if (!Audio502575_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio502575_track_types,
                    R.array.Audio502575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after rotation with the track info dialog showing, loadMaxAge is 0; a
                // plain launch passes DAY_MILLISECS, 86,400,000.
                final long loadMaxAge =
                        showingTrackInfo || hasTrackInfo ? 0 : DAY_MILLISECS;
                loadPlaylist(loadMaxAge);
            } else {
                // Load non-expandable playlist
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = PLAYLIST_ID;
                Playlist.Builder resourceBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Audio502575_track_files,
                        R.array.Audio502575_track_titles,
                        R.array.Audio502575_track_descriptions,
                        R.array.Audio502575_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // The non-expandable list is ready immediately, so the view is filled here without
                // waiting for a broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else { // List is being loaded or is being expanded
            // With no saved state the expandable flags are recomputed from resources; with saved
            // state the values restored above are kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio502575_track_types,
                        R.array.Audio502575_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio502575_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // First coloring uses theme colors; onToolbarSwatchReady recolors when a swatch arrives.
        applyThemeColors(NO_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return trackInfoBuilder.create();
            }
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Initialize the context when the options menu is first created */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class overload that takes it with a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Handle destruction of activity */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /** Handles click of menu item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the list position before the refresh replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String audioState = "";
                // Share text prefers the service's current track: its title when it is not the
                // no_track placeholder, plus the URL for remote items. Without a service track it
                // falls back to the local current item, then to the accent name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        audioState = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioState.length() > 0) {
                            audioState += " ";
                        }
                        audioState += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioState = describeItem(playlist.getItem());
                }
                if (audioState.length() == 0) {
                    audioState = getString(R.string.listening_to, AccentColors.getAccentName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioState);

                startActivity(intent);
                handled = true;
            } break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /** Called when activity is paused */
    @Override
    protected void onPause() {
        // Saves list position and playback state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /** Called when the given dialog is about to be shown */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Skipped when the dialog is not meant to be showing or was not created through
                // onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling before layout would have no room to move.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            } break;
            case GET_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingTrackInfoItem;
                // Without a pending item (for example after cancel) the progress dialog is removed
                // on a later loop pass, since it cannot be removed while it is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    break;
                }
                if (item.playerMode.isStream()) {
                    // A stream whose URL failed before skips the network fetch and shows the
                    // dialog with empty listener info.
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.Callback metadataCallback = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadataFetched(ListenerInfo listenerInfo) {
                                if (listenerInfo == null) {
                                    // A null result records the URL as failed, so isNewHtml skips
                                    // this stream next time; the dialog is still shown with what
                                    // the item has.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfoDialog(item, listenerInfo);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.url);
                    } else {
                        showTrackInfoDialog(item, ListenerInfo.empty());
                    }
                    break;
                }

                // File and asset tracks report title, artist, album and year through one callback;
                // an empty title falls back to the item's own title.
                pendingTrackInfoItem = item;
                FileInfoTask.Callback callback = new FileInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final String title, final String artist,
                                            final String album, final String year) {
                        // The fetch state is cleared right away on the callback; the dialog switch
                        // is posted to the handler so it runs on the main thread.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path prefixes a non-empty playlist folder: folder "tones" and
                        // url "a.mp3" give "tones/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(getAssets().openFd(path));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(item, ListenerInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Any item that is neither a stream nor an asset is read by URL.
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(item.url);
            } break;
            default:
                break;
        }
    }

    /** Called when needed to prepare the options menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuValue;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuValue = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuValue = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuValue = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(menuValue);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Called with the result of the request to get permission to read or write */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /** Called when returning to activity */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio502575_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand again from resources
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Provides objects to be retained across a configuration changes */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called when saving state */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // See onCreate() for setting of corresponding state variables.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /** Handle start of activity */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // The two flags keep onStart from binding again while a bind from playTrackAt or an
        // earlier start is still pending or active.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(
                    ACTION_AUDIO_START,
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    EXTRA_PLAYER_TYPE,
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(STATE_CHANGED_BROADCAST);
            audioFilter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            audioFilter.addAction(POSITION_CHANGED_BROADCAST);
            audioFilter.addAction(TRACK_CHANGED_BROADCAST);
            audioFilter.addAction(AUDIO_ERROR_BROADCAST);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter(RINGTONE_SET_BROADCAST);
            actionFilter.addAction(RINGTONE_ERROR_BROADCAST);
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            actionFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            actionFilter.addAction(PLAYLIST_SAVED_BROADCAST);
            actionFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            actionFilter.addAction(PLAYLIST_ERROR_BROADCAST);
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }

        // Redraws immediately; before the service connects this shows the disabled, no_track
        // state.
        updateUiFromService();
    }

    /** Handle stop of activity */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio502575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while the bind is still pending, since a bindService call was made in that
        // case.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    /** Called when a toolbar swatch is available */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // Set background color of music controls
        if (toolbarSwatch != NO_COLOR) {
            toolbarColor = toolbarSwatch;

            LinearLayout musicControlsView =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Handle receiving broadcasts from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_BROADCAST.equals(action)) {
            } else if (RINGTONE_ERROR_BROADCAST.equals(action)) {
            }
        }
    }

    /** Handle receiving broadcasts from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to playlist manager broadcasts. Loaded and expanded both install the manager's
         * current playlist with the saved repeat and shuffle modes, sync it into the service and
         * refresh the list and icons; a load also saves the playlist again and refreshes the
         * controls. Not-loaded triggers an expand from resources; an expand error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before playlist is replaced, so it checks the service against the old
                // playlist: true when the service has none or holds the same one this screen
                // showed.
                boolean serviceNeedsNewPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist theNewPlaylist = Audio502575_PlaylistManager.
                        getCurrentPlaylist();
                if (theNewPlaylist != null) {
                    // The playlist's stored modes are overwritten with the saved preferences, so
                    // the user's last choice wins over whatever the file held.
                    playlist = theNewPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Save newly loaded playlist
                    savePlaylist();

                    // The service gets the new playlist again here, even when
                    // syncPlaylistWithService returned early because the service playlist was not
                    // the same as the new one.
                    if (serviceNeedsNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUiFromService();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // Without a usable saved file the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean serviceNeedsNewPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist theNewPlaylist = Audio502575_PlaylistManager.
                        getCurrentPlaylist();
                if (theNewPlaylist != null) {
                    playlist = theNewPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (serviceNeedsNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expand broadcast even when the manager had no
                // playlist to deliver.
                hideRefreshSpinner();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            } else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /** Handle broadcasts from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Handle broadcasts from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (STATE_CHANGED_BROADCAST.equals(action)) {
                // The state name is parsed with valueOf; Preparing resets the progress, Stopped
                // clears the title unless it already shows no_track, Playing redraws from the
                // service, and Paused starts the time blink. The list is redrawn after every state
                // change.
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateUiFromService();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the title is not that placeholder, the new text is blanked instead, so a late
                // text update does not bring a title back after stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if (TRACK_CHANGED_BROADCAST.equals(action)) {

            } else if (AUDIO_ERROR_BROADCAST.equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Synchronizes the cache status of playlist items with the files on disk */
    final class CacheSyncTask extends AsyncTask {

        Audio502575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean connected =
                        ConnectivityChecker.isConnected();
                boolean couldDownloadFiles =
                        ConnectivityChecker.allowDownloads();

                // With a service connected the loop also updates play states; without one only
                // file existence is checked.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // track so no item here is taken as current.
                    AudioItem currentTrack = isPlayingThisPlaylist?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isReady(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A retained record is released when the device is offline or the
                                // file is gone; a downloaded record becomes retained if the file
                                // is there or is reset to NONE if not. Either change counts as a
                                // data change.
                                if (cacheItem.retained) {
                                    // Retained file is released when it no longer exists
                                    if (!(connected &&
                                            activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setRetained(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File has been downloaded, but it may have been deleted since
                                    // then.
                                    if (connected &&
                                            activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(url, true);
                                    } else { // File has been deleted
                                        activity.audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-enqueued only when downloads are allowed and
                                // the item is still cacheable and not a stream.
                                if (couldDownloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    // This is a queued download item
                                    if (item.isCacheable() && !item.playerMode.isStream()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    // Marked as playing, but it is not the current track
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isReady(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Same file check as the loop above: retained files that still
                                // exist are skipped, and non-retained records other than
                                // DOWNLOADED are skipped.
                                if (cacheItem.retained) {
                                    // Retained file is released when it no longer exists
                                    if (connected &&
                                            activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // File has been downloaded, but it may have been deleted
                                    // since then.
                                    if (connected &&
                                            activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(url, true);
                                    } else { // File has been deleted
                                        activity.audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was released, retained or reset, so
                                // dataChanged reports real changes.
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean; onPostExecute casts it back.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (isCancelled()) {
                return;
            }

            if (dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
