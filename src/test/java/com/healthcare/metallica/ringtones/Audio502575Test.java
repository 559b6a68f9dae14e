/*
 * Drives the Audio502575 screen under Robolectric the way a user would, then checks its views, the
 * player reached through host.audio, and the actions SetRingtoneService broadcasts. setUp mounts
 * external storage, registers toneReceiver and launches the screen. tearDown destroys the screen
 * and unregisters the receiver, so each test begins with a new screen and an empty toneResults.
 * Most helpers end with host.runServices or host.await, because a click reaches the player and the
 * services only after queued work runs. restartWith puts a one-track playlist in the player
 * between destroying the screen and starting it again, which lets the remote-track and live-stream
 * tests run on the same screen.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio502575, the first screen, with the real services it starts, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio502575Test {
    /**
     * restartWith builds its playlist under this id, so the restarted screen finds its own
     * playlist already in the player.
     */
    private static final String PLAYLIST_ID = "Audio502575/playlist_941581_671848_502575";

    /**
     * Gives the tests the application, the player through host.audio.get(), and the helpers that
     * run queued work and wait for conditions.
     */
    private Host host;

    /**
     * Kept so tests can drive the lifecycle, for example destroying the screen and starting a new
     * one to test restarts.
     */
    private ActivityController<Audio502575> controller;

    private Audio502575 activity;

    /** What SetRingtoneService answered */
    private final List<String> toneResults = new ArrayList<>();

    /**
     * Records each action in the order it arrives; tests wait on the list's size, since the
     * service answers only after host work runs.
     */
    private final BroadcastReceiver toneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toneResults.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Puts storage in the mounted state before any test starts, so SetRingtoneService can
        // reach the public ringtone, notification and alarm folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        IntentFilter toneFilter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        toneFilter.addAction(SetRingtoneService.ERROR);
        // SetRingtoneService adds CATEGORY_DEFAULT to its broadcast, and an IntentFilter matches
        // an intent only when it holds every category the intent carries, so without this line no
        // result would arrive.
        toneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before start, so a result sent while the first screen starts up is not
        // missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(toneReceiver, toneFilter);
        start();
    }

    /** Ends the screen, so its receivers and the test's leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Destroys the screen before the receiver leaves, so the screen's own receivers are gone
        // too; the LocalBroadcastManager instance belongs to the whole app and would otherwise
        // outlive the test.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(toneReceiver);
    }

    private void start() throws Exception {
        // Builds the same intent the launcher sends, so the screen takes the path it takes when
        // launched normally.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio502575.class);
        // setup() moves the activity through create, start, resume and visible, so views and menus
        // exist once this returns.
        controller = Robolectric.buildActivity(Audio502575.class, launch).setup();
        activity = controller.get();
        // Runs the services the screen started, such as the player binding and playlist loading,
        // before the test looks at anything.
        host.runServices();
    }

    /** Restarts the screen while the player holds this screen's playlist with one track of this type. */
    private void restartWith(String type, String url) throws Exception {
        // The old screen must go first; otherwise it would still be bound to the player when the
        // playlist is replaced.
        controller.pause().stop().destroy();
        // The parallel arrays hold the url, the title ("Radio"), the description and the type for
        // one track; the tests check the title and the description in the info dialog.
        host.audio.get().setPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, "Radio").expand(
                new String[]{url}, new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{type})
                .build());
        start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so index
        // must be a row that is on screen.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Counts every audio row in the media store; comparing counts before and after a failed set
     * shows whether the failure left a row behind.
     */
    private int mediaRows() {
        try (Cursor all = host.app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return all.getCount();
        }
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) throws Exception {
        // Works through the toolbar's menu because the screen puts its items there; runServices
        // then lets the player act on the choice.
        menu().performIdentifierAction(id, 0);
        host.runServices();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int index, int entry) throws Exception {
        // The entry is matched by its displayed string, so the string resource picks the
        // context-menu item.
        host.choose(row(index), activity.getString(entry));
    }

    /** Plays the row's track and waits until it plays. */
    private void play(int index) throws Exception {
        row(index).performClick();
        host.await(() -> shown(R.id.pause));
    }

    /** The text of the track info dialog, once it shows; null for a field it hides. */
    private String info(int id) throws Exception {
        // Waits on the title field alone, because every later field is read from the same latest
        // dialog once it exists.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View field = ShadowDialog.getLatestDialog().findViewById(id);
        // A field the dialog hides gives null rather than its stale text, so tests can assert that
        // a section is absent.
        return field.getVisibility() == View.VISIBLE ? ((TextView) field).getText().toString() : null;
    }

    @Test
    public void listShowsTracksAndControlsShowNoTrack() {
        assertEquals("Low Tones", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Low E", ((TextView) row(1).findViewById(R.id.title)).getText());
        assertEquals("A one second tone at 392 Hz", ((TextView) row(2).findViewById(R.id.description)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void rowPlaysItsTrack() throws Exception {
        play(1);
        assertEquals("Low E", text(R.id.track_title));
        // The track is one second long: 1000 ms gives 1 s, with 0 hours and 0 minutes, so
        // TimeFormat gives "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertFalse(shown(R.id.play));
        // Only the playing row is activated; row 0 stays inactive.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void playButtonPlaysFirstTrack() throws Exception {
        host.click(activity, R.id.play);
        host.await(() -> shown(R.id.pause));
        assertEquals("Low C", text(R.id.track_title));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseBlinksTheTime() throws Exception {
        play(0);
        host.click(activity, R.id.pause);
        // The pause click acts on the player at once, with no runServices needed, and the current
        // time is hidden as the first step of its blink.
        assertTrue(host.audio.get().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.time_current));
        // Advancing the main looper by 500 ms runs the blink's next step, which shows the time
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void menuStopStopsAndClearsTheTitle() throws Exception {
        play(0);
        menu(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousChangeTrack() throws Exception {
        play(0);
        host.click(activity, R.id.next);
        host.await(() -> text(R.id.track_title).equals("Low E") && shown(R.id.pause));
        assertTrue(row(1).isActivated());
        host.click(activity, R.id.prev);
        host.await(() -> text(R.id.track_title).equals("Low C") && shown(R.id.pause));
    }

    @Test
    public void shuffledRowPlaysItsTrackAndNextPlaysTheOthersOnce() throws Exception {
        // Shuffle on and repeat-all together; the loop below needs repeat-all so that next keeps
        // going after the last track.
        host.click(activity, R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        play(1);
        assertEquals("Low E", text(R.id.track_title));
        Set<String> played = new HashSet<>();
        played.add(text(R.id.track_title));
        for (int i = 0; i < 2; i++) {
            host.click(activity, R.id.next);
            // Waits for a title not yet played, so a track played twice makes the wait fail; three
            // distinct titles in total show that each track plays once.
            host.await(() -> shown(R.id.pause) && !played.contains(text(R.id.track_title)));
            played.add(text(R.id.track_title));
        }
    }

    @Test
    public void aTrackThatCannotBePlayedSaysSo() throws Exception {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItemAt(1).url =
                "missing.wav";
        row(1).performClick();
        host.runServices();
        assertEquals("Could not get the selected track.", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarSeeksThePlayer() throws Exception {
        play(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // 75% of the way across the track between the paddings, which should give a progress near
        // 750.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.runServices();
        assertEquals(750, bar.getProgress(), 20);
        // Progress and player position must agree within 20, which shows the touch seeked the
        // player and did not only move the bar.
        assertEquals(bar.getProgress(), host.audio.get().getPosition(), 20);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestart() throws Exception {
        host.click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());

        // A full destroy and start checks that both modes come back from where they were kept, not
        // from the old screen's state.
        controller.pause().stop().destroy();
        start();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        // The menu is rebuilt so its checked items show the shuffle-off choice just made.
        activity.invalidateOptionsMenu();
        host.runServices();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aStopAfterThePlayerWentAwayUnbindsItAndTheNextStartBindsIt() {
        host.restartAfterThePlayerWentAway(controller);
    }

    @Test
    public void contextMenuSetsEachKindOfTone() throws Exception {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] files = {"tone_c4", "tone_e4", "tone_g4"};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Row i is set as the kind in entries[i], so three rows cover all three kinds.
        for (int i = 0; i < 3; i++) {
            contextMenu(i, entries[i]);
            // Only the first set asks for permission; once granted, the second and third go
            // straight to the service.
            if (i == 0) {
                // The first time, the app asks for storage and the user grants it.
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
                shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // A final copy of i + 1 for the lambda; the wait ends when this set's result has
            // arrived.
            int done = i + 1;
            host.await(() -> toneResults.size() == done);
            assertEquals(SetRingtoneService.RINGTONE_SET, toneResults.get(i));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (Cursor entry = host.app.getContentResolver().query(set, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // The DATA column gives the copied file's path, which is checked against the
                // folder of its kind.
                File tone = new File(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[i], tone.getParentFile().getName());
                // Checked by prefix because the media store may add to the file name it was given.
                assertTrue(tone.getName().startsWith(files[i]));
                assertEquals(16044, tone.length());
                // The row must carry the flag of its own kind, for example IS_ALARM for the third
                // row.
                assertEquals(1, entry.getInt(entry.getColumnIndex(kinds[i])));
            }
        }
    }

    @Test
    public void remoteTrackIsSetAsToneFromItsUrlAndOneThatFailsAddsNoRow() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A remote track of 3000 bytes, so the copied file's length shows the audio came from the
        // URL.
        HttpServer server = Host.serve("/tone.wav", new byte[3000]);
        String base = Host.address(server);
        try {
            restartWith("url", base + "/tone.wav");
            contextMenu(0, R.string.audio_context_menu_ringtone);
            host.await(() -> toneResults.size() == 1);
            assertEquals(SetRingtoneService.RINGTONE_SET, toneResults.get(0));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
            try (Cursor entry = host.app.getContentResolver().query(set, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(3000, new File(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA))).length());
            }
            // The row count after one successful set is the baseline for the failure below.
            int rows = mediaRows();

            // Only /tone.wav is served, so reading this URL fails; SetRingtoneService reads before
            // it inserts, so the count must not change.
            restartWith("url", base + "/missing.wav");
            contextMenu(0, R.string.audio_context_menu_alarm_sound);
            host.await(() -> toneResults.size() == 2);
            assertEquals(SetRingtoneService.ERROR, toneResults.get(1));
            assertEquals(rows, mediaRows());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedWriteSettingsSetsNoTone() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Turns off the app's right to change system settings, so the screen must first send the
        // user to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.runServices();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The user comes back without granting it; no storage request and no service call may
        // follow.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        host.runServices();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(toneResults.isEmpty());
    }

    @Test
    public void liveStreamIsNotSetAsTone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        restartWith("stream", "http://127.0.0.1:9/");
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // A stream type is refused on the screen with a toast, and no service is started for it.
        assertEquals("A live stream cannot be your ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareSendsTrackOrWhatIsPlaying() throws Exception {
        contextMenu(1, R.string.audio_context_menu_share);
        // The shared text names the long-pressed row's track, whatever is playing.
        assertEquals("Listening to Low E", host.sharedText(activity));
        play(2);
        // The toolbar share names the track that is playing.
        menu(R.id.share);
        assertEquals("Listening to Low G", host.sharedText(activity));
    }

    @Test
    public void trackInfoShowsTagsOfAnAsset() throws Exception {
        String[] tags = {"Test Tone", "Test Band", "Test Album", "2024"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < 4; i++) {
            // Registers the four tags for the asset's data source, so the info dialog reads them
            // as a real file would give them.
            ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio502575/tone_c4.wav"), keys[i], tags[i]);
        }
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Test Tone", info(R.id.title_text));
        assertEquals("Test Band", info(R.id.artist_text));
        assertEquals("Test Album", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("A one second tone at 262 Hz", info(R.id.description_text));
        // An asset has no stream status, so that field stays hidden.
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsListenersOfAStream() throws Exception {
        // The status page gives comma-separated fields: current 5, then 1, then peak 12, max 100,
        // unique 4 and bit rate 128; the song title after them keeps its own comma, as the
        // expected "Band - Song, Live" shows.
        HttpServer server = Host.serve("/7.html",
                "<html><body>5,1,12,100,4,128,Band - Song, Live</body></html>".getBytes("UTF-8"));
        try {
            restartWith("stream", Host.address(server) + "/");
            contextMenu(0, R.string.audio_context_menu_track_info);
            // For a stream the title line combines the item's title with the song from the status
            // page.
            assertEquals("Radio\n\nBand - Song, Live", info(R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 12\n"
                    + "Maximum listeners: 100\nBit rate: 128 kbps", info(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheItem() throws Exception {
        // A stream that cannot be reached still opens the dialog, showing only the item's own
        // title and description.
        restartWith("stream", Host.nobody());
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", info(R.id.title_text));
        assertEquals("A live stream", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void menuGoToCurrentTrackSaysNoneIsPlaying() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesAndStatusPagesAreRead() {
        // 65000 ms gives 65 s, so 0 h, 1 min and 5 s, which is "1:05"; 3725000 ms gives 3725 s, so
        // 1 h, 2 min and 5 s, which is "1:02:05".
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:02:05", TimeFormat.format(3725000));
        // A page without the field list, or a reply that is not an HTML page at all, parses to
        // null.
        assertNull(MetadataFetchTask.parse("<html><body>Server is busy</body></html>"));
        assertNull(MetadataFetchTask.parse("ICY 200 OK"));
    }
}
