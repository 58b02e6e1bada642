/*
 * Drives Audio481275_PlaylistManager in two ways: through the screen's life cycle, and by starting
 * the service directly with action intents. It checks what the manager reports over local
 * broadcasts and what it leaves in the playlist file. setUp listens for every manager broadcast
 * and records each one as its action suffix plus any status, so a test can compare the whole
 * sequence as one string. host.settle() runs pending work between steps, so the list is complete
 * before the assertions. The screen's playlist and refresh item are read by reflection.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist file through the screen and Audio481275_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaylistFileTest {
    /**
     * Action prefix shared by every manager intent; with its trailing dot dropped, it is also the
     * name of the manager's preferences, as the restart test uses.
     */
    private static final String PREFIX = "com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.";
    private static final String FILENAME = "Audio481275_playlist.json";

    /**
     * Each test gets a new Host, created in setUp and stopped in tearDown.
     */
    private Host host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.STATUS");
                // Keeps only what follows the prefix and "broadcast.", so a PLAYLIST_NOT_LOADED
                // action with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; a
                // broadcast without a status keeps just its name.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() {
        Audio481275 screen = AppStart.launch(host).get();

        // With no file yet, the load reports NOT_FOUND; the playlist is then expanded from the
        // resource arrays into four tracks and saved, and the manager's status ends as SAVED.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(4, playlistOf(screen).size());
        assertTrue(file().exists());
        assertEquals(PlaylistStatus.SAVED, Audio481275_PlaylistManager.getStatus(screen));
    }

    @Test
    public void nextStartLoadsTheFileWithTheModesOfThePreferences() {
        ActivityController<Audio481275> first = AppStart.launch(host);
        // One click on the repeat indicator gives ONE_TRACK, as asserted after the reload; index 2
        // is set so the reload can be seen to restore it.
        first.get().findViewById(R.id.indicator_repeat).performClick();
        playlistOf(first.get()).setCurrentIndex(2);
        // Destroying the first screen and settling lets the file be written before the preferences
        // change.
        first.pause().stop().destroy();
        host.settle();
        // SHUFFLE is written to the activity's preferences only after the save, so the SHUFFLE
        // seen after the reload can only have come from the preferences.
        first.get().getSharedPreferences("com.mivorio.dev786971.tohami.app912521.AudioActivity", Context.MODE_PRIVATE)
            .edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        broadcasts.clear();

        Audio481275 screen = AppStart.launch(host).get();

        assertTrue(broadcasts.toString(), broadcasts.get(0).startsWith("PLAYLIST_LOADED"));
        Playlist loaded = playlistOf(screen);
        assertEquals(4, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeOrFromTheFutureIsStale() throws Exception {
        ActivityController<Audio481275> first = AppStart.launch(host);
        first.pause().stop().destroy();
        host.settle();

        // The shifts are minus 25 hours and plus one hour from now; a file stamped 25 hours ago
        // and one stamped an hour ahead must both be rejected as STALE, then expanded and saved
        // again.
        for (long shift : new long[] {-25 * 3600_000L, 3600_000L}) {
            // Each round rewrites the saved JSON with only its timestamp changed, so staleness is
            // the one reason the load can fail.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() + shift);
            Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            broadcasts.clear();

            ActivityController<Audio481275> again = AppStart.launch(host);

            assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
            // Closing this screen saves a new file, which the next round reads and restamps.
            again.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() {
        Audio481275 screen = AppStart.launch(host).get();
        MenuItem refresh = refreshItem(screen);
        Playlist before = playlistOf(screen);
        broadcasts.clear();

        // Right after the click, the refresh item's action view is expanded as a progress marker;
        // settling runs the expand and the save, after which it collapses and the screen holds a
        // new Playlist object.
        shadowOf(screen).clickMenuItem(R.id.refresh);

        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertNotSame(before, playlistOf(screen));
    }

    @Test
    public void restartReloadsASavedPlaylistAndExpandsAnExpandedOne() {
        ActivityController<Audio481275> controller = AppStart.launch(host);
        controller.pause().stop();
        host.settle();
        broadcasts.clear();

        // With the status left as it was after the stop, the restart loads the file.
        controller.restart().start().resume();
        host.settle();
        assertTrue(broadcasts.toString(), broadcasts.get(0).startsWith("PLAYLIST_LOADED"));

        controller.pause().stop();
        host.settle();
        // Forcing the stored STATUS to EXPANDED makes the next restart expand instead of load.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
            .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        broadcasts.clear();

        controller.restart().start().resume();
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
    }

    @Test
    public void leavingTheScreenSavesThePlaylist() {
        ActivityController<Audio481275> controller = AppStart.launch(host);
        // Deleting the file written at start shows that the later pause and stop write it again.
        assertTrue(file().delete());

        controller.pause().stop();
        host.settle();

        assertTrue(file().exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpandAsCancelled() {
        // CANCEL is started before EXPAND and LOAD, and both later commands are expected to end in
        // an ERROR broadcast, the expand's first since it was started first.
        Audio481275_PlaylistManager.setCurrentPlaylist(playlistFromArrays());
        host.app.startService(manager("CANCEL"));
        host.app.startService(manager("EXPAND"));
        host.app.startService(manager("LOAD").putExtra(
            "com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", FILENAME));
        host.settle();

        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", broadcasts.toString());
    }

    @Test
    public void aMissingNameAnUnreadableFileAndAFailedSaveEndInErrors() throws IOException {
        // Three failures in turn, each settled before the next: LOAD with no filename extra gives
        // ERROR ERROR_LOADING; LOAD of a file that is not a playlist gives PLAYLIST_NOT_LOADED
        // ERROR_LOADING; SAVE with no current playlist gives ERROR ERROR_SAVING.
        host.app.startService(manager("LOAD"));
        host.settle();
        Files.write(file().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        host.app.startService(manager("LOAD").putExtra(
            "com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", FILENAME));
        host.settle();
        Audio481275_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(manager("SAVE").putExtra(
            "com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", FILENAME));
        host.settle();

        assertEquals("[ERROR ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_SAVING]",
            broadcasts.toString());
    }

    @Test
    public void theFileKeepsEveryFieldTheScreenReads() throws IOException {
        // Sets the name, both modes, a shuffle order, index 3, a Paused player state and an artist
        // on the first item before writing, so each can be compared after the round trip.
        Playlist playlist = playlistFromArrays();
        playlist.name = "Sample";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        playlist.setCurrentIndex(3);
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.items.get(0).artist = "Artist";
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(playlist);

        // Writes through PlaylistFile.write into the app's private file, under the same name the
        // manager loads, then reads it back with PlaylistFile.load and rebuilds a Playlist from
        // it.
        try (java.io.DataOutputStream stream = new java.io.DataOutputStream(host.app.openFileOutput(FILENAME, 0))) {
            out.write(stream);
        }

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(host.app, FILENAME);
        Playlist loaded = new Playlist(in, host.app);

        assertEquals(out.timestamp, in.timestamp);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.playlistId, loaded.playlistId);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(playlist.ownerClassName, loaded.ownerClassName);
        assertEquals(playlist.name, loaded.name);
        assertEquals(playlist.source, loaded.source);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(playlist.shuffleMode, loaded.shuffleMode);
        assertEquals(playlist.repeatMode, loaded.repeatMode);
        assertEquals(playlist.expandMode, loaded.expandMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
    }

    private Intent manager(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio481275_PlaylistManager.class);
    }

    /**
     * Builds a playlist from the four resource arrays of the sample tracks, in FROM_RESOURCES
     * state, with the screen class as owner.
     */
    private Playlist playlistFromArrays() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "Audio481275/playlist_912521_786971_481275";
        builder.state = Playlist.Builder.State.FROM_RESOURCES;
        builder.ownerClass = Audio481275.class.getName();
        builder.addTracks(host.app.getResources().getStringArray(R.array.Audio481275_track_files),
            host.app.getResources().getStringArray(R.array.Audio481275_track_titles),
            host.app.getResources().getStringArray(R.array.Audio481275_track_descriptions),
            host.app.getResources().getStringArray(R.array.Audio481275_track_types));
        return builder.build();
    }

    private File file() {
        return host.app.getFileStreamPath(FILENAME);
    }

    static Playlist playlistOf(Audio481275 screen) {
        return (Playlist) field(screen, "playlist");
    }

    static MenuItem refreshItem(Audio481275 screen) {
        return (MenuItem) field(screen, "refreshMenuItem");
    }

    /**
     * Looks up the declared field on Audio481275 by name and opens it with setAccessible; a
     * missing or unreadable field becomes an IllegalStateException, so the test fails at once.
     */
    static Object field(Audio481275 screen, String name) {
        try {
            Field field = Audio481275.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
