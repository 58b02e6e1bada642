/*
 * Drives the screen's row menu and options menu to set a sample track as ringtone, notification or
 * alarm sound and to share it, and also starts SetRingtoneService directly. grants sets the
 * write-settings app op, the storage permission and the rationale flag. answer and answerStorage
 * play the user's part in the confirm dialogs and in the system permission request. results
 * collects the service's local broadcasts. assertDefaultSound checks the outcome in three places:
 * the copied file's bytes, the last media store insert and the type's default URI.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound through the permission steps, and
 * sharing what is listened to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String EXTRA = "com.mivorio.dev786971.tohami.app912521.SetRingtoneService.";

    @Rule
    public final ScreenRule rule = new ScreenRule();
    private Application app;
    private Audio481275 screen;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = rule.host.app;
        screen = rule.screen();
        // A fresh install: no system settings and no storage until the user allows them.
        grants(false, false, false);
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachSoundGoesThroughThePermissionStepsAndBecomesTheDefault() throws IOException {
        // Ringtone: the confirm dialog, the system screen and back, then storage with a rationale.
        rule.chooseRowMenu(0, R.string.audio_context_menu_ringtone);
        // The confirm dialog comes first; its positive button opens the system write-settings
        // screen for this package under request code 50.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The grant is switched on while the system screen is open. The screen goes on even though
        // the result code is RESULT_CANCELED, so it judges by the actual grant and not by the
        // result. The rationale flag makes the storage step show its own dialog first.
        grants(true, false, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Storage is then asked for under request code 1, and allowing it lets the copy of
        // tone_a.ogg become the default ringtone.
        answerStorage(1, true);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "tone_a.ogg", "tone_a.ogg");

        // Notification sound: settings are writable now, and storage is asked for at once.
        grants(true, false, false);
        rule.chooseRowMenu(1, R.string.audio_context_menu_notification_sound);
        answerStorage(2, true);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "tone_b.ogg", "tone_b.ogg");

        // Alarm sound: everything is granted, so the sound is set straight away.
        rule.chooseRowMenu(0, R.string.audio_context_menu_alarm_sound);
        // answerStorage granted storage above, so nothing is asked; settling lets the copy and the
        // new default finish.
        rule.host.settle();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "tone_a.ogg", "tone_a.ogg");
    }

    @Test
    public void decliningAnyStepDropsTheCommand() {
        rule.chooseRowMenu(0, R.string.audio_context_menu_ringtone);
        // Declining the confirm dialog starts no system screen.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNothingPending();

        // Back from the system screen without allowing.
        grants(false, false, false);
        rule.chooseRowMenu(0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The settings grant is still off when the system screen returns, so the command is
        // dropped.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNothingPending();

        grants(true, false, true);
        rule.chooseRowMenu(0, R.string.audio_context_menu_ringtone);
        // With settings writable and a rationale wanted, declining the rationale dialog drops the
        // command.
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNothingPending();

        grants(true, false, false);
        rule.chooseRowMenu(0, R.string.audio_context_menu_ringtone);
        // Without a rationale the storage request comes at once, and denying it drops the command.
        answerStorage(1, false);
        assertNothingPending();
    }

    @Test
    public void liveStreamMissingStorageAndRingtoneWithoutTelephonyOnlyToast() {
        grants(true, true, false);
        // Row 3 is a live stream, which is refused with a toast naming the notification sound.
        rule.chooseRowMenu(3, R.string.audio_context_menu_notification_sound);
        assertToast(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));

        // Unmounted external storage refuses the alarm sound; the state is then restored so the
        // next step has storage again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rule.chooseRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertToast(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Telephony is gone by the time the entry is picked; a new menu no longer offers it.
        android.app.AlertDialog rowMenu = rule.openRowMenu(0);
        // The phone type is set to none after the menu is already open, so the ringtone entry is
        // still there to choose, and choosing it only shows a toast.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rule.choose(rowMenu, R.string.audio_context_menu_ringtone);
        assertToast(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertFalse(ScreenRule.entries(rule.openRowMenu(0)).contains(screen.getString(R.string.audio_context_menu_ringtone)));

        // After settling, none of the three refusals has led to a service broadcast.
        rule.host.settle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the shared text is the activity title from ActivityTitles.
        assertShared("Listening to " + ActivityTitles.getTitle(screen, screen.activityIndex));

        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem remote = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2);
        remote.artist = "Sample Tones";
        remote.year = "2024";
        rule.chooseRowMenu(2, R.string.audio_context_menu_share);
        // Sharing a row adds the item's artist and year in parentheses, followed by its URI.
        assertShared("Listening to Remote tone (Sample Tones, 2024) " + remote.uri);

        // While the service plays the track: its title and address; once stopped, the list's.
        list.getChildAt(2).performClick();
        AudioService service = rule.host.get(AudioService.class);
        rule.host.runUntil(() -> service.hasTrack() && remote.uri.equals(service.getCurrentItem().uri), 10_000);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Remote tone " + remote.uri);

        shadowOf(screen).clickMenuItem(R.id.stop);
        rule.host.runUntil(() -> !service.hasTrack(), 10_000);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Remote tone (Sample Tones, 2024) " + remote.uri);
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(screen.getString(R.string.no_current_track));
    }

    @Test
    public void serviceCopiesAFileGivenByPathOrFileUri() throws IOException {
        // A file in the app's files folder, with a space in its name and filled with tone_b.ogg's
        // bytes, is set once by plain path and once by file URI. Each copy keeps the name "own
        // tone.ogg" and the bytes of tone_b.ogg.
        File own = new File(app.getFilesDir(), "own tone.ogg");

        try (InputStream in = app.getAssets().open("Audio481275/tone_b.ogg")) {
            Files.write(own.toPath(), in.readAllBytes());
        }

        setBy(new AudioItem(own.getPath(), "Own tone", "", AudioItem.MediaType.AUDIO), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(EXTRA + "RINGTONE_SET", results.get(0).getAction());
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "own tone.ogg", "tone_b.ogg");

        setBy(new AudioItem(Uri.fromFile(own).toString(), "Own tone", "", AudioItem.MediaType.AUDIO), RingtoneManager.TYPE_ALARM);
        assertEquals(EXTRA + "RINGTONE_SET", results.get(1).getAction());
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "own tone.ogg", "tone_b.ogg");
    }

    @Test
    public void serviceReportsATrackItCannotReadAndLeavesTheDefault() {
        // A name that points at no readable file ends in an ERROR broadcast with a non-empty
        // message and the requested type; no default ringtone is set and no copy appears in the
        // ringtones folder.
        setBy(new AudioItem("missing.ogg", "Missing", "", AudioItem.MediaType.AUDIO), RingtoneManager.TYPE_RINGTONE);

        Intent error = results.get(0);
        assertEquals(EXTRA + "ERROR", error.getAction());
        assertFalse(error.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE").isEmpty());
        assertEquals(RingtoneManager.TYPE_RINGTONE, error.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertFalse(copyOf(Environment.DIRECTORY_RINGTONES, "missing.ogg").exists());
    }

    /** What the user has allowed, and whether the system asks for a rationale before storage. */
    private void grants(boolean writeSettings, boolean storage, boolean rationale) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            app.getApplicationInfo().uid, app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);

        if (storage) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationale);
    }

    /** Taps a button of the confirm dialog, which must show the message. */
    private void answer(int message, int button) {
        // The latest dialog must be showing and carry the expected message before the button is
        // tapped; settling then lets the choice take effect.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        rule.host.settle();
    }

    /** The system's permission dialog, started under the request code, returns the user's answer. */
    private void answerStorage(int requestCode, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // The request must name exactly the storage permission, and the same names go back with
        // the result.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {STORAGE}, names);

        if (allow) {
            // The grant is made before the result arrives, so it is already in place when the
            // screen receives it.
            shadowOf(app).grantPermissions(STORAGE);
        }

        // The result carries one GRANTED or DENIED entry, matching the single requested name.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        rule.host.settle();
    }

    /** With every grant in place, a late return from the settings screen finds no command left. */
    private void assertNothingPending() {
        grants(true, true, false);
        // Request code 50 is the one the write-settings screen was started under. With every grant
        // now in place, any command still held would go on and start the service, so no started
        // service means none was left.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private void setBy(AudioItem item, int type) {
        // Starts the service directly with the item, the Audio481275 folder and the sound type,
        // then settles so its broadcast is in results.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(EXTRA + "AUDIO_ITEM", item)
            .putExtra(EXTRA + "AUDIO_FOLDER", "Audio481275").putExtra(EXTRA + "RINGTONE_TYPE", type));
        rule.host.settle();
    }

    private static File copyOf(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /**
     * The type's default sound is the media store entry last added, which carries the type's flag
     * and names the copy in the type's public folder; the copy holds the track's bytes.
     */
    private void assertDefaultSound(int type, String name, String track) throws IOException {
        String[][] byType = {{Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        // The type constants are powers of two, so counting trailing zeros picks the row:
        // TYPE_RINGTONE 1 gives 0, TYPE_NOTIFICATION 2 gives 1, TYPE_ALARM 4 gives 2.
        String[] expected = byType[Integer.numberOfTrailingZeros(type)];
        File copy = copyOf(expected[0], name);

        try (InputStream in = app.getAssets().open("Audio481275/" + track)) {
            // The copy must hold the asset track's bytes exactly.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement entry = inserts.get(inserts.size() - 1);
        // The default URI must be the last insert's URI with an id equal to the number of inserts,
        // so a third insert is expected as id 3.
        assertEquals(ContentUris.withAppendedId(entry.getUri(), inserts.size()), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // That row's DATA column must be the copy's absolute path, and its flag for the type must
        // be true.
        assertEquals(copy.getAbsolutePath(), entry.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(entry.getContentValues().getAsBoolean(expected[1]));
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
