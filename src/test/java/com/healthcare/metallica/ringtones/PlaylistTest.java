/*
 * Checks Playlist on its own. It covers items built from resource arrays, moving between tracks
 * under each repeat and shuffle mode, comparing playlists and finding items in them. It also
 * covers expanding an m3u list fetched over local HTTP. The playlist helper adds the three
 * Audio502575 tracks once per withResources call, so times 8 yields 24 items. playedFrom records a
 * play order by calling next with MANUAL until it returns -1.
 */
package com.healthcare.metallica.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Audio502575 tracks, copied times times over. */
    private Playlist playlist(String id, int times) {
        // Each withResources call appends the three tracks again instead of replacing them.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        for (int i = 0; i < times; i++) {
            builder.withResources(app, R.array.Audio502575_track_files, R.array.Audio502575_track_titles,
                    R.array.Audio502575_track_descriptions, R.array.Audio502575_track_types);
        }
        return builder.build();
    }

    @Test
    public void buildsItemsFromTheResourceArrays() {
        Playlist playlist = playlist("Audio502575/playlist_test", 1);
        // The folder is the id's part before the slash.
        assertEquals("Audio502575", playlist.folder);
        assertEquals(3, playlist.size());
        AudioItem item = playlist.getItem(1);
        assertEquals("Low E", item.title);
        assertEquals("A one second tone at 330 Hz", item.description);
        assertEquals("tone_e4.wav", item.url);
        assertTrue(item.isAsset() && !item.isRemote() && !item.playerMode.isStream());
        // Index 3 is one past the last of three items, and getItem returns null for it.
        assertNull(playlist.getItem(3));
        // Only the Audio502577 arrays hold a track whose type can be expanded.
        assertFalse(Playlist.isExpandable(app, R.array.Audio502575_track_types, R.array.Audio502575_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio502577_track_types, R.array.Audio502577_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("Audio502575/playlist_test", 1);
        playlist.setCurrentIndex(2);
        // Under the default mode, a track ending at the last index gives -1 and leaves the current
        // index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // previous at index 0 stays at 0 instead of wrapping.
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it ended; a MANUAL advance still moves on from 0
        // to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS goes from 1 to 2, wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
        assertEquals("tone_g4.wav", playlist.getItem().url);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheList() {
        Playlist playlist = playlist("Audio502575/playlist_test", 8);
        List<AudioItem> before = items(playlist);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle must leave the item list itself in its original order; only the play order
        // changes.
        playlist.shuffle();
        assertEquals(before, items(playlist));
        List<Integer> played = playedFrom(playlist, 4);
        // The walk starts at the current index 4 and visits all 24 items once.
        assertEquals(4, (int) played.get(0));
        assertEquals(24, new HashSet<>(played).size());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // SEQUENTIAL from index 4 plays indexes 4 through 23, which is 20 tracks.
        assertEquals(20, playedFrom(playlist, 4).size());

        // A mode restored as SHUFFLE plays a shuffled order that nothing has made yet.
        Playlist restored = playlist("Audio502575/playlist_test", 8);
        // No shuffle() call here: setting the mode alone must still yield a full order of all 24
        // items.
        restored.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(24, new HashSet<>(playedFrom(restored, 4)).size());
    }

    @Test
    public void comparesByIdAndFindsItemsByItemThenUrl() {
        Playlist playlist = playlist("Audio502575/playlist_test", 1);
        // isSameAs compares ids only, so 3 and 6 items with the same id match, and null does not.
        assertTrue(playlist.isSameAs(playlist("Audio502575/playlist_test", 2)));
        assertFalse(playlist.isSameAs(playlist("Audio502575/other", 1)));
        assertFalse(playlist.isSameAs(null));
        // isSameContent compares items, so the doubled list differs.
        assertFalse(playlist.isSameContent(playlist("Audio502575/playlist_test", 2)));

        Playlist reloaded = playlist("Audio502575/playlist_test", 1);
        AudioItem item = playlist.getItem(2);
        assertEquals(2, playlist.indexOf(item));
        // An item from another build of the same list is not found as an item, but its url is
        // found.
        assertEquals(-1, reloaded.indexOf(item));
        assertEquals(2, reloaded.indexOf(item.url));
        assertEquals(-1, reloaded.indexOf("missing.wav"));
    }

    @Test
    public void expandsAListFromAUrlRelativeToIt() throws Exception {
        // Port 0 asks for a free port; base is read after create, once the port is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The list has a title line for first.mp3, a blank line, an absolute url and a relative
        // name with a space. With the intro, that gives 4 items.
        byte[] list = ("#EXTM3U\n#EXTINF:5,First\nfirst.mp3\n\n" + base + "/other/second.mp3\nmy tone.mp3\n")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/lists/a.m3u", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio502577/remote", "Remote");
            Playlist playlist = expander.expand(new String[] {"intro.wav", base + "/lists/a.m3u"},
                    new String[] {"Intro", "List"}, new String[] {"", ""}, new String[] {"asset", "m3u"}).build();

            assertEquals(4, playlist.size());
            assertEquals("Intro", playlist.getItem(0).title);
            assertEquals("First", playlist.getItem(1).title);
            // Relative entries resolve against the list's own directory, /lists/, not against the
            // server root.
            assertEquals(base + "/lists/first.mp3", playlist.getItem(1).url);
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals(base + "/other/second.mp3", playlist.urlAt(2));
            // The space in the name is kept as written in the resolved url.
            assertEquals(base + "/lists/my tone.mp3", playlist.urlAt(3));

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio502577/remote", "Remote");
            // The only context is /lists/a.m3u, so this path gets a 404; build then returns null
            // and the expander reports an error.
            assertNull(failing.expand(new String[] {base + "/lists/missing.m3u"}, new String[] {"List"},
                    new String[] {""}, new String[] {"m3u"}).build());
            assertTrue(failing.hasError());
        } finally {
            // stop(0) closes the server without waiting, even when an assertion failed.
            server.stop(0);
        }
    }

    /** The indexes played from a track on, as next() moves until there is none. */
    private static List<Integer> playedFrom(Playlist playlist, int index) {
        List<Integer> played = new ArrayList<>();
        playlist.setCurrentIndex(index);
        // Each index is recorded before next moves on, so the starting index comes first and -1 is
        // never recorded.
        for (; index != -1; index = playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(index);
        }
        return played;
    }

    private static List<AudioItem> items(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            items.add(playlist.getItem(i));
        }
        return items;
    }
}
