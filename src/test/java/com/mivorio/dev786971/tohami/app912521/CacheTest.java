/*
 * Drives the audio screen and its cache, download and player services under Robolectric against a
 * local media server, which each test's Host serves on port 47321. Each test launches the screen
 * through AppStart. It then acts through a row's context menu, through service intents named with
 * the shared prefix P, or through the controller's lifecycle. It waits with host.runUntil or
 * host.settle before reading the live map that AudioCacheService.getMap returns for CACHE. The
 * helpers find rows by child index and menu items by title, and listen on LocalBroadcastManager
 * for status, progress and save broadcasts, while restart() models a new process.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The download cache on the screen as the start launches it, against the host's media server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CacheTest {
    /**
     * Prefix shared by the action, broadcast and extra names used below; each name is P plus a
     * suffix such as "extra.FILE".
     */
    static final String P = "com.mivorio.dev786971.tohami.app912521.";
    /**
     * The tests mostly read this cache file's live map through AudioCacheService.getMap(CACHE) and
     * read it from disk only where a save is checked.
     */
    static final String CACHE = PlaylistAdapter.CACHE_FILE_NAME;
    static final String REMOTE = "http://127.0.0.1:47321/remote_tone.ogg";
    static final String STREAM = "http://127.0.0.1:47321/stream";
    /** The server answers a page, as a captive portal does. */
    static final String PAGE = "http://127.0.0.1:47321/page.html";

    /**
     * Created fresh in setUp for every test and replaced by restart(), so tearDown always stops
     * the newest one.
     */
    private Host host;
    private ActivityController<Audio481275> controller;
    private Audio481275 screen;

    /**
     * Each test gets its own host and its own server on the port in the URLs above; tearDown stops
     * it so the next test can bind that port again.
     */
    @Before
    public void setUp() throws IOException {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startMakesAudioCacheCurrentMergesTheOldFileOnceAndSyncsWhileBound() throws IOException {
        // An entry in the old-named file, stored as PLAYING at progress 1200, must show up in the
        // current map after launch, and the old file must be gone.
        writeFile("Audio481275_cache.dat", entryJson(REMOTE, "PLAYING", 1200));
        launch();

        assertEquals(CACHE, host.get(AudioCacheService.class).currentFileName);
        assertEquals(1200, entry(REMOTE).progress);
        assertFalse(host.app.getFileStreamPath("Audio481275_cache.dat").exists());
        // Two service connections are bound while the screen is started; the next check shows both
        // go away on stop.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());

        // The old file is written again with a different entry; after a stop and start the STREAM
        // entry must not appear, so the merge happens at the first start and not at every rebind.
        writeFile("Audio481275_cache.dat", entryJson(STREAM, "QUEUED", 0));
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // Restarting rebinds the services, and settle lets the sync pass finish before the map is
        // read.
        controller.start().resume();
        host.settle();

        assertFalse(AudioCacheService.getMap(CACHE).contains(STREAM));
        // The sync pass stops an entry left PLAYING that the player does not play.
        assertEquals(CacheItem.Status.STOPPED, entry(REMOTE).status);
    }

    @Test
    public void rowMenuOffersDownloadsOnlyForACacheableTrackThatIsNotLive() {
        launch();

        // Row 2, the remote tone, gets three commands, while rows 0 and 3 each get one; the exact
        // group:item pairs are pinned.
        assertEquals(Arrays.asList("11:2", "12:2", "14:2"), commands(2));
        assertEquals(Arrays.asList("14:0"), commands(0));
        assertEquals(Arrays.asList("14:3"), commands(3));
    }

    @Test
    public void downloadFetchesTheFileWithProgressMarksTheRowCachedAndRefusesAPage() throws IOException {
        launch();
        List<String> statuses = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        // A progress broadcast carries no STATUS extra, so a null status means progress, and the
        // shown notification's progress extras are recorded instead.
        listen(intent -> {
            String status = intent.getStringExtra(P + "extra.STATUS");

            if (status == null) {
                Bundle shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification).extras;
                progress.add(shown.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.getInt(Notification.EXTRA_PROGRESS_MAX));
            } else if (REMOTE.equals(intent.getStringExtra(P + "extra.FILE"))
                && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status))) {
                statuses.add(status);
            }
        }, P + "AudioCache.broadcast.STATUS_CHANGE", P + "FileDownloader.broadcast.PROGRESS");

        choose(2, R.string.audio_context_menu_download);
        // Waits up to 5000 ms for the entry to be marked local, then settles so the trailing
        // broadcasts and the row refresh arrive before the checks.
        host.runUntil(() -> entry(REMOTE).local, 5000);
        host.settle();

        // The file the media server serves for REMOTE is read from the working directory and
        // serves as the reference for both size and content.
        byte[] served = Files.readAllBytes(new File("stubs/server/media/remote_tone.ogg").toPath());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Exactly one progress update is expected, already at the full length over the full
        // length.
        assertEquals(Arrays.asList(served.length + "/" + served.length), progress);
        assertArrayEquals(served, Files.readAllBytes(cached(REMOTE).toPath()));
        // The download lands in the cache map's own directory.
        assertEquals(new File(AudioCacheService.getMap(CACHE).getDirectory()), cached(REMOTE).getParentFile());
        assertEquals(screen.getString(R.string.row_status_cached), rowStatus(2));

        // Asked again, the cached file starts no download and leaves no download notification.
        send("DOWNLOAD", REMOTE);
        host.settle();
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification));

        // PAGE answers with a page instead of audio; the download must end in ERROR and leave no
        // file at its cache path.
        send("DOWNLOAD", PAGE);
        host.runUntil(() -> entry(PAGE).status == CacheItem.Status.ERROR, 5000);
        assertFalse(cached(PAGE).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        launch();
        choose(2, R.string.audio_context_menu_download_and_play);
        // The player is fetched first so runUntil can poll isPlaying; the checks below show it
        // plays the finished local copy.
        AudioService player = host.get(AudioService.class);
        host.runUntil(player::isPlaying, 5000);

        assertTrue(entry(REMOTE).local);
        assertEquals(REMOTE, player.getCurrentItem().uri);
        // Played from the cached file, not over the network.
        assertFalse(player.isStreaming());
        assertEquals(screen.getString(R.string.row_status_playing), rowStatus(2));
    }

    @Test
    public void cancelEndsARunningDownloadCancelledAndDeleteRemovesTheCachedFile() throws IOException {
        launch();
        // The stream's endless body keeps a download running until it is cancelled.
        send("DOWNLOAD", STREAM);
        // Waits for both the state and the partial file, so the later wait for the file's removal
        // shows that the downloader deleted it.
        host.runUntil(() -> entry(STREAM).status == CacheItem.Status.DOWNLOADING && cached(STREAM).exists(), 5000);
        // While STREAM downloads, row 3 offers one more command than the single one it has at
        // rest.
        assertEquals(Arrays.asList("13:3", "14:3"), commands(3));

        choose(3, R.string.audio_context_menu_cancel_download);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, entry(STREAM).status);
        // The downloader sees the cancel when the stream ends, and leaves no file.
        host.mediaServer.stop();
        host.runUntil(() -> !cached(STREAM).exists(), 5000);
        host.settle();
        // The queued cancel that follows the stream is no download of its own.
        assertEquals(CacheItem.Status.CANCELLED, entry(STREAM).status);
        host.mediaServer.start();

        // A download after a cancel still works.
        choose(2, R.string.audio_context_menu_download);
        host.runUntil(() -> entry(REMOTE).local, 5000);
        File file = cached(REMOTE);
        // After the download, row 2's commands differ from the three it showed before downloading.
        assertEquals(Arrays.asList("14:2", "19:2"), commands(2));
        choose(2, R.string.audio_context_menu_delete);
        host.runUntil(() -> !entry(REMOTE).local, 5000);

        assertFalse(file.exists());
        // Deleting returns the entry to READY rather than removing it from the map.
        assertEquals(CacheItem.Status.READY, entry(REMOTE).status);
    }

    @Test
    public void aCancelWithoutExtrasEndsTheRunningDownloadAndTheQueuedOneStillRuns() throws IOException {
        launch();
        // A file already at the queued download's path needs no server.
        AudioCacheMap map = AudioCacheService.getMap(CACHE);
        // The path is derived the same way the queued download derives its target, which the final
        // assertion checks.
        File queued = new File(map.getDirectory(), map.makeFileName(REMOTE));
        queued.getParentFile().mkdirs();
        assertTrue(queued.createNewFile());
        send("DOWNLOAD", STREAM);
        host.runUntil(() -> entry(STREAM).status == CacheItem.Status.DOWNLOADING, 5000);
        // While STREAM is still downloading, REMOTE waits behind it as QUEUED.
        send("DOWNLOAD", REMOTE);
        host.settle();
        assertEquals(CacheItem.Status.QUEUED, entry(REMOTE).status);

        // A cancel that names no download ends whichever runs.
        screen.startService(new Intent(P + "FileDownloader.action.CANCEL", null, screen, FileDownloader.class));
        // Only the running download is cancelled; the queued REMOTE keeps its place.
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, entry(STREAM).status);
        // Ending the stream lets the downloader move on to the queued REMOTE.
        host.mediaServer.stop();

        host.runUntil(() -> entry(REMOTE).local, 5000);
        assertEquals(queued.getPath(), cached(REMOTE).getPath());
    }

    @Test
    public void rowCommandsPlayPauseRestartAndStopTheTrack() {
        launch();
        AudioService player = host.get(AudioService.class);
        choose(0, R.string.audio_context_menu_play);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // While playing, row 0 shows three playback commands; after a pause the first of them
        // changes, so the menu follows the player's state.
        assertEquals(Arrays.asList("16:0", "17:0", "18:0"), commands(0));

        choose(0, R.string.audio_context_menu_pause);
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(Arrays.asList("15:0", "17:0", "18:0"), commands(0));

        choose(0, R.string.audio_context_menu_play);
        host.settle();
        // Advances the main looper by 400 ms so the track has a position worth saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        host.settle();
        int position = player.getPosition();
        // Writing that position into the cache entry makes it visible that restart resets the
        // progress to 0.
        host.get(AudioCacheService.class).setPosition("tone_a.ogg", position);
        choose(0, R.string.audio_context_menu_restart);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // Restart plays from the start, so the position afterwards is below the one saved before.
        assertTrue(player.getPosition() < position);
        assertEquals(0, entry("tone_a.ogg").progress);

        choose(0, R.string.audio_context_menu_stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void aDownloadIsStillCachedAfterARestartUntilItsFileIsDeleted() throws Exception {
        launch();
        choose(2, R.string.audio_context_menu_download);
        host.runUntil(() -> entry(REMOTE).local, 5000);
        File file = cached(REMOTE);

        // After the simulated new process the row still reads cached, because the entry was saved
        // and read back.
        restart();
        assertEquals(screen.getString(R.string.row_status_cached), rowStatus(2));

        // Deleted behind the app's back: the next sync pass drops the local flag.
        assertTrue(file.delete());
        // A stop and start unbinds and rebinds the services, which runs the sync pass that notices
        // the missing file.
        controller.pause().stop();
        controller.start().resume();
        host.settle();
        assertFalse(entry(REMOTE).local);
        assertEquals("", rowStatus(2));

        // The destroyed service saved that change.
        restart();
        // Read from disk after the restart, REMOTE is no longer downloaded, so the in-memory
        // change reached the file.
        assertFalse(AudioCacheLoader.readFile(host.app, CACHE).isDownloaded(REMOTE));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        List<String> answers = new ArrayList<>();
        // Keeps only the action's last segment, e.g. a name ending in
        // "AudioCacheUpdater.broadcast.SAVED" becomes "SAVED".
        listen(intent -> answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)),
            P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.ERROR");
        File target = new File(AudioCacheService.getMap(CACHE).getDirectory(), "other_remote.ogg");
        target.getParentFile().mkdirs();

        // The downloader is started directly with a target path and another cache file name; the
        // entry must land in Other_cache.dat and not in the current map.
        screen.startService(new Intent(screen, FileDownloader.class).putExtra(P + "extra.FROM_URI", REMOTE)
            .putExtra(P + "extra.TO_PATH", target.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat"));
        // The first answer means the other cache file has been written and can be read back.
        host.runUntil(() -> answers.size() == 1, 5000);
        AudioCacheMap other = AudioCacheLoader.readFile(host.app, "Other_cache.dat");
        assertTrue(other.isDownloaded(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(REMOTE));
        assertEquals(target.getPath(), other.getPath(REMOTE));
        assertFalse(AudioCacheService.getMap(CACHE).contains(REMOTE));

        // A request without a path is refused.
        screen.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, screen, AudioCacheUpdater.class)
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat").putExtra(P + "extra.KEY", STREAM));
        host.runUntil(() -> answers.size() == 2, 5000);
        // Order matters: the first request saved and the pathless one failed.
        assertEquals(Arrays.asList("SAVED", "ERROR"), answers);
    }

    @Test
    public void cacheIntentsDownloadDeleteSaveIfChangedAndLoad() throws Exception {
        launch();
        send("DOWNLOAD", REMOTE);
        host.runUntil(() -> entry(REMOTE).local, 5000);
        // The save that the download's end starts is over before anything else changes.
        host.settle();
        File file = cached(REMOTE);
        send("DELETE", REMOTE);
        host.runUntil(() -> !entry(REMOTE).local, 5000);
        assertFalse(file.exists());

        // Saving after the delete writes REMOTE as READY, since the map changed.
        saveIfChanged();
        assertEquals(CacheItem.Status.READY, AudioCacheLoader.readFile(host.app, CACHE).getStatus(REMOTE));

        // Nothing changed since: the file is left as it is, and a load takes in what it holds.
        writeFile(CACHE, entryJson(PAGE, "ERROR", 0));
        // The file now holds only PAGE, written behind the service's back; this save leaves it, so
        // REMOTE stays absent from disk.
        saveIfChanged();
        assertFalse(AudioCacheLoader.readFile(host.app, CACHE).contains(REMOTE));
        // Loading merges the file into the live map, so PAGE's ERROR entry is added and REMOTE's
        // in-memory READY entry stays.
        screen.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, screen, AudioCacheService.class));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, entry(PAGE).status);
        assertEquals(CacheItem.Status.READY, entry(REMOTE).status);
    }

    private void launch() {
        // Keeps both the controller, for lifecycle steps, and its activity, for views and service
        // intents.
        controller = AppStart.launch(host);
        screen = controller.get();
    }

    /**
     * A new process: the screen is left, the system destroys the services that nothing binds any
     * more (the cache service saves), and the next host starts with the app's statics empty.
     */
    private void restart() throws IOException, InterruptedException {
        // Destroying the screen first unbinds it, so destroying the two services afterwards
        // matches what happens to services that nothing binds.
        controller.pause().stop().destroy();
        host.settle();
        host.destroy(AudioCacheService.class);
        host.destroy(AudioService.class);
        host.settle();
        host.stop();

        // The stopped server's port is free once its accepting thread lets the socket go.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try {
                host = new Host();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }

        launch();
    }

    /** The context menu that a long press on the row shows. */
    private List<MenuItem> menu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so a row number matches its adapter position only
        // while every row from the top is on screen.
        list.getChildAt(row).performLongClick();
        // The long press shows an AlertDialog whose list adapter holds the MenuItems themselves;
        // they are cast and collected in order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> menu = new ArrayList<>();

        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            menu.add((MenuItem) items.getAdapter().getItem(i));
        }

        return menu;
    }

    /** The row's cache and playback commands as group:item id. */
    private List<String> commands(int row) {
        List<String> commands = new ArrayList<>();

        for (MenuItem item : menu(row)) {
            // Only items with group id 11 or more are taken; lower groups are left out.
            if (item.getGroupId() >= 11) {
                commands.add(item.getGroupId() + ":" + item.getItemId());
            }
        }

        // Dismissed so that the next menu() call reads a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return commands;
    }

    private void choose(int row, int title) {
        List<MenuItem> menu = menu(row);

        for (int i = 0; i < menu.size(); i++) {
            // Matches by the shown title, so the string resource must equal the menu item's title
            // exactly.
            if (menu.get(i).getTitle().toString().equals(screen.getString(title))) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }

        // Fails the test when no item carries that title, e.g. for a command not offered in the
        // row's current state.
        throw new AssertionError(screen.getString(title) + " is not offered for row " + row);
    }

    private String rowStatus(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    private static CacheItem entry(String uri) {
        // Reads the live map of the current cache file, not the file on disk.
        return AudioCacheService.getMap(CACHE).getItem(uri);
    }

    private static File cached(String uri) {
        // Built from the path the live map stores for the uri.
        return new File(AudioCacheService.getMap(CACHE).getPath(uri));
    }

    private void send(String action, String uri) {
        // Sends an explicit intent to AudioCacheService, e.g. action "DOWNLOAD" becomes P +
        // "AudioCache.action.DOWNLOAD", with the uri as FROM_URI.
        screen.startService(new Intent(P + "AudioCache.action." + action, null, screen, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", uri));
    }

    private void saveIfChanged() {
        // ONLY_IF_CHANGED asks for a save that is skipped when nothing has changed since the last
        // one.
        screen.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, screen, AudioCacheService.class)
            .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
    }

    private void listen(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }

        // An IntentFilter matches only if every category on the intent is in the filter, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    static String entryJson(String uri, String status, int progress) {
        // For entryJson(REMOTE, "PLAYING", 1200) this gives a one-entry map keyed by the uri,
        // holding status PLAYING, local false, an empty path and progress 1200.
        return "{\"" + uri + "\":{\"status\":\"" + status + "\",\"local\":false,\"path\":\"\",\"progress\":" + progress + "}}";
    }

    private void writeFile(String name, String text) throws IOException {
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // cache files are read.
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
