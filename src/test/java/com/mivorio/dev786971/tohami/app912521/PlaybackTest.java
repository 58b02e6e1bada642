/*
 * Exercises playback in AudioService through the screen's views and menus, using a ScreenRule that
 * supplies a host, a launched controller and its screen. Each action is a click, tap or touch
 * followed by host.settle, and time moves only by idling the main looper, so track ends and
 * blinking follow that clock. The checks read the service's state and current item, the bar's
 * texts, the row status and the saved preferences. Some tests send the service a PLAY intent
 * directly or start a new screen after the old one is destroyed.
 */
package com.mivorio.dev786971.tohami.app912521;

import static com.mivorio.dev786971.tohami.app912521.PlayerScreenTest.text;
import static com.mivorio.dev786971.tohami.app912521.PlaylistFileTest.playlistOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Playback in AudioService from the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    /**
     * Prefix for the intent extras and the preferences file name.
     */
    private static final String PREFIX = "com.mivorio.dev786971.tohami.app912521.";

    @Rule
    public final ScreenRule rule = new ScreenRule();

    private Host host;
    private ActivityController<Audio481275> controller;
    private Audio481275 screen;

    @Before
    public void setUp() {
        host = rule.host;
        controller = rule.controller;
        screen = rule.screen();
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        tapRow(0);

        assertEquals("Tone A", text(screen, R.id.track_title));
        // Tone A in row 0 lasts about a second, so the total reads 0:01.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.row_status_playing), rowStatus(0));

        tapRow(3);
        // After 1100 ms of the live stream in row 3, the current time reads 0:01 and row 0 no
        // longer shows as playing.
        idle(1100);

        assertEquals("Live stream", text(screen, R.id.track_title));
        assertTrue(host.get(AudioService.class).isStreaming());
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("", rowStatus(0));
    }

    @Test
    public void playPauseAndStopFromTheBarAndTheMenu() {
        click(R.id.play);
        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", text(screen, R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: its visibility after 500 ms differs from before.
        int visibility = screen.findViewById(R.id.time_current).getVisibility();
        idle(500);
        assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        click(R.id.play);
        // The options menu's Stop gives the same result as the Stop button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void prevAndNextGoThroughTheServiceOnlyWhileItPlaysThisPlaylist() {
        tapRow(1);
        click(R.id.next);
        assertEquals("Remote tone", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone B", text(screen, R.id.track_title));

        AudioService service = host.get(AudioService.class);
        // A playlist other than the screen's is given to the service, so the service no longer
        // plays this playlist.
        Playlist other = new Playlist.Builder(screen).build();
        service.setPlaylist(other);
        // Next now only moves the screen's own index to 2, while the service keeps the other
        // playlist and Tone B.
        click(R.id.next);

        assertEquals(2, playlistOf(screen).getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void modesAreSavedAppliedAndFollowedAtTheEndOfATrack() {
        AudioService service = host.get(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order covers all four rows.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With one-track repeat, Tone A is played again after 1000 ms instead of moving on.
        tapRow(0);
        idle(1000);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        tapRow(3);
        // Row 3 is the last row; with repeat over all tracks, its end wraps to Tone A.
        idle(Host.STREAM_MILLIS);
        assertEquals("Tone A", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // With repeat off, Remote tone moves on to the live stream after 1000 ms, and playback
        // stops when that last track ends.
        tapRow(2);
        idle(1000);
        assertEquals("Live stream", service.getCurrentItem().title);
        idle(Host.STREAM_MILLIS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(3);
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // x is the middle of the track between the paddings, e.g. width 300 with 20 on each side
        // gives 20 + 130 = 150; on the one-second track that seeks to about 500 ms, hence the 450
        // to 550 range.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        host.settle();

        int position = host.get(AudioService.class).getPosition();
        assertTrue("position " + position, position >= 450 && position <= 550);
        // The bar's progress is set to the service's position in milliseconds.
        assertEquals(position, seekBar.getProgress());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesError() {
        // With the server down the remote row cannot be played, so the service stops and the title
        // shows the error naming the track.
        host.mediaServer.stop();
        tapRow(2);

        assertEquals(AudioService.PlaybackState.Stopped, host.get(AudioService.class).getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Remote tone"), text(screen, R.id.track_title));
    }

    @Test
    public void playIntentAsksForAPlaylistTheServiceDoesNotHold() {
        controller.pause().stop().destroy();
        host.settle();
        AudioService service = host.get(AudioService.class);
        // Left without a playlist, the service must get one from the load intent carried by PLAY.
        service.setPlaylist(null);

        playTrackOne(service);

        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playIntentForAPlaylistWithNoFileWaitsForTheScreensExpand() {
        AudioService service = host.get(AudioService.class);
        service.setPlaylist(null);
        // Without the saved playlist file the load has nothing to read, yet track 1 still plays
        // while the screen lives.
        assertTrue(host.app.deleteFile("Audio481275_playlist.json"));

        playTrackOne(service);

        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /** PLAY for track 1 of the screen's playlist, with the intent that loads it. */
    private void playTrackOne(AudioService service) {
        Intent load = Audio481275_PlaylistManager.createLoadIntent(host.app, "Audio481275_playlist.json");
        // PLAYLIST_ID names the playlist the index refers to, and index 1 is Tone B; the
        // PendingIntent wraps the load intent for the playlist file.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
            .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio481275/playlist_912521_786971_481275")
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(play);
        host.settle();
    }

    @Test
    public void aNewScreenTakesThePlaylistTheServicePlays() {
        tapRow(1);
        controller.pause().stop().destroy();
        host.settle();

        Audio481275 next = AppStart.launch(host).get();

        // The new screen must reuse the very playlist object the service plays and show the bar in
        // its playing state.
        assertSame(host.get(AudioService.class).getPlaylist(), playlistOf(next));
        assertEquals("Tone B", text(next, R.id.track_title));
        assertEquals(View.VISIBLE, next.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysThatRowOnceReady() {
        controller.pause().stop().destroy();
        host.settle();

        // AutoPlayTrack 2 plays the third row, Remote tone, once the screen is set up.
        Intent intent = new Intent(host.app, Audio481275.class).putExtra("AutoPlayTrack", 2);
        Robolectric.buildActivity(Audio481275.class, intent).setup();
        host.settle();

        assertEquals("Remote tone", host.get(AudioService.class).getCurrentItem().title);
    }

    private void tapRow(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so the index matches the row only while every row
        // from the top is on screen.
        list.getChildAt(index).performClick();
        host.settle();
    }

    private String rowStatus(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(index).findViewById(R.id.status)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void idle(long millis) {
        // Advances the main looper's clock, then settles the host so the work it posts runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private android.content.SharedPreferences prefs() {
        // The screen stores its modes here under PLAYLIST_MODE and REPEAT_MODE.
        return screen.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }
}
