/*
 * Launches the player screen and checks its first state. The list shows one row per entry of the
 * track title array, in the same order. The action bar carries the activity title. The control bar
 * reads no track at 0:00 of 0:00, with play shown and pause gone.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The player screen as the start launches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlayerScreenTest {
    @Rule
    public final ScreenRule rule = new ScreenRule();

    @Test
    public void startListsTheSamplePlaylistWithAnIdleControlBar() {
        Audio481275 screen = rule.screen();

        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio481275_track_titles);
        // getChildCount counts only rows that are laid out, so this check relies on the h800dp
        // screen height fitting every sample row.
        assertEquals(titles.length, list.getChildCount());

        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }

        assertEquals(screen.getString(R.string.Audio481275_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    static String text(Audio481275 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
