/*
 * Runs one set of tests against each of the three screen playlist managers. Each manager is a
 * started service that takes actions under a per-screen prefix and answers with local broadcasts
 * under prefix + "broadcast.". Each parameter pairs a manager class with the static setter and
 * getter of that screen's current playlist. A test can therefore seed the playlist that SAVE or
 * EXPAND works on and read back what LOAD or EXPAND left behind. The static run helper starts a
 * manager with intents and collects the broadcasts until an awaited one or ERROR arrives;
 * AudioServiceTest uses it too.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each playlist manager loads, expands and saves as its screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix for all managers, unlike actions and broadcasts, which use the
     * per-screen prefix.
     */
    private static final String EXTRA = "com.healthcare.metallica.ringtones.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The "{0}" name puts the screen label, such as Audio502576, in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                manager("Audio502575", Audio502575_PlaylistManager.class,
                        Audio502575_PlaylistManager::setCurrentPlaylist, Audio502575_PlaylistManager::getCurrentPlaylist),
                manager("Audio502576", Audio502576_PlaylistManager.class,
                        Audio502576_PlaylistManager::setCurrentPlaylist, Audio502576_PlaylistManager::getCurrentPlaylist),
                manager("Audio502577", Audio502577_PlaylistManager.class,
                        Audio502577_PlaylistManager::setCurrentPlaylist, Audio502577_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * The array's order must match the constructor's parameters, since the runner passes the
     * elements in that order.
     */
    private static Object[] manager(String screen, Class<? extends Service> type, Consumer<Playlist> setCurrent,
                                    Supplier<Playlist> getCurrent) {
        return new Object[] {screen, type, setCurrent, getCurrent};
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Service> type;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;

    public PlaylistManagerTest(String screen, Class<? extends Service> type, Consumer<Playlist> setCurrent,
                               Supplier<Playlist> getCurrent) {
        this.type = type;
        // For Audio502575, LOAD is
        // "com.healthcare.metallica.ringtones.Audio502575.PlaylistManager.action.LOAD" and its
        // answer ends in "broadcast.PLAYLIST_LOADED".
        this.prefix = "com.healthcare.metallica.ringtones." + screen + ".PlaylistManager.";
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Test
    public void expandsAnM3uListAndSavesTheResult() throws Exception {
        // The seeded playlist has only an id; the expansion must fill in the tracks while keeping
        // that id, as the assertions below check.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio502577/playlist_test";
        setCurrent.accept(builder.build());
        // The player waits for this playlist, as after a screen's PLAY that came before the expansion.
        ServiceController<AudioService> player = new Host().audio.withIntent(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, builder.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, new Intent(app, type), 0)))
                .startCommand(0, 1);

        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, so the wait ends on
        // PLAYLIST_SAVED rather than on PLAYLIST_EXPANDED.
        List<Intent> sent = run(type, prefix, expandIntent()
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(sent));
        Playlist expanded = getCurrent.get();
        // The player's playlist is read before destroying it; equal content shows the expansion
        // reached the waiting player.
        Playlist played = player.get().getPlaylist();
        player.destroy();
        assertTrue(played.isSameContent(expanded));
        assertEquals("Audio502577/playlist_test", expanded.id);
        // Three tracks come from the Audio502577 arrays; the first is an asset, and the folder is
        // taken from the id.
        assertEquals(3, expanded.size());
        assertEquals("High G", expanded.getItem(0).title);
        assertEquals("tone_g5.wav", expanded.getItem(0).url);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Audio502577", expanded.folder);
        // load(0) loads the saved file even though load(10) below refuses one this old, so a max
        // age of 0 sets no limit.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(load(0)));
        assertTrue(getCurrent.get().isSameContent(expanded));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio502577/playlist_test";
        setCurrent.accept(builder.build());

        // CANCEL is queued before EXPAND on the same instance. With nothing awaited, the wait ends
        // only on ERROR.
        List<Intent> sent = run(type, prefix, new Intent[] {new Intent(prefix + "action.CANCEL"), expandIntent()});

        assertEquals(Arrays.asList("ERROR"), names(sent));
        // Exactly one broadcast is expected: the cancel appears as an ERROR with this status, and
        // no PLAYLIST_EXPANDED follows.
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOne() throws InterruptedException {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio502575_track_files,
                R.array.Audio502575_track_titles, R.array.Audio502575_track_descriptions,
                R.array.Audio502575_track_types);
        builder.id = "Audio502575/playlist_test";
        // A non-default repeat mode and current index are set so the save-and-load round trip can
        // be seen to keep them.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        setCurrent.accept(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                names(run(type, prefix, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE),
                        "PLAYLIST_SAVED")));

        // A negative value leaves out the age extra, so the default limit applies; a file saved
        // moments ago passes it.
        List<Intent> sent = load(-1);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(sent));
        assertEquals(saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        // Loading builds a new object that equals the saved one by id and by content, not the
        // seeded instance itself.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved) && loaded.isSameContent(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // The file is older than 10 ms now.
        Thread.sleep(50);
        // After 50 ms of sleep the file is older than the 10 ms allowed, so the manager answers
        // PLAYLIST_NOT_LOADED with STALE.
        sent = load(10);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), names(sent));
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(load(0)));
    }

    @Test
    public void reportsAMissingFileAsNotFound() {
        // Nothing in this test saved FILE, so LOAD finds no file and answers NOT_FOUND.
        List<Intent> sent = load(0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), names(sent));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** Expands the Audio502577 tracks from their resource arrays. */
    private Intent expandIntent() {
        // The track arrays are passed as resource ids; the Audio502577 ones include an expandable
        // type, as PlaylistTest shows through isExpandable.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502577_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502577_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502577_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502577_track_types);
    }

    /** Loads FILE; a negative maxAge leaves the extra out (the default limit applies). */
    private List<Intent> load(long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        // Either outcome ends the wait, so a refused load is returned as PLAYLIST_NOT_LOADED
        // instead of timing out.
        return run(type, prefix, intent, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
    }

    private List<String> names(List<Intent> sent) {
        List<String> names = new ArrayList<>();
        for (Intent intent : sent) {
            // Strips prefix + "broadcast.", so "…PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    static List<Intent> run(Class<? extends Service> type, String prefix, Intent intent, String... awaited) {
        return run(type, prefix, new Intent[] {intent}, awaited);
    }

    /**
     * Starts one manager with the intents in turn as Android does (its work runs on the service's
     * own thread) and returns the broadcasts it sends until one of the awaited ones or an error,
     * and what it sends after that before its thread is idle.
     */
    static List<Intent> run(Class<? extends Service> type, String prefix, Intent[] intents, String... awaited) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> ends = new ArrayList<>(Arrays.asList(awaited));
        // ERROR always ends the wait, even when a caller awaits other broadcasts.
        ends.add("ERROR");
        List<Intent> sent = new ArrayList<>();
        // A one-element array lets the anonymous receiver set a flag that the waiting loop below
        // reads.
        boolean[] done = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                sent.add(received);
                // The OR keeps done set once an ending broadcast arrives, even if more broadcasts
                // follow it.
                done[0] |= ends.contains(received.getAction().substring((prefix + "broadcast.").length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // One created instance receives all the intents in turn, with start ids 1 to n.
        ServiceController<? extends Service> manager = Robolectric.buildService(type).create();
        for (int i = 0; i < intents.length; i++) {
            manager.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // At most 1000 rounds of 10 ms, about ten seconds. Idling the main looper delivers
        // broadcasts that the worker thread has posted.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // mServiceLooper is IntentService's worker looper. Idling it lets work queued after the
        // awaited broadcast finish, and the main idle then delivers what that work sent.
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops this receiver from collecting broadcasts in later runs.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return sent;
    }
}
