/*
 * Robolectric tests of the track info flow. Each test picks Track info from a row's menu through
 * ScreenRule, waits in waitForTrackInfo for the screen's showingTrackInfo flag, and reads fields
 * through shown, which also asserts they are visible. Rows 0 and 1 are assets, row 2 a remote file
 * and row 3 the server's live stream. Tests that must act before the background task runs swap the
 * AsyncTask executor for a list and run the held runnables by hand. The last tests check
 * ShoutcastInfo.parse directly and which MetadataTask class each row gets.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a row's context menu: dialog 3 while the tags or the stream's figures are read,
 * then dialog 2 with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {
    @Rule
    public final ScreenRule rule = new ScreenRule();

    @Test
    public void assetShowsItsTagsUnderTheirHeadings() {
        rule.chooseRowMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog is already there straight after the menu click, before anything has
        // settled, so it is shown synchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Dialog info = waitForTrackInfo();
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Sample Tones", shown(info, R.id.artist_text));
        assertEquals("Test Signals", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void remoteFileShowsTheTagsAtItsUriWithTheItemsTitleWhenTheyHaveNone() {
        String uri = rule.screen().getResources().getStringArray(R.array.Audio481275_track_files)[2];
        // A null title registered for the remote file's data source leaves the retriever with no
        // title, so the expected title comes from the playlist item. Artist and year still come
        // from the tags Host read from the server's copy.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_TITLE, null);
        rule.chooseRowMenu(2, R.string.audio_context_menu_track_info);

        Dialog info = waitForTrackInfo();
        assertEquals("Remote tone", shown(info, R.id.title_text));
        assertEquals("Sample Tones", shown(info, R.id.artist_text));
        assertEquals("2024", shown(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheSongUnderTheStationAndTheServersFigures() {
        rule.chooseRowMenu(3, R.string.audio_context_menu_track_info);

        Dialog info = waitForTrackInfo();
        // The stream's fields are joined with the platform line separator, so the expectations
        // build them the same way. The title puts a blank line between the item's title and the
        // song the server reports.
        String nl = System.lineSeparator();
        assertEquals("Live stream" + nl + nl + "Sample Tones - Silence, Live", shown(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 3" + nl
            + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("An endless stream from the media server", shown(info, R.id.description_text));
    }

    @Test
    public void emptyFieldsAreHiddenWithTheirHeadingAndLine() {
        // A stream server without a status page: the item's title and description alone.
        rule.host.mediaServer.statusPageEnabled = false;
        rule.chooseRowMenu(3, R.string.audio_context_menu_track_info);

        Dialog info = waitForTrackInfo();
        assertEquals("Live stream", shown(info, R.id.title_text));
        assertEquals("An endless stream from the media server", shown(info, R.id.description_text));

        // Every empty field's heading, line and text must all be GONE, so that none of them leaves
        // a gap in the dialog.
        int[] hidden = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
            R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
            R.id.shoutcast_line, R.id.shoutcast_text};

        for (int id : hidden) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cancellingTheProgressStopsTheTaskAndClosingTheInfoEndsIt() {
        // The task waits until the test lets it run, so that the user's back comes first.
        List<Runnable> held = new ArrayList<>();
        // From here on every AsyncTask runnable is added to held instead of run, so the task stays
        // pending until forEach runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rule.chooseRowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        MetadataTask<?> task = rule.screen().metadataTask;

        // Back on the progress dialog must both cancel the task and close the dialog.
        progress.onBackPressed();
        rule.host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // Running the cancelled task's work afterwards must neither set showingTrackInfo nor show
        // a new dialog, so the newest dialog is still the closed progress one.
        held.forEach(Runnable::run);
        // Clearing drops the runnables that already ran, so the next forEach runs only the second
        // request's.
        held.clear();
        rule.host.settle();
        assertFalse(rule.screen().showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());

        // The task of a second request runs, and OK closes its dialog.
        rule.chooseRowMenu(0, R.string.audio_context_menu_track_info);
        held.forEach(Runnable::run);
        Dialog info = waitForTrackInfo();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rule.host.settle();
        assertFalse(info.isShowing());
        assertFalse(rule.screen().showingTrackInfo);
    }

    @Test
    public void turningTheDeviceBringsTheInfoBackWithTheSameFields() {
        rule.chooseRowMenu(3, R.string.audio_context_menu_track_info);
        Dialog before = waitForTrackInfo();

        // recreate stands for turning the device: the activity is rebuilt, and settle lets the
        // managed dialog be restored on the new instance.
        rule.controller.recreate();
        rule.host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());

        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(shown(before, id), shown(after, id));
        }

        // A field that was hidden stays hidden after the restore.
        assertEquals(View.GONE, after.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void turningTheDeviceWhileAnAssetsTagsAreReadReadsThemOnceThePlaylistIsBack() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rule.chooseRowMenu(0, R.string.audio_context_menu_track_info);

        // The device turns while the asset task is still held, so its result arrives only after
        // the new activity has its playlist back. The info must still show the asset's tags.
        rule.controller.recreate();
        rule.host.settle();
        held.forEach(Runnable::run);

        Dialog info = waitForTrackInfo();
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Sample Tones", shown(info, R.id.artist_text));
    }

    @Test
    public void statusPageParsesItsSevenFieldsAndRejectsShortOrBrokenLines() {
        // The fields come in this order: current listeners 3, status 0, peak 10, maximum 100,
        // unique 5 and bitrate 64, then the song title. The song keeps its own commas, so it is
        // everything after the sixth comma.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,10,100,5,64,Artist - Song, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());

        // Five fields, a non-number in a numeric field, or null all give back the one shared empty
        // instance. assertSame shows it is the same object each time.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,10,100,5</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,ten,100,5,128,Song</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
    }

    @Test
    public void theTaskFollowsTheItemsKind() {
        // Tasks are held, not run, so that the one the screen keeps can be looked at.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The expected task class for each row: two assets, then the remote file, then the live
        // stream.
        Class<?>[] tasks = {AssetMetadataTask.class, AssetMetadataTask.class, FileMetadataTask.class, ShoutcastMetadataTask.class};

        for (int row = 0; row < tasks.length; row++) {
            rule.chooseRowMenu(row, R.string.audio_context_menu_track_info);
            assertEquals(tasks[row], rule.screen().metadataTask.getClass());
            // Back cancels each task and closes its progress dialog, so the next row's long-press
            // opens a fresh menu.
            ShadowDialog.getLatestDialog().onBackPressed();
            rule.host.settle();
        }
    }

    private Dialog waitForTrackInfo() {
        // Polls the screen's flag while stepping the host and fails after 10 seconds. The settle
        // afterwards lets the dialog finish filling in before the newest dialog is returned.
        rule.host.runUntil(() -> rule.screen().showingTrackInfo, 10_000);
        rule.host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the dialog, which must be shown. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Visibility is asserted first, so a hidden field fails the test instead of giving back
        // whatever text it holds.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
