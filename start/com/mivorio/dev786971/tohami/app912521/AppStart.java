/*
 * A Robolectric test that serves as the app's start. It launches the screen twice against one Host
 * and prints what each launch shows, taking a PNG screenshot after the first. launch is shared
 * with ScreenRule, so the tests open the screen exactly as the start does.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: launches the player screen as the launcher does,
 * with Host playing the system's part, prints what the screen shows and writes a screenshot to
 * target/screen.png. It then leaves the screen and launches it again, which reads the playlist
 * file that the first launch saved. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        Host host = new Host();

        // finally stops the host's media server even when a launch or the screenshot throws.
        try {
            ActivityController<Audio481275> controller = launch(host);
            print("First launch", controller.get());
            screenshot(controller.get(), new File("target/screen.png"));
            // The screen is left in lifecycle order and the host is then settled, so that whatever
            // the screen starts on the way out is delivered and finished before the second launch.
            controller.pause().stop().destroy();
            host.settle();

            controller = launch(host);
            print("Second launch (playlist file " + Audio481275_PlaylistManager.getStatus(controller.get()) + ")",
                controller.get());
            controller.pause().stop().destroy();
            host.settle();
        } finally {
            host.stop();
        }
    }

    /**
     * Sends the launcher's MAIN intent with the LAUNCHER category. setup takes the activity
     * through create, start and resume until it is visible, and settle then delivers the services
     * it started and runs the main looper, so callers get a screen at rest.
     */
    static ActivityController<Audio481275> launch(Host host) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audio481275> controller = Robolectric.buildActivity(Audio481275.class, intent).setup();
        host.settle();
        return controller;
    }

    private static void print(String heading, Audio481275 activity) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(heading).append(" ==\n");
        out.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Only the rows the list has attached as children are printed, not every playlist item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("Row ").append(i).append(": ").append(text(row, R.id.title));
            String status = text(row, R.id.status);
            // A row's status is added in brackets only when it is not empty.
            out.append(status.isEmpty() ? "" : " [" + status + "]").append('\n');
        }

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Each control adds its name and a space only while it is visible, so the line lists the
        // buttons a user would see. After them come the current time, the seek bar's progress over
        // its maximum, the total time and the track title.
        out.append("Control bar: ").append(visible(activity, R.id.indicator_shuffle, "shuffle"))
            .append(visible(activity, R.id.prev, "prev")).append(visible(activity, R.id.play, "play"))
            .append(visible(activity, R.id.pause, "pause")).append(visible(activity, R.id.stop, "stop"))
            .append(visible(activity, R.id.next, "next")).append(visible(activity, R.id.indicator_repeat, "repeat"))
            .append("| ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
            .append(" [seek bar ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append("] ")
            .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append(" | ")
            .append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
        System.out.print(out);
    }

    private static String visible(Audio481275 activity, int id, String name) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? name + " " : "";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void screenshot(Audio481275 activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Before layout that size is zero, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory is created when it is missing.
        file.getParentFile().mkdirs();

        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file.getPath());
    }
}
