/*
 * Launches the Audio502576 screen as the launcher does and checks it against the live player
 * reached through host.audio: listing, playback, seeking, modes, tone setting, sharing and track
 * info. Each test starts a new screen in setUp, and tearDown destroys it. Helpers that act on the
 * screen call host.runServices afterwards, and awaitPlaying and awaitTrackInfo wait through
 * host.await for results that come later. restartWithStream puts a one-stream playlist in the
 * player between destroying the screen and starting a new one, so the stream info tests have a
 * stream row to long-press. Unlike the other screen's test, this one registers no broadcast
 * receiver; tone-setting tests wait on the system's default tone instead.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The third screen, started as the launcher starts it, with the real player and services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio502576Test {
    /**
     * Gives the application, the player through host.audio.get(), and the helpers to run queued
     * work and wait for conditions.
     */
    private Host host;
    private ActivityController<Audio502576> controller;
    private Audio502576 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Storage is not mounted here; the tone test mounts it itself because it is the only test
        // that writes files.
        start(launch());
    }

    private Intent launch() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio502576.class);
    }

    private void start(Intent launch) throws Exception {
        // setup() moves the activity to resumed and visible, so the list and menus exist once this
        // returns.
        controller = Robolectric.buildActivity(Audio502576.class, launch).setup();
        screen = controller.get();
        // Lets the player binding and any service the launch started finish before the test looks
        // at the screen.
        host.runServices();
    }

    /** Restarts the screen while the player holds this screen's playlist with one live stream. */
    private void restartWithStream(String url) throws Exception {
        // Destroys the old screen first, so the new playlist is already in the player when the
        // next screen binds to it.
        controller.pause().stop().destroy();
        host.audio.get().setPlaylist(new Playlist.PlaylistExpander(
                "Audio502576/playlist_941581_671848_502576", "Radio").expand(new String[]{url},
                new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{"stream"}).build());
        start(launch());
    }

    /** Ends the screen, so its receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Needed because the screen's receivers are registered with the app-wide
        // LocalBroadcastManager and would remain after the test.
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        // Rows are read with getChildAt, which matches the adapter position only while the list
        // starts at its top; all three rows fit.
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String nowPlaying() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void menu(int id) throws Exception {
        // Clicks through the activity's options menu and then runs the queued work, so the player
        // has acted when this returns.
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int row, int entry) throws Exception {
        host.choose(list().getChildAt(row), screen.getString(entry));
    }

    private void awaitPlaying(String title) throws Exception {
        // Waits for both the player playing and the title shown, because the screen updates after
        // the player starts.
        host.await(() -> host.audio.get().isPlaying() && title.equals(nowPlaying()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    private View awaitTrackInfo() throws Exception {
        // The dialog must exist, hold the info layout and be showing; the progress dialog shown
        // earlier has no title field.
        host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // The scroll view holds every info field, so tests look fields up from it.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void startsWithTheScreensTracks() throws Exception {
        assertEquals("Middle Tones", screen.getTitle().toString());
        assertEquals("No track", nowPlaying());
        assertEquals(3, list().getChildCount());
        assertEquals("Middle A", text(list().getChildAt(0), R.id.title));
        assertEquals("A one second tone at 659 Hz", text(list().getChildAt(2), R.id.description));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTheTrackTheLaunchAsksFor() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack 2 asks the screen to play row 2 as it starts, which is "Middle E".
        start(launch().putExtra("AutoPlayTrack", 2));
        awaitPlaying("Middle E");
    }

    @Test
    public void playsAndControlsTracks() throws Exception {
        list().getChildAt(1).performClick();
        awaitPlaying("Middle C");

        host.click(screen, R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        awaitPlaying("Middle C");

        host.click(screen, R.id.next);
        awaitPlaying("Middle E");
        host.click(screen, R.id.prev);
        awaitPlaying("Middle C");

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would, so the screen seeks the
        // player to 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.runServices();
        assertTrue(host.audio.get().getPosition() >= 600);
        // At least 600, since playback may have moved on by the time it is read.
        assertTrue(seekBar.getProgress() >= 600);

        menu(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", nowPlaying());
    }

    @Test
    public void setsShuffleAndRepeatOfThePlayer() throws Exception {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        // The menu reverses the indicator's choice, showing that both controls act on the same
        // player setting.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());

        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
    }

    @Test
    public void aStopAfterThePlayerWentAwayUnbindsItAndTheNextStartBindsIt() {
        host.restartAfterThePlayerWentAway(controller);
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage is mounted and permission granted up front, so no request dialog stops the loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Middle A", "Middle C", "Middle E"};
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            choose(i, entries[i]);
            // Waits on the system's default tone for the kind, since this test registers no
            // receiver for the service's broadcast.
            host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            try (Cursor tone = host.app.getContentResolver().query(set, null, null, null, null)) {
                assertTrue(tone.moveToFirst());
                assertEquals(titles[i], tone.getString(tone.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                // A non-empty file shows the audio was copied, not only the media store row added.
                assertTrue(new File(tone.getString(tone.getColumnIndex(MediaStore.MediaColumns.DATA))).length() > 0);
            }
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        // Shares row 2 without playing it; the toolbar share below names what is playing instead.
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Middle E", host.sharedText(screen));

        list().getChildAt(0).performClick();
        awaitPlaying("Middle A");
        menu(R.id.share);
        assertEquals("Listening to Middle A", host.sharedText(screen));
    }

    @Test
    public void showsTrackInfo() throws Exception {
        // Only the artist is registered, so the title shown must come from the list item.
        ShadowMediaMetadataRetriever.addMetadata(
                host.asset("Audio502576/tone_c5.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        choose(1, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Middle C", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("A one second tone at 523 Hz", text(info, R.id.description_text));
    }

    @Test
    public void showsATracksOwnInfoWhenItsAssetCannotBeOpened() throws Exception {
        ((PlaylistAdapter) list().getAdapter()).getItemAt(0).url = "missing.wav";
        choose(0, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Middle A", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A one second tone at 440 Hz", text(info, R.id.description_text));
    }

    @Test
    public void showsTheListenersOfAStream() throws Exception {
        HttpServer server = Host.serve("/7.html",
                "<html><body>5,1,12,100,4,128,Band - Song</body></html>".getBytes("UTF-8"));
        try {
            restartWithStream(Host.address(server) + "/");
            choose(0, R.string.audio_context_menu_track_info);
            View info = awaitTrackInfo();
            // The status page's song, after the fields 5,1,12,100,4,128, is added below the item's
            // title.
            assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 12\n"
                    + "Maximum listeners: 100\nBit rate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamThatGivesNoAnswerIsReportedThenNotAskedAgain() throws Exception {
        // Host.nobody gives a stream URL where no status answer comes, so the info request ends in
        // a toast.
        restartWithStream(Host.nobody());
        choose(0, R.string.audio_context_menu_track_info);
        host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is removed (Robolectric's removeDialog forgets it without closing it).
        assertNull(shadowOf(screen).getDialogById(3));

        // The second request opens the dialog straight away, showing the item's own fields with
        // the stream status hidden.
        choose(0, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream", text(info, R.id.description_text));
    }
}
