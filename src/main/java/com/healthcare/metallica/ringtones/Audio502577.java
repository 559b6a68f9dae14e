/*
 * Drives a music player screen: it shows a playlist of tracks in a RecyclerView, binds to
 * AudioService in onStart and unbinds in onStop, and turns button taps, seek-bar drags and
 * context-menu picks into intents sent to that service. The playlist is built from resource arrays
 * or, when it is expandable, comes from Audio502577_PlaylistManager, which is asked to load,
 * expand or save it and replies through local broadcasts handled by PlaylistManagerReceiver.
 * Player state comes back through AudioServiceReceiver, which updates the title, the times, the
 * play/pause buttons and the paused blink. Setting a track as ringtone, notification or alarm
 * sound first passes the write-settings and storage permission checks, carrying the request in
 * pendingRequestCode and pendingItemIndex, and then hands the item to SetRingtoneService. Shuffle
 * and repeat choices are stored in shared preferences and copied onto both the local playlist and
 * the service's playlist.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so the PlaylistAdapter built in refreshList sends row events back to this
 * activity.
 */
public class Audio502577 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about reachability under
     * the "material" key.
     */
    private static AndromoActivity.ActivityPolicy parentPolicy = new AndromoActivity.ActivityPolicy();
    /**
     * Starts at -1, meaning not resolved yet; onCreate then fills it from AccentColors. Its
     * display name is the fallback share text when no track text can be built.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, and -1
     * means no request is pending. The code survives the permission dialog and the system settings
     * round trip, so onActivityResult and onRequestPermissionsResult can finish the job.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound. It is -1 whenever
     * pendingRequestCode is -1, and every path that ends a request clears both fields together.
     */
    private int pendingItemIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text written to the title view. It is kept even when the view is missing, saved in
     * the bundle, and compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioService audioService;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * ARGB tint for enabled controls. It starts as near-opaque white and is replaced by
     * applyThemeColor once the theme or the toolbar swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators that are off. applyThemeColor derives it from the
     * toolbar theme, or sets it equal to activeColor when the theme has none.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This lets onStart avoid
     * a second bind and lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate clears it,
     * and each path that acts on it clears it again.
     */
    private boolean pendingRefresh;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog; refreshViews fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is reset to 0 for each new
     * track and restored after recreation so the reader returns to the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown in dialog 2. Each one is saved to and restored from
     * the instance bundle, so an open dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners clear it. It decides
     * whether refreshViews and onSaveInstanceState touch the dialog views.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched behind the progress dialog (id 3). It is saved under
     * "GettingTrackInfo", so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The fetch task that is running, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when the result is shown.
     */
    InfoTask infoTask;
    /**
     * URL of the last stream whose metadata fetch returned nothing; hasNewHtml uses it to skip
     * fetching that URL again. It is volatile because it is written from the fetch callback and
     * read elsewhere.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist must be built through the playlist manager rather than straight from
     * resources. It is saved across recreation and decides whether onRestart reloads and onStop
     * saves.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of onServiceConnected
     * or refreshList runs first with both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item whose action view acts as a spinner. It is null until
     * onCreateOptionsMenu runs, or when the menu drops refresh; in that case startRefreshAnimation
     * only records progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once refreshItem is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private AudioCacheApi pendingRequest;
    protected RecyclerView recyclerView;
    /**
     * Phase of the paused blink: the next blinker run shows the time when this is true and hides
     * it when false.
     */
    private boolean blinkOn = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Built when the activity object is constructed, on the main thread, so runnables posted to it
     * from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The view fields below are looked up lazily and cached. onStop clears trackTitleView and
     * seekBar, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the AudioService binding requested in onStart or playTrackAt, reconciles the
     * service's playlist with the local one, then applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. Later steps check audioService for
            // null, so they cope with a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A service already paused on this playlist resumes the blinking time, so the screen
            // matches the player after a rotation or a return to the activity.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no tracks gets the local playlist, positioned at the start and
                // without auto-play, so nothing begins playing just because the activity bound.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and gives it to the adapter. Rows and controls then
                    // follow the service's current index and state instead of a stale copy.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // An explicit auto-play request wins over pendingRefresh; both flags are cleared
                // so the same start cannot happen again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are refreshed last, after any playlist swap above, so they reflect the
            // stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so
            // calls made through it after a disconnect reach whatever object it still refers to.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio502577_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position about once a second. It reposts itself only while the service
     * reports playing and the seek bar exists, so the loop stops by itself on pause or stop, and
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report; the time text then falls
                // back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Posting through the seek bar ties the callback to the view's message queue;
                // onStop clears the field, which ends the loop at its next run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track: the title, then the album, artist and year that
     * are present in parentheses, then the URL for remote tracks. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". A track without a title uses
     * its URL alone, or an empty string, inside the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist and year is
                // non-empty, and the commas go only between the parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    status = title + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        status += artist;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                }
                else {
                    status = title;
                }
                // Remote tracks also carry their URL, separated by a space, so a shared message
                // points at the stream or file.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.url;
                }
            }
            else {
                // With no title, the URL stands in for the whole text; with neither title nor URL
                // the status stays empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    status = item.url;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult
     * complete it later from those fields. When storage access is already granted, codes 1, 2 and
     * 3 map to the ringtone, notification and alarm types, any other code does nothing, and the
     * pending fields are cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation first; OK asks for
            // the permission, and Cancel, back or a tap outside drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes the field rather than the argument, but both hold the same
                            // code because the method stored it at entry.
                            ActivityCompat.requestPermissions(Audio502577.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
            }
            else {
                // The grant or denial arrives in onRequestPermissionsResult under the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns without clearing the pending fields; they must survive until the permission
            // result or the dialog choice arrives.
            return;
        }

        // From here on storage access is granted.
        switch (requestCode) {
        case 1:
            setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAs(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Asks the playlist manager to load the saved playlist, accepting a saved copy
    // up to the given age.
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager service takes the saved file's name and the accepted age in milliseconds;
        // onCreate passes one day normally and 0 when track info was showing or being fetched. The
        // manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.LOAD", null,
                this, Audio502577_PlaylistManager.class);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME",
                "Audio502577_playlist.json");
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the info dialog for a stream, called from the metadata fetch callback or directly. The
     * work is posted to the handler so the dialogs are touched on the UI thread: the progress
     * dialog 3 is removed, the text fields are filled and dialog 2 is shown. Artist, album and
     * year are blanked because only the listener statistics are available for a stream.
     */
    void showTrackInfo(final AudioItem item, final ListenerInfo info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // The empty marker is compared by identity, so only the shared
                    // ListenerInfo.empty() instance or null counts as no data.
                    if (info == null || info == ListenerInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        // A song title from the stream goes under the track title after a blank
                        // line: "Radio" with song "Tune" becomes "Radio", an empty line, then
                        // "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;
                        // A non-zero streamStatus counts as online; the remaining lines show
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line.
                        String shoutcastStatus = getString(info.streamStatus != 0 ?
                           R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcastStatus + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the track info fetch that the progress dialog, 3, stands for.
     */
    void dismissProgress() {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * Starts the newly set track info at its top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on tints the button with the active color and keeps its current drawable. Sequential
     * restores the shuffle icon and uses the inactive tint. Any other mode does the same as
     * sequential and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the optional toast. The local list is reshuffled
     * whenever shuffle is chosen. The service's list is reshuffled only when there is no local
     * list or isSameContent reports that it differs from the local one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        Playlist svcList = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcList.isSameContent(playlist) : true)) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // a ShuffleMode constant would make an old stored value fail to parse.
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a following read of the preference already sees
                // the new mode.
                editor.commit();
            }
        }
        // The options-menu paths pass null and get no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Off shows the repeat icon with the inactive tint, one-track shows the repeat-one icon with
     * the active tint, and all-tracks shows the repeat icon with the active tint. Any other mode
     * shows the repeat icon inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode as its enum name under REPEAT_MODE, which is where getRepeatMode reads it
     * from.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and taps outside, so every way of closing the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is on this playlist, play otherwise. Playback of another playlist therefore still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the path the cache service builds for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any URL except null and the last stream whose metadata fetch came back empty, so
     * that one stream is not fetched again until another fetch succeeds.
     */
    private boolean hasNewHtml(String uri) {
        return uri == null ? false : !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow system settings changes. OK opens the system page for this package
     * with request code 50, and onActivityResult then continues with the saved code and index.
     * Cancel, back or a tap outside drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.healthcare.metallica.ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Attach the playlist to the player service, keeping the track the service is on
     * when the service already plays the same playlist.
     */
    private void attachToService(Playlist pl) {
        // Does nothing unless there is both a bound service and a playlist. When the service holds
        // a different playlist that is neither identical nor isSameAs the new one, the method
        // returns without touching the service.
        if (audioService != null && pl != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.logDebugInfo();
                // Callers pass the playlist field itself, so this identity check is effectively
                // against pl; an identical object already carries the service's position and needs
                // no copying.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSameAs(pl)) {
                        return;
                    }
                    // The service's own list index is trusted only if the item there matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // list by item and then by URL. For example, a service on item "b.mp3" whose
                    // index went stale finds "b.mp3" at index 1 and moves the new list there.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that cannot be resolved (-1) or is out of range leaves the new
                    // list's cursor where it was.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copies the service's play, pause or stop state so rows and savePosition see the
                // real state.
                pl.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the same one; either way the service
            // switches to the new object and starts from index 0.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so quick successive messages replace each other's text
     * instead of queueing up; null or empty messages are ignored.
     */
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

    /**
     * Tints the player controls. An itemColor of -1 means taking the color from the toolbar theme;
     * when the theme reference resolves to 0, activeColor stays as it was. The inactive color is a
     * swatch derived from the theme and the active color, or the active color itself when no theme
     * is found. Time and title texts and play, pause, prev and next take the active color, while
     * the shuffle and repeat indicators take the inactive one.
     */
    private void applyThemeColor(int itemColor) {
        if (itemColor == -1) {

            // Get item color from the theme.
            int themeResId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                itemColor = ThemeAttrs.getThemeColor(
                        ThemeAttrs.getThemeValue(this, themeResId));
                activeColor = itemColor;
            }
        }
        else {
            activeColor = itemColor;
        }

        // Calculate inactive color
        inactiveColor = activeColor;
        int themeResId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getSwatchColor(
                    ThemeAttrs.getThemeValue(this, themeResId), activeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * a phone. Each failure shows a long toast; on success SetRingtoneService receives the item,
     * the playlist folder and the type, and its result is broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.playerMode.isStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.healthcare.metallica.ringtones.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.healthcare.metallica.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.healthcare.metallica.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor to the index, then, if the adapter has an item there and a service
     * exists, gives the service the playlist and starts its play action with the track index.
     * Without a service or an item only the local cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItemAt(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.healthcare.metallica.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // A play requested before the binding completes also binds with the same intent;
            // onServiceConnected then refreshes the controls, otherwise they are refreshed right
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, and every
     * caller here passes one of the three constants.
     */
    private String getTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text even when the title view cannot be found, so it is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the seek bar to 0 and the current time to 0:00; used when playback stops.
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators read the stored modes, not the playlist fields, so they show what the user
     * last chose.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // on tablets, show ringtone only if it has a phone
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // result from write settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { // Back key pressed - call super.onBackPressed()
        // for default handling or implement specific behavior

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.healthcare.metallica.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
               }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null service, so audioService can
                // be used here without another check.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips whatever the user chose last, even
                // if the playlist object was replaced since.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int sourceId = item.getItemId();
        if (sourceId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 all check write-settings access first and only then storage access, so a
        // user is never asked for storage before settings access is held.
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(1, sourceId);
                }
                else {

                    // Show settings dialog and exit if not given access.
                    requestWriteSettingsPermission(1, sourceId);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(2, sourceId);
                }
                else {

                    // Show settings dialog and exit if not given access.
                    requestWriteSettingsPermission(2, sourceId);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(3, sourceId);
                }
                else {

                    // Show settings dialog and exit if not given access.
                    requestWriteSettingsPermission(3, sourceId);
                }
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                String currentTrackShareText;
                Intent shareIntent = null;
                // The share text is built like buildNowPlayingText and falls back to the accent
                // name when it comes out empty; the chooser starts only when an item was found.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(sourceId);
                    if (selectedItem != null) {
                        currentTrackShareText = buildNowPlayingText(selectedItem);
                        if (currentTrackShareText.length() == 0) {
                            currentTrackShareText = getString(R.string.listening_to,
                                    AccentColors.getAccentName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackShareText);
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(sourceId);
                if (selectedItem != null) {
                    selectedItem.playerMode.isStream();
                    // The track is stored before showDialog(3), because onPrepareDialog reads
                    // pendingTrack to start the fetch.
                    pendingTrack = selectedItem;
                    showDialog(3);
                }
            }
            break;
        case 11:
            // Only cacheable, non-stream tracks qualify. The service play intent is wrapped in a
            // PendingIntent together with the track index, playlist id, manager prefix, optional
            // title and a PendingIntent that reloads the playlist, so the download can start
            // playback once it finishes.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(sourceId);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.playerMode.isStream()) {
                    final int autoplayRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = selectedItem.title;

                    // AutoPlay intent to play the track.
                    Intent autoplayIntent = new Intent("com.healthcare.metallica.ringtones.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.TRACK_INDEX", sourceId);
                    autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio502577_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.TITLE", trackTitle);
                    }

                    final Intent loadIntent = Audio502577_PlaylistManager.createLoadIntent(this, "Audio502577_playlist.json");
                    autoplayIntent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    final PendingIntent autoplayPiService = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                    if (autoplayPiService != null) {
                        // A bound cache service gets the download call directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the same URL
                        // and auto-play PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url, false, true, autoplayPiService);
                        }
                        else {
                            Intent i = new Intent(
                                "com.healthcare.metallica.ringtones.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            i.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", selectedItem.url);
                            i.putExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", true);
                            i.putExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY_INTENT", autoplayPiService);
                            startService(i);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        // Reached only when the PendingIntent could not be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Queues a download without auto-play, again only for cacheable non-stream tracks,
            // either directly or through a DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(sourceId);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.playerMode.isStream()) {
                    if (cacheService != null) {
                        cacheService.enqueueDownload(selectedItem.url);
                    }
                    else {
                        Intent i = new Intent(
                            "com.healthcare.metallica.ringtones.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        i.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", selectedItem.url);
                        i.putExtra("com.healthcare.metallica.ringtones.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; without one this does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(sourceId);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.url);
                }
            }
            break;
        case 14:
        case 15:
            playTrackAt(sourceId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause, and stop below, act only when the service is on this playlist and the row is
            // selectable, so they never interrupt playback of another playlist.
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(serviceList);
                if (isThisPlaylist && playlist.isSelectable(sourceId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(serviceList);
                if (isThisPlaylist && playlist.isSelectable(sourceId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            // Rewinds the track: the service seeks to 0 when it is on this playlist, and the
            // cached progress for the row's URL is reset to 0 when the cache service is bound. The
            // list is redrawn only if one of these happened.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                Playlist serviceList = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(serviceList);
                if (isThisPlaylist && playlist.isSelectable(sourceId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(sourceId), 0);
                    }
                    changed = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.urlAt(sourceId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(sourceId);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selectedItem.url);
                    }
                    else {
                        Intent i = new Intent(
                            "com.healthcare.metallica.ringtones.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        i.putExtra("com.healthcare.metallica.ringtones.extra.FROM_URI", selectedItem.url);
                        startService(i);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // Called when Android first creates this activity - put any
        // initialization here

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio502577_activity_title);
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control layout keeps the id from its own root instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getAccent(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog and title state saved in onSaveInstanceState; the refresh flags come
        // back too, so the menu and spinner match the state before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info dialog that was open or loading makes the later load accept no saved
            // copy older than 0 ms instead of one day.
            gettingTrackInfo = showingTrackInfo || pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Check if refresh animation was running
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only a later path that sets it can trigger a start at track 0.
        pendingRefresh = false;

        // Only load or build the playlist here if the playlist manager is not
        // already loading or expanding it.
        if (!Audio502577_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio502577_track_types, R.array.Audio502577_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch accepts a saved playlist up to one day old
                // (86,400,000 ms); a recreation with track info involved passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                // The playlist contents are loaded from the local resource arrays.
                final Playlist.Builder builder = new Playlist.Builder(this);
                // Same id as expandPlaylist uses for the manager-built list.
                builder.id = "Audio502577/playlist_941581_671848_502577";
                final Playlist.Builder resourceBuilder = builder.withResources(this,
                    R.array.Audio502577_track_files,
                    R.array.Audio502577_track_titles,
                    R.array.Audio502577_track_descriptions,
                    R.array.Audio502577_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built list starts with the stored shuffle and repeat modes, so the
                // indicators and the playlist agree.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are worked out here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio502577_track_types, R.array.Audio502577_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding gets the spinner shown; PLAYLIST_EXPANDED or an
            // expanding error stops it.
            if (Audio502577_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the current orientation as the last one we checked.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme color to the player controls.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final AlertDialog.Builder builder;
        switch (dialogId) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo, so refreshViews and
                        // onSaveInstanceState stop touching the dialog views.
                        showingTrackInfo = false;
                    }
                })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            return builder.create();
        case 3: {
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling is acted on only while a fetch runs; removeDialog then discards
                    // the dialog, so the next request builds a fresh one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return pd;
        }
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Goes through the superclass's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {

        // This activity is not a detail activity.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isParentReachable(this, "material");
    }

    @Override
    protected void onDestroy() { // The final call you receive before your activity is destroyed - release
        // resources as needed

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.refresh:
        {
            // The scroll position is saved before the list is rebuilt, so refreshList can scroll
            // back to it.
            savePosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.share:
        {
            String currentTrackShareText = "";
            // Prefers the service's current track: its title unless it is the no_track
            // placeholder, plus the URL of a remote item. Without a track on the service, the
            // local playlist's current item is described instead.
            if (audioService != null && audioService.hasTrack()) {
                String currentTrackTitle = audioService.getTitle();
                if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                        !currentTrackTitle.equals(getString(R.string.no_track))) {
                    currentTrackShareText = getString(R.string.listening_to, currentTrackTitle);
                }
                AudioItem currentTrackItem = audioService.getCurrentItem();
                if (currentTrackItem != null && currentTrackItem.isRemote()) {
                    if (currentTrackShareText.length() > 0) {
                        currentTrackShareText += " ";
                    }
                    currentTrackShareText += currentTrackItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentTrackItem = playlist.getItem();
                currentTrackShareText = buildNowPlayingText(currentTrackItem);
            }
            // When nothing could be described, the text falls back to the accent color's name
            // inside the listening_to string.
            if (currentTrackShareText.length() == 0) {
                currentTrackShareText = getString(R.string.listening_to, AccentColors.getAccentName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackShareText);
            startActivity(shareIntent);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {

            // Pass menu action if none of the above apply.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the track info fields while it shows.
     */
    void refreshViews() {
        // Does nothing unless dialog 2 is open and its view exists. The title always shows, with a
        // placeholder when empty; each other section shows its heading, divider and text only when
        // it has text and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView nameText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (nameText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    nameText.setText(trackInfoTitle);
                }
                else {
                    nameText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after layout, when the description has a
                        // height and the saved offset can be reached.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case 2:
            refreshViews();
            break;
        case 3: {
            final AudioItem metadataTrack = pendingTrack;
            if (metadataTrack != null) {
                if (metadataTrack.playerMode.isStream()) {
                    String uri = metadataTrack.url;
                    // A stream whose last fetch came back empty skips the network and shows its
                    // info with the empty marker straight away.
                    if (hasNewHtml(uri)) {
                        pendingTrack = metadataTrack;
                        final MetadataFetchTask.Callback streamListener = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadataFetched(final ListenerInfo info) {
                                // Success clears the remembered failure and an empty answer
                                // records this URL, so the next request for it skips fetching.
                                if (info != null && info != ListenerInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                else {
                                    lastBadHtml = uri;
                                }
                                showTrackInfo(metadataTrack, info);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        infoTask = fetchTask;
                        fetchTask.execute(uri);
                    }
                    else {
                        showTrackInfo(metadataTrack, ListenerInfo.empty());
                    }
                    break;
                }
                pendingTrack = metadataTrack;
                final FileInfoTask.Callback tagListener = new FileInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        // The tag callback posts to the handler so the dialog changes happen on
                        // the UI thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    infoTask = null;
                                    pendingTrack = null;
                                    // An empty or null tag title falls back to the playlist's
                                    // title for the track; the artist, album and year tags are
                                    // shown as they come.
                                    trackInfoTitle = title != null && !title.isEmpty() ? title : metadataTrack.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = metadataTrack.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (metadataTrack.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String filename = metadataTrack.url;
                        String folder = playlist.folder;
                        // For example, folder "tracks" and URL "a.mp3" open asset "tracks/a.mp3",
                        // while a null or empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ?
                                folder + "/" + filename :
                                filename;
                        assetTask.execute(getAssets().openFd(assetPath));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(metadataTrack, null);
                                }
                            });
                        }
                    }
                    break;
                }
                // Tracks that are neither streams nor assets are read from their URL by
                // FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(tagListener);
                infoTask = fileTask;
                fileTask.execute(metadataTrack.url);
            }
            else if (handler != null) {
                // Posting the removal lets the current show call finish before the empty progress
                // dialog is taken away.
                handler.post(new Runnable() {
                    public void run() { removeDialog(3); }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMainItem;
        SubMenu shuffleSubMenu;
        MenuItem shuffleItem;
        MenuItem repeatMainItem;
        SubMenu repeatSubMenu;
        MenuItem repeatItem;
        int resId;
        shuffleMainItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMainItem != null) {
            shuffleSubMenu = shuffleMainItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        repeatMainItem = menu.findItem(R.id.repeat_mode);
        if (repeatMainItem != null) {
            repeatSubMenu = repeatMainItem.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    // OFF and any unknown mode both check the "off" entry.
                    resId = R.id.repeat_mode_off;
                    break;
                }
                repeatItem = repeatSubMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() { // Called when the activity will start again from the beginning after it has
        // stopped (i.e. after onStop() was called)

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio502577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.healthcare.metallica.ringtones.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.healthcare.metallica.ringtones.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.healthcare.metallica.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.healthcare.metallica.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.healthcare.metallica.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio502577_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A connection that is still pending is unbound too, so no binding outlives the stop.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int itemColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(itemColor);
    }

    @Override
    protected void onUserLeaveHint() { // Called when the user has chosen via UI to leave the activity
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * False when either the service or the local playlist is missing; otherwise it compares the
     * two with isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check for permission to change system settings
     * <p>
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a phone
     * radio, counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the spinner animation, now, or deferred if the menu isn't
     * ready yet.
     * <p>
     */
    private void startRefreshAnimation() {
        // progressWhenReady ends up true only when the menu item is not there yet, and
        // onCreateOptionsMenu then starts the spinner.
        boolean progressOnNext = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            progressOnNext = true;
        }
        progressWhenReady = progressOnNext;
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Update now playing title, times, seek bar and play/pause buttons
     * from the player service.
     * <p>
     */
    private void updatePlayerControls() {
        // The seek bar is looked up anew on each call. When the service is on this playlist and
        // has a track, the bar's maximum becomes the duration, the title is set if none or only
        // the placeholder shows, and -1 position or duration show 0:00. If playing, the progress
        // loop starts. Otherwise everything is disabled and reset to the placeholder and the list
        // is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    String currentTimeText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormat.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTimeText = TimeFormat.format(totalDuration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //============================================================================================================
    // Audio Cache stuff below here.
    //============================================================================================================

    /**
     * Asynchronous task to sync the cache with current playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Must be set before execution; doInBackground reads it without a null check.
         */
        Audio502577 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist pl = activity.playlist;
            boolean changed = false;

            if (pl != null && activity.cacheService != null) {
                boolean connected = ConnectivityChecker.isConnected();
                boolean downloadsAllowed = ConnectivityChecker.allowDownloads();
                if (activity.audioService != null) {
                    final boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentItem is acted on below only together with isThisPlaylist, so a
                    // track on another playlist is never marked as playing.
                    final AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it at the next track.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String sourceUri = item.url;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isReady(sourceUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.retained) {
                                    boolean fileExists = connected && activity.cachedFileExists(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.cacheService.setRetained(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = connected && activity.cachedFileExists(cacheItem.filePath);
                                    if (fileExists) {
                                        activity.cacheService.setRetained(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When downloads are allowed, queued downloadable non-stream items are
                                // queued again.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.playerMode.isStream()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                             cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused; a stopped service leaves the entry as set
                            // above.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; playback states are left
                    // untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String sourceUri = item.url;
                            if (activity.cacheService.isReady(sourceUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.retained) {
                                    boolean fileExists = connected && activity.cachedFileExists(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.cacheService.setRetained(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = connected && activity.cachedFileExists(cacheItem.filePath);
                                    if (fileExists) {
                                        activity.cacheService.setRetained(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when a run that was not cancelled changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.healthcare.metallica.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.STATE");
                intent.getIntExtra("com.healthcare.metallica.ringtones.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows the placeholder.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change the rows are redrawn so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.healthcare.metallica.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the broadcast, defaulting to 0, instead of being read
                    // from the service.
                    int progress = intent.getIntExtra(
                            "com.healthcare.metallica.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.healthcare.metallica.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real title that is still
                // showing is blanked instead, so the old title does not linger after a stop; for
                // example, stopped with "Song" showing and text "Song" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.healthcare.metallica.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.healthcare.metallica.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.healthcare.metallica.ringtones.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it has none or already plays this one.
                boolean forceSetCurrentTrack = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the swap so the manager's list takes the user's
                // shuffle and repeat choice rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio502577_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back with its new modes and position.
                    savePlaylist();
                    if (forceSetCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Request expansion.
                expandPlaylist();
            }
            else if ("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // As for a load, this is worked out before playlist is replaced, so the comparison
                // is against the list the activity had before the expansion.
                boolean forceSetCurrentTrack = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio502577_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // No save is started here; expandPlaylist already asked the manager to save
                    // after expanding.
                    if (forceSetCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local name hides the statusText field. valueOf needs the STATUS extra to
                // hold the exact name of a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.healthcare.metallica.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.healthcare.metallica.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Show the playlist in the list, scroll to the saved position and start
     * a requested track when the service is idle or on another playlist.
     * <p>
     */
    private void refreshList() {
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only point it at the current playlist.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio502577));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the position to the last one we saved on exit.
        int index = 0;
        // Uses the activity's own preference file, where savePosition stores "listIndex"; shuffle
        // and repeat live in a separate file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An auto-play request starts its track only when the service is stopped, or paused on
            // another playlist, so it never interrupts something already playing; the request is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh the method ends here and pendingRefresh stays as it
                // is.
                if (!pendingRefresh) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.healthcare.metallica.ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf never yields null, so the playlist,
     * then service, then OFF fallback applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void stopBlinking() {
        // Forcing the view visible after stopping keeps a blink that ended on its hidden phase
        // from leaving the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible (NO_POSITION, as with
     * an empty list), along with the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager before the service starts, since the SAVE action saves
     * the manager's current playlist to the given file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.SAVE", null,
                this, Audio502577_PlaylistManager.class);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME",
                "Audio502577_playlist.json");
        Audio502577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying the id, the stored modes and the owner,
     * together with the resource array ids it fills it from. The manager saves the result
     * afterwards and answers with PLAYLIST_EXPANDED or an error, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio502577_PlaylistManager.class);
        final Playlist.Builder plBuilder = new Playlist.Builder(this);
        plBuilder.id = "Audio502577/playlist_941581_671848_502577";
        plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        plBuilder.ownerName = getClass().getName();
        Audio502577_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502577_track_files);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502577_track_titles);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502577_track_descriptions);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502577_track_types);
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.FILENAME",
                "Audio502577_playlist.json");
        intent.putExtra("com.healthcare.metallica.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

}
