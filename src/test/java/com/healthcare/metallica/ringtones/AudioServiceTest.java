/*
 * Drives AudioService through the start commands and binder the screens use, and reads its
 * behaviour back from the local broadcasts it sends. setUp records every broadcast into sent,
 * creates the service, takes the instance out of its binder and gives it a playlist of the three
 * Audio502575 tracks. Each test sends commands with send, then moves the main looper's clock
 * forward with idle so playback can reach its scheduled ends and errors. It then checks the
 * recorded states and texts through states and last, or queries the service and playlist directly.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player, driven by the intents and binding the screens use; every track lasts one second. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast in the order it arrived; tests clear it so that a later phase is
     * checked on its own.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Pre-incremented for each command, so every start command carries a new id, as Android gives
     * them.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): every source prepares at once and lasts 1000 ms,
        // so idle(1500) always crosses exactly one track end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioService.STATE_CHANGED, AudioService.NOW_PLAYING_TEXT_CHANGED,
                AudioService.POSITION_CHANGED, AudioService.TRACK_CHANGED, AudioService.ERROR)) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Takes the very instance the controller created out of its binder, so direct calls and
        // command intents act on one object.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
        // The playlist is set before any command, so PLAY with an index refers to these tracks.
        playlist = playlist("Audio502575/playlist_test");
        service.setPlaylist(playlist);
    }

    /** The service and the test's receiver leave, so later tests do not hear them. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the service ends its player and any scheduled playback events before the next
        // test.
        controller.destroy();
    }

    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio502575_track_files,
                R.array.Audio502575_track_titles, R.array.Audio502575_track_descriptions,
                R.array.Audio502575_track_types);
        builder.id = id;
        return builder.build();
    }

    private void send(Intent intent) {
        // Flags 0 and a fresh id reach onStartCommand; idle(0) then runs the main-looper tasks due
        // now without moving the clock.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void send(String action, int index) {
        send(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private static void idle(int millis) {
        // Advances the paused main looper's clock by millis and runs everything scheduled within
        // it, such as the shadow player's completion or error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the EXTRA_STATE of each STATE_CHANGED broadcast, in order, with repeats kept.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Keeps overwriting value, so the result is the extra of the latest matching broadcast, or
     * null if none matched.
     */
    private String last(String action, String extra) {
        String value = null;
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                value = intent.getStringExtra(extra);
            }
        }
        return value;
    }

    @Test
    public void playsEachTrackToItsEndAsTheRepeatModeSays() {
        // Index 2 is the last of the three tracks, and under the default repeat mode nothing
        // follows it.
        send(AudioService.ACTION_PLAY, 2);
        assertEquals("Low G", last(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        // 1500 ms passes the track's end at 1000 ms, so playback stops instead of preparing
        // another track.
        idle(1500);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertFalse(service.hasTrack());

        sent.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end at 1000 ms prepares the same track again, which is why Preparing
        // and Playing appear twice.
        send(AudioService.ACTION_PLAY, 1);
        idle(1500);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals("tone_e4.wav", service.getCurrentItem().url);

        // Clock trace: track 1 restarted at 1000 ms and is 500 ms in. Its next end comes at 2000
        // ms, inside the next idle, and moves to index 2. That track ends at 3000 ms and wraps to
        // 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEquals(2, playlist.getCurrentIndex());
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The playlist's own playbackState is expected to follow the service's state.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pausesAndResumesTheSameTrack() {
        send(AudioService.ACTION_PLAY, 0);
        // The position reads 300 because the clock moved 300 ms into the one-second track.
        idle(300);
        send(AudioService.ACTION_PAUSE, -1);
        // The 2000 ms spent paused would pass the track's end if it were still playing; the
        // position stays at 300.
        idle(2000);
        assertTrue(service.isPaused());
        assertEquals(300, service.getPosition());

        // PLAY with the current index resumes without preparing again: the position is unchanged
        // and no second Preparing state appears.
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        // A passing loss of audio focus pauses until focus comes back, unless the user paused.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the service registered when it asked for audio focus on playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // With auto-play off and a pause sent as a command, regaining focus must leave playback
        // paused.
        service.setAutoPlay(false);
        send(AudioService.ACTION_PAUSE, -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        // send idles with no preparation delay, so each track is already playing when the next
        // command arrives.
        send(AudioService.ACTION_PLAY, 0);
        // NEXT from index 0 plays index 1; PREV then returns to index 0.
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("tone_e4.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        send(AudioService.ACTION_PREV, -1);
        assertEquals("tone_c4.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void reportsASourceThatFails() {
        // An asset that cannot be opened.
        service.setPlaylist(playlist("Missing/playlist_test"));
        // The folder comes from the id's first part (PlaylistTest checks this), so these tracks
        // point into a folder without the assets. PLAY then reports this string and stays stopped.
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                last(AudioService.ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());

        // A player error while playing.
        sent.clear();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Schedules MEDIA_ERROR_UNKNOWN 200 ms into playback; the error occurs inside idle(500)
        // below.
        info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The provider is consulted when a source is set, so the playlist is set again before PLAY
        // picks up the failing info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        service.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0);
        idle(500);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        // One failure must yield exactly one ERROR broadcast besides the stop.
        assertEquals(1, sent.stream().filter(intent -> AudioService.ERROR.equals(intent.getAction())).count());
    }

    @Test
    public void playsAPlaylistOnlyOnceItsManagerHasLoadedIt() throws Exception {
        String id = "Audio502575/playlist_941581_671848_502575";
        // Writes a playlist with the new id to the file that the manager's load intent names.
        new Playlist.FileTask(playlist(id)).write(app, "Audio502575_playlist.json");
        Intent loadIntent = Audio502575_PlaylistManager.buildLoadIntent(app, "Audio502575_playlist.json");
        // The service holds a different playlist, so PLAY with this id must wait and fire the
        // pending intent, leaving playback stopped.
        send(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, loadIntent, 0)));
        assertTrue(service.isStopped());
        // A fired PendingIntent.getService shows up as a started service with the load intent's
        // action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());

        // Runs the manager on that intent until it broadcasts PLAYLIST_LOADED; idle(0) then lets
        // the waiting player react.
        PlaylistManagerTest.run(Audio502575_PlaylistManager.class, Audio502575_PlaylistManager.getKeyPrefix(),
                started, "PLAYLIST_LOADED");
        idle(0);

        assertEquals(id, service.getPlaylist().id);
        // Index 1 from the earlier PLAY is honoured once the playlist arrives, so the second track
        // plays.
        assertEquals("tone_e4.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }
}
