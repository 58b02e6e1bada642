/*
 * Holds the track list and position that playback moves through with next and previous, ordering
 * by index or by a stored shuffle order. Playlists come from Builder straight from resource
 * arrays, from PlaylistExpander filling one on a worker thread with cancel checks between batches,
 * or from PlaylistFile reading back the JSON its write produced. Every construction path goes
 * through setKey, which keeps key, id, playlistId and folder in step.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. The key
 * names the playlist: id and playlistId carry the same value, and the part of the key before the
 * first '/' is the assets folder of its asset tracks.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's prev or next; AUTOMATIC follows the end of a track and honours the repeat
     * mode.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * Shared by every playlist and created lazily by prepare, which shuffle calls first, so it is
     * set whenever a shuffle draws from it.
     */
    private static Random random;

    public String key;
    public String id;
    public String playlistId;
    public String name;
    public String ownerClassName;
    public String folder;
    public String artist;
    public String album;
    public String artUrl;
    public String year;
    public String source;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Builder and PlaylistExpander add into this list rather than replace it; size and getItem
     * still treat a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indices in play order; null until shuffle runs or a file supplies one, and redrawn by
     * getPlayOrder when its length no longer matches the item count.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for one out of range.
     */
    private int currentIndex = -1;

    private Playlist(String key) {
        setKey(key);
    }

    /**
     * The playlist that a file was loaded into.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist must already be set, by a completed load or by the constructor taking a
        // playlist. items and shuffleOrder are assigned, not copied, so both playlists share those
        // lists.
        Playlist loaded = file.playlist;
        // setKey recomputes folder from the key; the lines below then overwrite it with the loaded
        // value, so a folder read from the file wins.
        setKey(loaded.key);
        name = loaded.name;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        artist = loaded.artist;
        album = loaded.album;
        artUrl = loaded.artUrl;
        year = loaded.year;
        source = loaded.source;
        expandMode = loaded.expandMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    private void setKey(String key) {
        this.key = key;
        id = key;
        playlistId = key;
        // For "lessons/week1" folder is "lessons"; a key without '/', one starting with it such as
        // "/x", or a null key gives an empty folder.
        int slash = key != null ? key.indexOf('/') : -1;
        folder = slash > 0 ? key.substring(0, slash) : "";
    }

    /**
     * Whether screens take their playlists through the playlist manager, which loads, expands and
     * saves them, instead of building them straight from their arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Readies the random source that shuffle orders are drawn from.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Excludes -1 so that, with no current track, asking about -1 does not report a match.
        return index != -1 && index == currentIndex;
    }

    /**
     * Two playlists match when they are the same screen's playlist, whatever their tracks.
     */
    public boolean matches(Playlist other) {
        // Keys go through ObjectUtils.equal, so two playlists that both lack a key also match.
        return other != null && ObjectUtils.equal(key, other.key);
    }

    /**
     * Moves to the next track in play order (the shuffle order when shuffling) and returns its
     * index. After the last track, MANUAL and ALL_TRACKS wrap to the first; AUTOMATIC with repeat
     * OFF returns -1 and keeps the current track. AUTOMATIC with ONE_TRACK stays on the current
     * track.
     */
    public int next(AdvanceMode mode) {
        int size = size();

        if (size == 0) {
            return -1;
        }

        // ONE_TRACK holds only for AUTOMATIC and a valid current index; a manual next, or a
        // current index of -1, falls through to a normal advance.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }

        List<Integer> order = getPlayOrder();
        // indexOf gives -1 for a current index not in the order, such as -1, so the first track in
        // play order is chosen. Example: three tracks in sequence, current 2, AUTOMATIC with
        // repeat OFF: position 3 reaches size, -1 is returned and currentIndex stays 2; with
        // ALL_TRACKS it wraps to 0.
        int position = order.indexOf(currentIndex) + 1;

        if (position >= size) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }

            position = 0;
        }

        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns its index.
     */
    public int previous() {
        int size = size();

        if (size == 0) {
            return -1;
        }

        List<Integer> order = getPlayOrder();
        // Repeat mode is not consulted. From -1, indexOf gives -1 and position -2, which wraps to
        // the last track in play order, as the first track does too.
        int position = order.indexOf(currentIndex) - 1;

        if (position < 0) {
            position = size - 1;
        }

        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Draws a new shuffle order of every index; the current track comes first, so the rest follow
     * it.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<Integer>();

        for (int i = 0; i < size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order, random);

        if (isValidIndex(currentIndex)) {
            // Boxing makes remove drop the element equal to currentIndex; with a plain int it
            // would delete by position. Example: four tracks, current 2, shuffled [3, 0, 2, 1]
            // becomes [3, 0, 1], then [2, 3, 0, 1], so next from 2 gives 3.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }

        shuffleOrder = order;
    }

    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order of the wrong length, for example after tracks were added, is replaced
            // by a fresh draw, which also reorders the remaining tracks.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }

            return shuffleOrder;
        }

        List<Integer> order = new ArrayList<Integer>();

        for (int i = 0; i < size(); i++) {
            order.add(i);
        }

        return order;
    }

    private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
        String[] types) {
        // files sets the track count; a shorter titles or descriptions array leaves the rest as ""
        // and a shorter types array passes null to fromName. Example: three files and two titles
        // give the third track an empty title.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                AudioItem.MediaType.fromName(i < types.length ? types[i] : null)));
        }
    }

    /**
     * Builds a screen's playlist straight from its resource arrays.
     */
    public static class Builder {
        public enum State {
            FROM_RESOURCES
        }

        public String key;
        public State state;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /**
         * Four parallel arrays: files, titles, descriptions, track types.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Playlist.addTracks(items, files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(key);
            // source records the state's name, such as "FROM_RESOURCES", or null when no state was
            // set.
            playlist.source = state != null ? state.name() : null;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClass;
            // Copies the collected tracks into the new playlist's own list, so later addTracks
            // calls on this builder do not change a playlist already built.
            playlist.items.addAll(items);

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the whole order is random and the first next
                // lands on a random track.
                playlist.shuffle();
            }

            return playlist;
        }
    }

    /**
     * Fills a playlist from the resource arrays on the playlist manager's worker thread; a cancel
     * from the main thread stops it between tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, COMPLETED, CANCELLED
        }

        /**
         * volatile so a cancel written on the main thread is seen by the worker at its next check.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String artist;
        public String album;
        public String artUrl;
        public String year;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                // Once cancelled, later calls add nothing and leave the state CANCELLED, so a
                // cancel stops any further batches.
                state = ExpanderState.RUNNING;
                Playlist.addTracks(items, files, titles, descriptions, types);
            }

            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }

            // Only name, artist, album, art URL, year and the tracks carry over; shuffle and
            // repeat modes stay at their defaults and currentIndex at -1.
            Playlist playlist = new Playlist(id);
            playlist.name = name;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artUrl = artUrl;
            playlist.year = year;
            playlist.items.addAll(items);
            state = ExpanderState.COMPLETED;
            return playlist;
        }
    }

    /**
     * The playlist file: the playlist and the time it was written, as JSON in the app's private
     * files.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING, LOADING, SAVING, COMPLETED, FAILED, CANCELLED
        }

        /**
         * volatile like the expander's state, so a cancel from another thread stops load between
         * chunks.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestamp;
        /**
         * Set by a successful load or the constructor taking a playlist; a failed or cancelled
         * load leaves it as it was.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and one that is not a
         * playlist an IOException. A cancel while reading leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // When a missing file throws here, the state has already become LOADING and stays so.
            InputStream in = context.openFileInput(filename);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // Cancel is checked before each read, so it stops the copy within one 8192-byte
                // chunk.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            if (isCancelled()) {
                return;
            }

            try {
                // Required keys use get methods, whose JSONException for a missing key becomes the
                // IOException below; optional ones use optString.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                Playlist result = new Playlist(json.getString("key"));
                result.name = json.optString("name", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.folder = json.optString("folder", result.folder);
                result.artist = json.optString("artist", null);
                result.album = json.optString("album", null);
                result.artUrl = json.optString("artUrl", null);
                result.year = json.optString("year", null);
                result.source = json.optString("source", null);
                // valueOf throws IllegalArgumentException for an unknown constant name, which is
                // caught below along with JSONException.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Optional track fields use optString without a default, which gives "" when
                    // absent, so a null artist, album or year written out reads back as "".
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.MediaType.valueOf(track.getString("mediaType")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    result.items.add(item);
                }

                JSONArray order = json.optJSONArray("shuffleOrder");

                if (order != null) {
                    result.shuffleOrder = new ArrayList<Integer>();

                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }

                // The playlist is published only after every field has parsed, so a failure never
                // leaves a half-filled one in playlist.
                playlist = result;
                state = PlaylistFileState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The stamp is taken before the JSON is built and stays in timestamp even if writing
            // fails.
            timestamp = System.currentTimeMillis();

            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("key", playlist.key);
                // org.json's put with a null value removes the key, so null fields are left out
                // and load's optString with a null default turns them back into null.
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("artUrl", playlist.artUrl);
                json.put("year", playlist.year);
                json.put("source", playlist.source);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("mediaType", item.mediaType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }

                json.put("items", tracks);

                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }

                // Writes UTF-8 bytes, the encoding load decodes with; the stream is neither
                // flushed nor closed here, so the caller owns it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
