/*
 * Robolectric tests, each with a fresh Host that serves files over local HTTP and is stopped
 * afterwards. The download tests drive HttpDownloader through Progress. The merge and file-form
 * tests build AudioCacheMap instances directly with put. The sync tests launch the screen through
 * AppStart and trigger another CacheSyncTask pass with syncAgain.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules the download cache rests on: HttpDownloader against the host's media server, the
 * map's merge and file form, and the branches of the screen's CacheSyncTask pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CacheRulesTest {
    /**
     * Shared with CacheTest so that both suites name the same entries.
     */
    private static final String REMOTE = CacheTest.REMOTE;
    private static final String STREAM = CacheTest.STREAM;

    private Host host;
    /**
     * Set only by the tests that launch the screen.
     */
    private ActivityController<Audio481275> controller;

    @Before
    public void setUp() throws IOException {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Hears the download with 1000-byte buffers and cancels at the given progress call. */
    private static final class Progress implements HttpDownloader.DownloadCallback {
        final List<Long> copied = new ArrayList<>();
        final int cancelAt;
        /**
         * Stays -1 until setTotalBytes is called, so a missing call fails the length check.
         */
        long total = -1;

        Progress(int cancelAt) {
            this.cancelAt = cancelAt;
        }

        @Override
        public int getBufferSize() {
            return 1000;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        @Override
        public boolean onProgress(long totalCopied) {
            copied.add(totalCopied);
            // The list grows before the comparison, so cancelAt 0 never cancels and 1 cancels at
            // the first report.
            return copied.size() == cancelAt;
        }
    }

    private boolean download(String name, File file, Progress progress) throws IOException {
        return HttpDownloader.download("http://127.0.0.1:47321/" + name, file, "audio/*",
            Collections.singletonList("text/html"), progress);
    }

    @Test
    public void downloadCopiesTheWholeBodyReportingEachFullBuffer() throws IOException {
        File file = new File(host.app.getCacheDir(), "copy.ogg");
        Progress progress = new Progress(0);

        assertTrue(download("remote_tone.ogg", file, progress));
        byte[] served = Files.readAllBytes(new File("stubs/server/media/remote_tone.ogg").toPath());
        assertEquals(served.length, progress.total);
        // One report per full 1000-byte buffer plus a final one at the full length; the list
        // assumes the served file is over 3000 and at most 4000 bytes.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L, (long) served.length), progress.copied);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadRefusesAPageOrAnErrorStatusAndStopsWhenCancelledLeavingNoFile() throws IOException {
        File file = new File(host.app.getCacheDir(), "copy.ogg");

        // The same target file is used for both names, so each case checks that no file was made.
        for (String name : new String[] {"page.html", "missing.ogg"}) {
            try {
                download(name, file, new Progress(0));
                fail(name + " was downloaded");
            } catch (IOException expected) {
                assertFalse(file.exists());
            }
        }

        // Cancelling at the first report makes download return false after exactly one report of
        // 1000, and no file remains.
        Progress progress = new Progress(1);
        assertFalse(download("remote_tone.ogg", file, progress));
        assertEquals(Collections.singletonList(1000L), progress.copied);
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesTheOtherEntriesKeepingWhatTheyLackAndDeletesAFileNoLongerNamed() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Records each deletion as "uri success" for the check at the end.
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        AudioCacheMap other = new AudioCacheMap(null);
        File mine = new File(map.getDirectory(), "mine.ogg");
        mine.getParentFile().mkdirs();
        assertTrue(mine.createNewFile());
        put(map, "a", CacheItem.Status.DOWNLOADED, true, "mine.ogg", 700);
        put(other, "a", CacheItem.Status.DOWNLOADED, true, "theirs.ogg", 0);
        put(map, "b", CacheItem.Status.DOWNLOADED, true, "b.ogg", 500);
        // b exists in other only as a bare NONE entry, so merge must keep map's downloaded state.
        put(other, "b", CacheItem.Status.NONE, false, "", 0);
        put(other, "c", CacheItem.Status.QUEUED, false, "", 0);

        map.merge(other);

        // a takes theirs.ogg from other but keeps progress 700, which other lacks (0). The file
        // mine.ogg is no longer named, so it is deleted and reported once with success true.
        assertEntry(map, "a", CacheItem.Status.DOWNLOADED, true, "theirs.ogg", 700);
        assertEntry(map, "b", CacheItem.Status.DOWNLOADED, true, "b.ogg", 500);
        assertEntry(map, "c", CacheItem.Status.QUEUED, false, "", 0);
        assertFalse(mine.exists());
        assertEquals(Collections.singletonList("a true"), deleted);
    }

    @Test
    public void aMapWrittenToItsFileReadsBackTheSame() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Spaces, quotes and a query string test both the escaping of the file form and
        // makeFileName.
        String odd = "http://127.0.0.1:47321/a \"quoted\" name.ogg?x=1&y=2";
        put(map, odd, CacheItem.Status.DOWNLOADED, true, map.makeFileName(odd), 1234);
        put(map, REMOTE, CacheItem.Status.CANCELLED, false, "", 0);

        AudioCacheSaver.writeFile(host.app, "round_trip.dat", map);
        AudioCacheMap read = AudioCacheLoader.readFile(host.app, "round_trip.dat");

        assertEntry(read, odd, CacheItem.Status.DOWNLOADED, true, map.makeFileName(odd), 1234);
        assertEntry(read, REMOTE, CacheItem.Status.CANCELLED, false, "", 0);
    }

    @Test
    public void syncPassSetsLocalFlagsByTheFilesAndStopsAStalePlayingEntry() throws IOException {
        // Launching loads the cache named CacheTest.CACHE, which the pass works on.
        controller = AppStart.launch(host);
        AudioCacheMap map = AudioCacheService.getMap(CacheTest.CACHE);
        File present = new File(map.getDirectory(), "present.ogg");
        present.getParentFile().mkdirs();
        assertTrue(present.createNewFile());
        // tone_a claims a file that is missing, so its flag is cleared; tone_b has its file but no
        // flag, so the flag is set.
        put(map, "tone_a.ogg", CacheItem.Status.READY, true, "gone.ogg", 0);
        put(map, "tone_b.ogg", CacheItem.Status.DOWNLOADED, false, "present.ogg", 0);
        // Marked downloaded with a missing file, this entry falls back to NONE.
        put(map, REMOTE, CacheItem.Status.DOWNLOADED, false, "gone.ogg", 0);
        // Marked playing while nothing plays, this entry is set to STOPPED.
        put(map, STREAM, CacheItem.Status.PLAYING, false, "", 0);

        syncAgain();

        assertFalse(map.isDownloaded("tone_a.ogg"));
        assertTrue(map.isDownloaded("tone_b.ogg"));
        assertEquals(CacheItem.Status.NONE, map.getStatus(REMOTE));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus(STREAM));
    }

    @Test
    public void syncPassMarksThePlayingTrackAndRequestsQueuedDownloadsOnWifi() {
        // Connected Wi-Fi is set before launch so that the pass sees it and starts queued
        // downloads.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller = AppStart.launch(host);
        // Tapping the first row starts playback, so the pass marks tone_a.ogg as PLAYING.
        controller.get().<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler).getChildAt(0).performClick();
        host.settle();
        AudioCacheMap map = AudioCacheService.getMap(CacheTest.CACHE);
        // Queued after launch, so only the pass run by syncAgain sees them.
        map.setStatus(REMOTE, CacheItem.Status.QUEUED);
        map.setStatus(STREAM, CacheItem.Status.QUEUED);

        syncAgain();

        assertEquals(CacheItem.Status.PLAYING, map.getStatus("tone_a.ogg"));
        // Waits, with a limit of 5000, for the queued remote file to finish downloading.
        host.runUntil(() -> map.isDownloaded(REMOTE), 5000);
        // A live stream is not downloaded again.
        assertEquals(CacheItem.Status.QUEUED, map.getStatus(STREAM));
    }

    /** Leaving the screen and coming back runs another pass once the cache service connects. */
    private void syncAgain() {
        // Pausing and stopping, then starting and resuming, makes the screen reconnect to the
        // cache service; settle lets that pass run.
        controller.pause().stop();
        controller.start().resume();
        host.settle();
    }

    private static void put(AudioCacheMap map, String uri, CacheItem.Status status, boolean local, String path, int progress) {
        map.setStatus(uri, status);
        map.setDownloaded(uri, local);
        map.setFileName(uri, path);
        map.setProgress(uri, progress);
    }

    private static void assertEntry(AudioCacheMap map, String uri, CacheItem.Status status, boolean local, String path, int progress) {
        CacheItem item = map.getItem(uri);
        // The uri is the message, so a failing entry is named; comparing one joined string shows
        // all four fields when any one differs.
        assertEquals(uri, status + " " + local + " " + path + " " + progress,
            item.status + " " + item.local + " " + item.path + " " + item.progress);
    }
}
