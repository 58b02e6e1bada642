/*
 * A JUnit rule that gives each test a fresh Host and a launched player screen, and drives a row's
 * context menu the way a user does. before builds the Host first because AppStart.launch settles
 * it, and after only stops the host's media server. chooseRowMenu chains openRowMenu, which
 * long-presses a row and picks up the newest alert dialog, with choose, which finds an entry by
 * its shown text through entries and clicks it.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host and the player screen launched as the start launches it, with the user's way into a
 * row's context menu.
 */
public class ScreenRule extends ExternalResource {
    Host host;
    ActivityController<Audio481275> controller;

    @Override
    protected void before() throws IOException {
        host = new Host();
        controller = AppStart.launch(host);
    }

    @Override
    protected void after() {
        host.stop();
    }

    Audio481275 screen() {
        return controller.get();
    }

    /** Long-presses the row and taps the entry with that title in the context menu it shows. */
    void chooseRowMenu(int row, int title) {
        choose(openRowMenu(row), title);
    }

    /** Long-presses the row; the context menu shows as a list dialog. */
    AlertDialog openRowMenu(int row) {
        RecyclerView list = screen().findViewById(R.id.recycler);
        // The row is counted among the list's attached children, not adapter positions, so it
        // matches the item index only while the first attached child is item 0.
        list.getChildAt(row).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of a menu's entries. */
    static List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }

        return titles;
    }

    void choose(AlertDialog menu, int title) {
        // The title resource is resolved through the screen, so it is compared against the same
        // strings the menu shows. indexOf gives -1 when nothing matches, and the assertion turns
        // that into a failure before any click.
        int position = entries(menu).indexOf(screen().getString(title));
        assertNotEquals("no such entry in the row's menu", -1, position);
        shadowOf(menu).clickOnItem(position);
    }
}
