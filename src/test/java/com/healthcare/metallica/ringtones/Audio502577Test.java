/*
 * Drives the Audio502577 screen in Robolectric and checks its playlist, playback controls,
 * indicators, default sounds, sharing and track info. Before each test, setUp mounts external
 * storage and calls start. start launches the screen as the launcher would and calls run until the
 * list holds three rows and the saved-playlist status can be read back. run is the loop that lets
 * service work go on: it notes the actions sent to the playlist manager, then has the host run the
 * services, until a condition holds or ten seconds pass. tearDown closes whichever screen instance
 * is current.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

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

/** Audio502577, the screen whose playlist is an m3u list its manager expands, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio502577Test {
    /**
     * Started service intents whose action begins with this go to the playlist manager; run keeps
     * only the part after PREFIX + "action.", so PREFIX + "action.LOAD" is noted as "LOAD".
     */
    private static final String PREFIX = "com.healthcare.metallica.ringtones.Audio502577.PlaylistManager.";

    /**
     * Supplies the application, the service runner and the input helpers the tests use; setUp
     * makes a new one for each test.
     */
    private Host host;

    /**
     * Controller of the current screen instance; start replaces it, so tearDown destroys the last
     * one started.
     */
    private ActivityController<Audio502577> controller;

    private Audio502577 activity;

    /** Actions the screen sent its playlist manager since it started */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before the screen starts, so the screen and its
        // services see it from their first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        start();
    }

    /** Ends the screen, so its receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Starts the screen and runs the services until it shows its saved playlist. */
    private void start() throws Exception {
        managerActions.clear();
        // The MAIN/LAUNCHER intent starts the screen as the launcher icon would, and setup() takes
        // it through create, start and resume.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio502577.class);
        controller = Robolectric.buildActivity(Audio502577.class, launch).setup();
        activity = controller.get();
        // Three rows is the expanded playlist, and SAVED means the manager has written it; both
        // must hold before a test looks at rows.
        run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3
                && Audio502577_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
    }

    /** Runs the services until done holds, noting the actions sent to the playlist manager. */
    private void run(BooleanSupplier done) throws Exception {
        // The deadline is checked after each pass, so a condition that never holds fails with
        // "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        // A do-while always runs one pass, so services started just before the call run even when
        // done already holds.
        do {
            // Started intents are read before host.runServices runs them, so each manager request
            // is noted in the pass in which it was sent.
            for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
                if (intent.getAction().startsWith(PREFIX)) {
                    managerActions.add(intent.getAction().substring((PREFIX + "action.").length()));
                }
            }
            host.runServices();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        } while (!done.getAsBoolean());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Only rows the RecyclerView has bound have a view holder; for an unbound index the lookup
        // yields null and itemView throws.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private CharSequence rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.title)).getText();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an entry of a row's context menu, as a long press shows it. */
    private void choose(int index, String entry) throws Exception {
        host.choose(row(index), entry);
    }

    @Test
    public void firstStartExpandsTheListAndALaterStartLoadsTheSavedFile() throws Exception {
        // The first start asks the manager to LOAD and then to EXPAND, in that order; rows 0 and 2
        // show the first and last of the three titles.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals("High G", rowTitle(0));
        assertEquals("High C", rowTitle(2));

        controller.pause().stop().destroy();
        // After the old screen closes, the intent it left queued is handed to
        // PlaylistManagerTest.run with "PLAYLIST_SAVED", so a saved file is there for the next
        // start.
        PlaylistManagerTest.run(Audio502577_PlaylistManager.class, PREFIX, shadowOf(host.app).getNextStartedService(),
                "PLAYLIST_SAVED");
        start();
        // The second start loads that file: LOAD followed by SAVE, and no EXPAND.
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals("High A", rowTitle(1));
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerShows() throws Exception {
        activity.onOptionsItemSelected(option(R.id.refresh));
        // The expanded action view is the spinner shown while the list refreshes.
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        // Clearing here still keeps the refresh's request, because run notes intents only when it
        // scans them and this one has not been run yet.
        managerActions.clear();
        // The spinner closing marks the end of the refresh.
        run(() -> !option(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void controlsPlayPauseAndMoveThroughTheList() throws Exception {
        // Clicking a row plays it, and the pause button shows once playback has started.
        row(0).performClick();
        host.await(() -> activity.findViewById(R.id.pause).isShown());
        assertEquals("High G", title());
        host.click(activity, R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        // next and prev move one row down and back up, from High G to High A and back again.
        host.click(activity, R.id.next);
        host.await(() -> "High A".equals(title()));
        host.click(activity, R.id.prev);
        host.await(() -> "High G".equals(title()));
    }

    @Test
    public void indicatorsSwitchShuffleAndCycleRepeat() throws Exception {
        // Each click on the shuffle indicator toggles between SHUFFLE and SEQUENTIAL and shows a
        // toast.
        host.click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        host.click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());

        // Repeat cycles through three modes, ONE_TRACK, then ALL_TRACKS, then OFF, so three clicks
        // bring it back to OFF.
        host.click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        host.click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getRepeatMode());
    }

    @Test
    public void aStopAfterThePlayerWentAwayUnbindsItAndTheNextStartBindsIt() {
        host.restartAfterThePlayerWentAway(controller);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        // The storage permission is granted before any menu entry is chosen.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as ringtone");
        choose(1, "Set as notification sound");
        choose(2, "Set as alarm sound");
        // Passes once each of the three default-sound types has a URI set.
        host.await(() -> IntStream.of(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM).allMatch(type -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null));
    }

    @Test
    public void sharesThePlayingTrackOrTheChosenOne() throws Exception {
        row(1).performClick();
        host.await(() -> "High A".equals(title()));
        // The toolbar's share names the playing track, row 1, while the context menu's Share names
        // the row it was opened on.
        activity.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to High A",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, "Share");
        assertEquals("Listening to High C",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        // The artist tag is registered for the asset's data source before the dialog reads it; no
        // album tag is set, so the album heading stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio502577/tone_a5.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        choose(1, "Track info");
        // The dialog's fields are filled in after it opens, so the test waits until its artist
        // field exists.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("High A", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    }
}
