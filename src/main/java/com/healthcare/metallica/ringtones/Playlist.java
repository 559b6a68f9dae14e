package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, its shuffle and repeat modes, and the tasks that
 * build it from resource arrays (expanding m3u lists) and save or read it as JSON.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    private static final String TYPE_M3U = "m3u";
    private static final String TYPE_STREAM = "stream";

    /** Application context the expander reads m3u assets with; set by each Builder. */
    private static Context appContext;
    /**
     * Counts every Playlist constructed, whether built, expanded or read, for logDebugInfo.
     */
    private static int createdCount;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Only TRACK_ENDED replays a ONE_TRACK track; MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    /** Asset folder of the tracks: the part of the id before its '/'. */
    public final String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String ownerName;

    private final List<AudioItem> items;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    /** Random play order of the item indexes while shuffled; null until made. */
    private List<Integer> shuffledOrder;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        folder = folderOf(id);
        this.items = items;
        createdCount++;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: an out-of-range index makes getItem() return null. The shuffled order is
        // left as it is.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True for the row of the current track, the one that pause, stop and restart act on. */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Index of this very item object, -1 when absent. */
    public int indexOf(AudioItem item) {
        // List.indexOf compares with equals.
        return items.indexOf(item);
    }

    /** Index of the first item with this url, -1 when absent. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url argument matches nothing.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index, or -1 (index unchanged) when there is none:
     * after the last track unless all tracks repeat. At the end of a track that repeats, the
     * index stays. While shuffled, the tracks follow the shuffled play order.
     */
    public int next(AdvanceReason reason) {
        // With no current track (-1) this is 0, so next starts at the first place of the play
        // order.
        int position = playPosition() + 1;
        int index;
        // Needs a current track; a manual skip leaves a repeating track.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            index = currentIndex;
        } else if (position >= items.size()) {
            // Example with 3 tracks at place 2: -1 under OFF or ONE_TRACK, place 0 under
            // ALL_TRACKS. The emptiness check keeps indexAt(0) from reading an empty order.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return -1;
            }
            index = indexAt(0);
        } else {
            index = indexAt(position);
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index; before the first track it wraps to the
     * last when all tracks repeat and stays on the first otherwise. -1 when the list is empty.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From -1 (no current track) this is -2, which goes to the last track under ALL_TRACKS and
        // to the first otherwise.
        int position = playPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Makes a random play order of the tracks, which starts at the current track; the items keep
     * their list order.
     */
    public void shuffle() {
        // Replaced on each call, so every call gives a new order.
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
        if (isValidIndex(currentIndex)) {
            // The current track goes first, so next plays every other track once before the order
            // ends. Example: order [2,0,1] with current 1 becomes [1,0,2].
            Collections.swap(shuffledOrder, 0, shuffledOrder.indexOf(currentIndex));
        }
    }

    /** Place of the current track in the play order: the shuffled one while shuffled. */
    private int playPosition() {
        // -1 when the current track is -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(currentIndex) : currentIndex;
    }

    /** Index of the track at a place in the play order. */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /** The shuffled play order, made when first needed (a mode restored as SHUFFLE has none yet). */
    private List<Integer> playOrder() {
        if (shuffledOrder == null) {
            shuffle();
        }
        return shuffledOrder;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Compared with equals, so this playlist's id must not be null.
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very playlist object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** True when a track type in the arrays is an m3u list, which must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_M3U.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static void logDebugInfo() {
        Log.d(TAG, "playlists created: " + createdCount);
    }

    /** Path of an asset file within a playlist's asset folder (none when the folder is empty). */
    static String assetPath(String folder, String file) {
        // "rock" and "a.m3u" give "rock/a.m3u"; a null or empty folder gives "a.m3u".
        return folder == null || folder.isEmpty() ? file : folder + "/" + file;
    }

    private static String folderOf(String id) {
        int slash = id.indexOf('/');
        // Only the first '/' counts: "a/b/c" gives "a".
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    private static AudioItem newItem(String file, String title, String description, String type) {
        // Any type but "stream", null included, gives AUDIO.
        return new AudioItem(title, description, file,
                TYPE_STREAM.equals(type) ? PlayerMode.STREAM : PlayerMode.AUDIO);
    }

    /** Builds a playlist, with one item per entry of the resource arrays. */
    public static class Builder {
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                     int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The other three arrays must be at least as long as files. An m3u entry becomes a
            // plain AUDIO item here, unexpanded.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // Copied, so adding to this Builder later leaves a built playlist unchanged.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            return playlist;
        }
    }

    /** State of a FileTask or PlaylistExpander; cancel may come from another thread. */
    abstract static class Task {
        /**
         * volatile so that a cancel from another thread is seen by the loops that check isRunning.
         */
        public volatile FileTask.State state = FileTask.State.PENDING;

        public void cancel() {
            state = FileTask.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == FileTask.State.CANCELLED;
        }

        public boolean isPending() {
            return state == FileTask.State.PENDING;
        }

        public boolean isRunning() {
            return state == FileTask.State.RUNNING;
        }

        public boolean hasError() {
            return state == FileTask.State.ERROR;
        }

        /** Ends a running task; a cancel that came meanwhile stays. */
        void finish(FileTask.State end) {
            // For example, an expand cancelled halfway ends CANCELLED, not DONE, and build then
            // returns null.
            if (state == FileTask.State.RUNNING) {
                state = end;
            }
        }
    }

    /** Saves a playlist to an app-private JSON file with the time of saving, and reads it back. */
    public static class FileTask extends Task {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /** When the file read by open was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            boolean done = false;
            try {
                // Any missing required key throws JSONException, passed on as IOException with
                // state ERROR.
                JSONObject json = new JSONObject(readText(context, filename));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("url"), PlayerMode.valueOf(o.getString("playerMode")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.getString("id"), items);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.genre = json.optString("genre", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.ownerName = json.optString("ownerName", null);
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                // The shuffled order is not saved, so a restored SHUFFLE list gets a new order at
                // its first next or previous.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored unchecked; getItem() gives null when it is out of range.
                playlist.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // DONE only when every key was read. Any exception gives ERROR, unless a cancel
                // came meanwhile.
                finish(done ? State.DONE : State.ERROR);
            }
        }

        /** The text of an app-private file; FileNotFoundException when there is none. */
        static String readText(Context context, String filename) throws IOException {
            // Decoded as UTF-8, matching writeText.
            return new String(readAll(context.openFileInput(filename)), "UTF-8");
        }

        /** All the bytes of a stream, which is closed after. */
        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Only -1 ends the loop; a read of 0 bytes loops again.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toByteArray();
        }

        /** Replaces the text of an app-private file. */
        static void writeText(Context context, String filename, String text) throws IOException {
            // Without MODE_APPEND the file is emptied first.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /** The playlist of the file read by open. */
        public Playlist readPlaylist(Context context) {
            // null until open succeeds, unless the task was made with a playlist.
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor or read by open.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            boolean done = false;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null value leaves its key out, which open's optString reads back as null.
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("url", item.url)
                            .put("playerMode", item.playerMode.name()));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre)
                        .put("artwork", playlist.artwork)
                        .put("ownerName", playlist.ownerName)
                        .put("source", playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                writeText(context, filename, json.toString());
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done ? State.DONE : State.ERROR);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each m3u entry by the tracks of that
     * list (an asset in the playlist's folder, or a URL).
     */
    public static class PlaylistExpander extends Task {
        public String description;
        public String author;
        public String genre;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = FileTask.State.RUNNING;
            try {
                // Checked before each entry, so a cancel from another thread stops between
                // entries. Items added so far stay, but build returns null.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    // types must be at least as long as files.
                    if (TYPE_M3U.equals(types[i])) {
                        readList(files[i]);
                    } else {
                        items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                finish(FileTask.State.DONE);
            } catch (IOException e) {
                // One unreadable list fails the whole playlist.
                e.printStackTrace();
                finish(FileTask.State.ERROR);
            }
            return this;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state != FileTask.State.DONE) {
                return null;
            }
            // The expander's own list is used, not a copy.
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            return playlist;
        }

        /** Adds the tracks of an m3u list: "#EXTINF:secs,title" names the track on the next line. */
        private void readList(String file) throws IOException {
            // A url is fetched; anything else is an asset inside the playlist's folder. For
            // example, "lists/x.m3u" in folder "rock" opens "rock/lists/x.m3u".
            InputStream in;
            if (AudioItem.isRemote(file)) {
                in = new URL(file).openStream();
            } else {
                in = appContext.getAssets().open(assetPath(folderOf(id), file));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                // Checked per line, so a cancel stops a long list part-way.
                for (String line; (line = reader.readLine()) != null && isRunning(); ) {
                    line = line.trim();
                    // Lines are trimmed; blank lines and other '#' lines are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Song" gives "Song". With no comma, indexOf is -1 and the
                        // whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries are relative to the list: "a.mp3" in "lists/x.m3u" is "lists/a.mp3".
                        // Names may hold spaces, so they are joined as they are written.
                        String url = AudioItem.isRemote(file) ? new URL(new URL(file), line).toString()
                                : AudioItem.isRemote(line) || line.startsWith("/") ? line
                                : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        items.add(new AudioItem(title != null ? title : line, "", url, PlayerMode.AUDIO));
                        // A title names only the entry right after it.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader closes the stream too.
                reader.close();
            }
        }
    }
}
