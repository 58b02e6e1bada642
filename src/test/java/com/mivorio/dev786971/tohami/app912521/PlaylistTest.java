/*
 * Checks Playlist's next and previous on playlists of plain file names built without a context. It
 * covers how AUTOMATIC and MANUAL advance differ under each repeat mode, and how a shuffle order
 * drives the play order. It also checks that an empty list gives -1 both ways.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Playlist's play order in each repeat and shuffle mode.
 */
public class PlaylistTest {
    @Test
    public void nextFollowsTheRepeatModeAtTheEndOfATrack() {
        Playlist playlist = playlist(3);

        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 1 under ONE_TRACK, the end of a track repeats it (1), while a manual skip
        // still moves on (2).
        assertEquals(1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF at the last index, the end of a track stops with -1 and leaves the index at 2,
        // while a manual skip wraps to 0.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 at a track's end; previous then wraps from 0 back to 2 and
        // goes on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndCoversEveryTrackOnce() {
        Playlist playlist = playlist(5);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        assertEquals(3, (int) order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        List<Integer> played = new ArrayList<>();

        for (int i = 1; i < 5; i++) {
            played.add(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        }

        // Four automatic advances play the rest of the shuffle order. The fifth reaches its end
        // and returns -1, and previous then steps back to the order's fourth entry.
        assertEquals(order.subList(1, 5), played);
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals((int) order.get(3), playlist.previous());
    }

    @Test
    public void emptyPlaylistHasNoNextOrPrevious() {
        Playlist playlist = playlist(0);

        assertEquals(-1, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, playlist.previous());
    }

    private static Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.key = "Audio481275/test";
        String[] files = new String[size];

        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
        }

        // The title, description and type arrays are empty, shorter than the file list, and the
        // builder accepts them here.
        return builder.addTracks(files, new String[0], new String[0], new String[0]).build();
    }
}
