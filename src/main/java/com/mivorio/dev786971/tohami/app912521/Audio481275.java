/*
 * Runs a playlist screen: a RecyclerView of tracks, a control bar and menus that drive a bound
 * AudioService for playback and an AudioCacheService for downloads. onCreate either builds the
 * playlist from resource arrays or asks Audio481275_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then swaps the result in and hands it to the service. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, cancels the cache
 * sync, unbinds the services and unregisters the receivers. The playlist, audioService and
 * audioCacheService fields are shared by most methods, and each service field stays null until its
 * connection callback runs.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control bar. Through refreshPlaylistView it is also the
 * item-click and context-menu listener of its PlaylistAdapter, so row taps arrive in onItemClick
 * and row menus in onCreateContextMenu.
 */
public class Audio481275
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Kept static, so every instance shares one resolver; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();

    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate. It
     * stays -1 when no entry matches, and ActivityTitles.getTitle receives it for the share
     * fallback text.
     */
    int activityIndex = -1;
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;
    private String statusText;
    /**
     * Set only in audioServiceConnection.onServiceConnected and cleared in onDestroy, so each
     * playback path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds bindService's return value from onStart, so a failed bind is not unbound in onStop;
     * the connection callback also sets it.
     */
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects. While it is null, the cache commands in
     * onContextItemSelected start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last sync pass started by startCacheSync, which starts another only after this one has
     * finished; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog 2 text, saved with the instance state and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog sections. An empty or null value hides that section's
     * heading, line and text in onPrepareDialog, and all six survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the item whose info the track info helpers last set.
     */
    String trackInfoUrl;
    /**
     * Message of the last failed playlist fetch, as AudioLoadResultListener keeps it (codes -1 and
     * -3).
     */
    String loadErrorMessage;
    /**
     * The item whose info is being fetched; non-null means a request is pending. It is saved in
     * the instance state, so onCreate treats a restored value as a fetch to finish, and its
     * expandable branch then loads the playlist with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, or null. Dialog 3's cancel listener and onDestroy cancel it, and
     * a non-null value keeps PlaylistManagerReceiver from starting a second fetch.
     */
    MetadataTask metadataTask;
    /**
     * URI that isNewBadHtml compares against: a live item with exactly this URI skips the stream
     * fetch and shows only its own title and description. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio481275_PlaylistManager rather than straight from
     * resources. It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the audio service connection may start track 0 once both a
     * playlist and the service are present, and then clears it; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction held at menu creation; its
     * expanded action view serves as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu starts the
     * indicator once the item is there, and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; saved with the instance state and set in
     * onCreate from Playlist.isExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK button and cancel listener clear it, and
     * refreshTrackInfo and onSaveInstanceState consult it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. PlaylistManagerReceiver replaces it with the manager's copy,
     * and the audio connection may replace it with the service's own matching playlist, so the
     * activity and the service can end up sharing one object.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone command (1 ringtone, 2 notification, 3 alarm) and playlist index, carried across
     * the permission dialogs and the system settings screen. A value of -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes update its text instead of creating a
     * new Toast each time.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced when onCreate calls applyToolbarColor. activeColor tints the
     * controls, and inactiveColor tints the shuffle and repeat indicators while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between connection and unbind. serviceBinding marks a bind in flight,
     * so onStart does not issue a second bindService before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected;
     * showShareMenu decides whether the share action stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Visibility that the next blink tick gives the current time label; the blinkScheduler
     * runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so runnables posted from the metadata callbacks run there
     * and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is served
     * once both the playlist and the audio service are present, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs a row command from the context menu: the item id carries the playlist index and the
     * group id the command number, as onCreateContextMenu adds them. Ringtone commands 1 to 3
     * first pass the system write-settings check, and share sends a text intent. Commands 11 to 19
     * act on the cache or on the service's current track. Unknown groups and the -1 id go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean logEvent = false;
        int cmdId;
        Intent intent;
        final int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        cmdId = item.getGroupId();

        switch (cmdId)
        {
            // Without the right to change system settings, the request first goes through
            // requestWriteSettingsAndSetRingtone. That returns here by way of onActivityResult and
            // then continues with the storage permission step.
            case 1:
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetRingtone(1, index);
                    }
                }

                break;

            case 2:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetRingtone(2, index);
                    }
                }

                break;

            case 3:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetRingtone(3, index);
                    }
                }

                break;

            // Builds a plain-text share of the row's track. A missing playlist or item shows an
            // error toast, and nothing is sent.
            case 4:
                if (showShareOption)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String msg = getListeningText(audioItem);

                            // An empty text falls back to the listening_to string around this
                            // screen's title.
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3 starts
            // the fetch from gettingTrackInfo and later swaps in dialog 2.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.mediaType.isLive();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Downloads the track with playback attached: a PLAY intent for AudioService is
            // wrapped in a PendingIntent and handed to the cache service along with the download
            // request. Live and non-cacheable items are skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive())
                    {
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // when the request code and an equal intent both match, so the codes drawn
                        // from IdGenerator.next() are what keep these apart.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev786971.tohami.app912521.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYLIST_ID", playlist.playlistId);
                        }

                        intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481275_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TITLE", title);
                        }

                        // A PendingIntent for reloading Audio481275_playlist.json travels inside
                        // the play intent, together with the manager's action prefix and the
                        // playlist id.
                        Intent loadIntent = Audio481275_PlaylistManager.createLoadIntent(this, "Audio481275_playlist.json");
                        intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playAfterDownload = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playAfterDownload != null)
                        {
                            // With the cache service bound, the call goes straight to it.
                            // Otherwise the same URI and autoplay intent go to AudioCacheService
                            // as a DOWNLOAD intent, which starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playAfterDownload);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev786971.tohami.app912521.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY_INTENT", playAfterDownload);
                                startService(intent);
                            }

                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Queues a download without playback; AUTOPLAY is false when the service has to be
            // started by intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev786971.tohami.app912521.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancels the row's download through FileDownloader, passing the URI, the current time
            // and the cache service's current file name. It does nothing while the cache service
            // is unbound.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;

                        // Both a loaded cache map and a non-empty URI are needed before the status
                        // can be read.
                        if (audioCacheService.cacheMapInstance != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = audioCacheService.cacheMapInstance.getStatus(uri);

                            // Only a queued or running download can be cancelled
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.mivorio.dev786971.tohami.app912521.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                break;

            // Both commands start playback of the row.
            case 14:
            case 15:
                playTrack(index);
                logEvent = true;
                break;

            // Pause and stop apply only when the service holds this playlist and the row is its
            // current track; resume is switched off first.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Restarts the row from the beginning. For the service's current track it seeks to 0,
            // and when the cache service is bound the stored position for that URI is reset to 0.
            // Without the audio service nothing changes, and the list is redrawn only when
            // something was reset.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the row's cached file, either directly through the bound cache service or by
            // a DELETE intent that starts it.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev786971.tohami.app912521.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Second step of the ringtone chain. The pending fields are set first because the rationale
     * dialog, onRequestPermissionsResult and onActivityResult read them later. Without storage
     * permission it asks for it, with cmdId as the request code, and returns. With the permission
     * it sets the sound at once and clears the pending state.
     */
    private void requestStorageAndSetRingtone(final int cmdId, final int index)
    {
        pendingRequestCode = cmdId;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true when the user has denied the request
            // before without choosing not to be asked again, so the explanation dialog comes
            // before the system prompt; otherwise the prompt comes straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode as read when OK is tapped, which
                                    // still equals cmdId unless another command has replaced it in
                                    // the meantime.
                                    ActivityCompat.requestPermissions(Audio481275.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending command and
                                    // index.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, cmdId);
            }

            return;
        }

        // Command 3 maps to TYPE_ALARM, which is 4. Commands 1 and 2 have the numbers of
        // TYPE_RINGTONE and TYPE_NOTIFICATION.
        switch (cmdId)
        {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the ringtone chain when writing settings is not yet allowed. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks the chain up
     * from the pending fields. Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsAndSetRingtone(final int cmdId, final int index)
    {
        pendingRequestCode = cmdId;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI to open the page
                            // for a single app.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev786971.tohami.app912521"));
                            Audio481275.this.startActivityForResult(writeSettingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles only request code 50, from requestWriteSettingsAndSetRingtone. The result code is
     * not consulted; the permission is read again. If it is granted, the pending command moves on
     * to the storage step; otherwise the command is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != 50)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        boolean hasSystemSettings = canWriteSettings();

        if (hasSystemSettings)
        {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
                requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
            }
        }
        else
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        // The superclass still receives code 50 after the pending command has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as intents and do
     * nothing while it is unbound. Previous and next move the service when it holds this playlist,
     * and otherwise move only the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play)
        {
            // The service receives this activity's playlist before the play intent, which names
            // the playlist's current index, or 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // When the service is not on this playlist, only the highlighted row changes and
            // playback is untouched.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Sets up the screen and chooses where the playlist comes from. The control bar is inflated
     * from its stub and its buttons are wired, and the RecyclerView gets a linear layout. After
     * saved state is restored, the playlist is left to a running manager job, loaded from the
     * saved file, or built straight from resource arrays. Colours are applied last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Intent intent;
        boolean fetchTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481275_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in R.layout.music_controls instead of
            // taking one from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();

            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are looked up only while still null, so the views found here are reused by
        // updatePlayButtons.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Declares that adapter content does not change the RecyclerView's own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus a dot plus each array entry.
        // When the application package equals this class's Java package, an entry "Audio481275"
        // matches. The first match wins, and no match leaves -1.
        if (activityIndex == -1)
        {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String cls = getClass().getName();
            String pkg = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < activities.length; i++)
            {
                String name = pkg + activities[i];
                if (cls.equals(name))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // Restores the track info and menu state written by onSaveInstanceState; the keys must
        // stay equal to the ones used there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means the fetch was cut off by recreation; fetchTrackInfo
            // then forces a fresh playlist load below.
            if (gettingTrackInfo != null)
            {
                fetchTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title bar text comes back before the service connects; later broadcasts and
            // updatePlaybackUi replace it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to start playing once the playlist and service are ready
        intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Clears any earlier request to start track 0; autoPlayTrack is the only start request
        // kept from the launching intent.
        startPlaybackPending = false;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the playlist. On a fresh start, the refresh action and the expandable
        // flag come from Playlist.isExpandable, and an expansion in progress shows the refresh
        // indicator.
        if (Audio481275_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            if (Audio481275_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        else
        {
            // Otherwise an expandable playlist is read back from its saved file, while a fixed one
            // is built here from four parallel resource arrays and shown at once without any
            // manager request.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // MAX_AGE_MILLISECS gets 0 while track info is shown or being fetched, and
                // otherwise a day.
                loadPlaylist(showingTrackInfo || fetchTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The key matches the one expandPlaylist uses, and the modes come from
                // preferences, so the user's last choice carries over.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio481275/playlist_912521_786971_481275";
                builder.state = Playlist.Builder.State.FROM_RESOURCES;
                Resources res = getResources();

                builder.addTracks(res.getStringArray(R.array.Audio481275_track_files),
                    res.getStringArray(R.array.Audio481275_track_titles),
                    res.getStringArray(R.array.Audio481275_track_descriptions),
                    res.getStringArray(R.array.Audio481275_track_types));

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, adHolder);
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Returns "audio_event": the lower-cased type prefix plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. With a title it reads Title (Artist, Album, Year), leaving
     * out empty parts, and leaving out the brackets when all three are empty. Remote items get
     * their URI after a space. For example, title "Song", no artist, album "Best" and year "1999"
     * give "Song (Best, 1999)". Without a title the URI alone is used. The result is wrapped in
     * the listening_to string; a null item still yields that string around an empty text.
     */
    private String getListeningText(AudioItem item)
    {
        String msg = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                msg += title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    msg += " (";

                    if (hasArtist)
                    {
                        msg += artist;

                        if (hasAlbum)
                        {
                            msg += ", " + album;
                        }

                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        msg += album;

                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        msg += year;
                    }

                    msg += ")";
                }

                if (item.isRemote())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    msg += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio481275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent candidates are the same class list that onCreate searched for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Delegates to the shared static resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the playlist manager service to read Audio481275_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The outcome arrives later as a broadcast to PlaylistManagerReceiver, not
     * as a return value.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.LOAD", null,
            Audio481275.this, Audio481275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME",
            "Audio481275_playlist.json");
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the pending request at once, then posts the dialog swap to the handler. There the
     * progress dialog is removed so it is rebuilt next time, the fields are filled from item and
     * info, scrolling starts at the top, and dialog 2 appears.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Stream info other than the object from
     * ShoutcastInfo.empty() adds the current song below the item title after a blank line, and
     * writes five lines: status, listeners, peak, max and bitrate. In both branches artist, album
     * and year are cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // For example, title "Radio" and song "Tune" give "Radio", an empty line, then "Tune";
            // an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the pending track info request as a finished task does: no task runs any more and no
     * item is being fetched.
     */
    void finishTrackInfoRequest()
    {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Readies dialog 2 for another track: it opens at the top, and the stream section, which the
     * helpers do not fill, is cleared so that an earlier stream's figures do not show.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
        trackInfoShoutcast = "";
    }

    /**
     * Puts the current fields into dialog 2 when it is already on screen; showDialog runs
     * onPrepareDialog on the existing dialog.
     */
    void refreshTrackInfo()
    {
        if (showingTrackInfo)
        {
            showDialog(2);
        }
    }

    /**
     * A fetched result shows dialog 2 with the item's own title and URI; no result reports the
     * failure. Both run on the handler, as the other track info results do.
     */
    void handleLoadResult(AudioItem item, LoadResult res)
    {
        handler.post(res != null ? new TrackInfoReadyRunnable(this, item) : new TrackInfoFailedRunnable(this));
    }

    /**
     * True only when the cache service is bound and the path, resolved through getPath, names an
     * existing file; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, every non-null
     * URI counts, and a null URI never does.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The new list is handed over only when the service is bound. If the service has no
        // playlist, it simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist bgPlaylist = audioService.getPlaylist();

            if (bgPlaylist != null)
            {
                Playlist.prepare();
                // same stays true when the activity already shares the service's object, or when
                // all ten listed fields are equal; in that case the new list keeps its own index.
                boolean same = true;

                if (playlist != bgPlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal(bgPlaylist.key, playlist.key)
                            || !ObjectUtils.equal(bgPlaylist.playlistId, playlist.playlistId)
                            || !ObjectUtils.equal(bgPlaylist.ownerClassName, playlist.ownerClassName)
                            || !ObjectUtils.equal(bgPlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal(bgPlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal(bgPlaylist.expandMode, playlist.expandMode)
                            || !ObjectUtils.equal(bgPlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal(bgPlaylist.source, playlist.source)
                            || !ObjectUtils.equal(bgPlaylist.items, playlist.items)
                            || !ObjectUtils.equal(bgPlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A differing service playlist that does not match the new list belongs to
                    // something else, so the method returns and the service keeps its own list.
                    if (!bgPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is used when its item is the same track the
                    // service is playing, and it is then applied to the new list as it stands.
                    // Otherwise the playing item is searched for in the new list, first by equals
                    // and then by a case-insensitive URI match, leaving -1 if neither finds it.
                    int index = bgPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.sameTrack(bgPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String uri = currentItem.uri;

                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index alone.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list carries the service's state, so savePlaybackState records the same
                // playback state the service has.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 whenever a playlist is handed to the service, as in the
            // other hand-overs in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the row menu for a valid index. Each entry is added with the command as its group id
     * and the row index as its item id, which onContextItemSelected reads back. Track info needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adHolder);
    }

    /**
     * Cancels a running fetch with interruption, and drops the pending item and the service
     * reference before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Refresh records the list position and asks the manager to rebuild
     * the playlist. Share prefers the service's playing track, then the local current item, then
     * this screen's title. Stop goes to the service, and the repeat items act only when there is a
     * playlist. Items left unhandled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String msg = "";

                // The service's title counts only when it is not the no_track text. A remote
                // item's URI is appended after a space, as getListeningText does.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = getListeningText(audioItem);
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Each pause writes the list position and playback state, so refreshPlaylistView can scroll
     * back the next time the playlist is shown.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the two dialogs before each showing. Dialog 2 copies the track info fields into its
     * view. Dialog 3, the progress dialog, starts the fetch for gettingTrackInfo, so showDialog(3)
     * with a pending item begins that item's fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        String value;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Does nothing until the dialog is being shown from a result, and needs the view
                // inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            value = trackInfoTitle;
                        }
                        else
                        {
                            value = getString(R.string.track_has_no_title);
                        }

                        tv.setText(value);
                    }

                    // Each section below follows one rule: a non-empty value shows its heading,
                    // divider and text, and an empty or null one hides all three. Views reused
                    // from an earlier track therefore show no leftover section.
                    View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (viewArtistHeading != null)
                        {
                            viewArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewArtistLine != null)
                        {
                            viewArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (textArtist != null)
                        {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewArtistHeading != null)
                        {
                            viewArtistHeading.setVisibility(View.GONE);
                        }

                        if (viewArtistLine != null)
                        {
                            viewArtistLine.setVisibility(View.GONE);
                        }

                        if (textArtist != null)
                        {
                            textArtist.setVisibility(View.GONE);
                        }
                    }

                    View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (viewAlbumHeading != null)
                        {
                            viewAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewAlbumLine != null)
                        {
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (textAlbum != null)
                        {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewAlbumHeading != null)
                        {
                            viewAlbumHeading.setVisibility(View.GONE);
                        }

                        if (viewAlbumLine != null)
                        {
                            viewAlbumLine.setVisibility(View.GONE);
                        }

                        if (textAlbum != null)
                        {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }

                    View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (viewYearHeading != null)
                        {
                            viewYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewYearLine != null)
                        {
                            viewYearLine.setVisibility(View.VISIBLE);
                        }

                        if (textYear != null)
                        {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewYearHeading != null)
                        {
                            viewYearHeading.setVisibility(View.GONE);
                        }

                        if (viewYearLine != null)
                        {
                            viewYearLine.setVisibility(View.GONE);
                        }

                        if (textYear != null)
                        {
                            textYear.setVisibility(View.GONE);
                        }
                    }

                    View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (viewShoutcastHeading != null)
                        {
                            viewShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewShoutcastLine != null)
                        {
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textShoutcast != null)
                        {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewShoutcastHeading != null)
                        {
                            viewShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (viewShoutcastLine != null)
                        {
                            viewShoutcastLine.setVisibility(View.GONE);
                        }

                        if (textShoutcast != null)
                        {
                            textShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textDescription = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (viewDescriptionHeading != null)
                        {
                            viewDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewDescriptionLine != null)
                        {
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textDescription != null)
                        {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            // The saved offset is applied after a post, once the text has been
                            // laid out; ScrollView clamps scrollTo to its content, so scrolling
                            // earlier would stop short. It is applied only when the description
                            // section is shown.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (viewDescriptionHeading != null)
                        {
                            viewDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (viewDescriptionLine != null)
                        {
                            viewDescriptionLine.setVisibility(View.GONE);
                        }

                        if (textDescription != null)
                        {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                // Copied into a final local, so the callbacks below keep the item even after
                // gettingTrackInfo is cleared.
                final AudioItem item = gettingTrackInfo;

                if (item != null)
                {
                    // Live streams get Shoutcast statistics unless their URI equals lastBadHtml,
                    // in which case the dialog shows just the item's own title and description.
                    if (item.mediaType.isLive())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackInfo = item;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
                                new ShoutcastMetadataTask.Listener()
                                {
                                    @Override
                                    public void onShoutcastInfoLoaded(ShoutcastInfo info)
                                    {
                                        showTrackInfo(item, info);
                                    }
                                });
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            // Returns so that the removal of dialog 3 at the end of the case does
                            // not run while the fetch is pending.
                            return;
                        }

                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Non-live items read tags. The shared listener fills the fields, falling back
                    // to the item title when the tag title is empty, and then posts the switch
                    // from dialog 3 to dialog 2.
                    gettingTrackInfo = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(String title, String artist, String album, String year)
                        {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        // A restored request can come before the playlist that names the assets
                        // folder: the dialog stays up, and PlaylistManagerReceiver shows it again
                        // once the playlist is here.
                        if (playlist == null)
                        {
                            return;
                        }

                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder is prefixed when set: folder "sounds" and uri
                            // "a.mp3" open "sounds/a.mp3", while an empty or null folder opens
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still appears, with the item's own title and
                            // description and no tag data.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Any other item is read by FileMetadataTask from its URI.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, the progress dialog has nothing to wait for. Its removal
                // is posted so that it runs after showDialog has finished with it.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, read fresh from preferences each
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sub = subMenu.findItem(id);

                if (sub != null)
                {
                    sub.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem sub = subMenu.findItem(id);
                if (sub != null)
                {
                    sub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone command numbers from requestStorageAndSetRingtone, and
     * 3 maps to TYPE_ALARM. A denied or empty result only clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload. An EXPANDED status expands again, and a SAVED one
        // reloads the file with a max age of a day.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio481275_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a retained instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info and menu state that onCreate restores. The scroll offset is read from
     * the live dialog only while it is shown; otherwise no offset is written, and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved so the fetch can be restarted after recreation.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // The key "LastBad7Html" must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and broadcasts for the visible period. The audio bind uses a START
     * intent and the serviceBinding guard, and the cache bind stores its own result. Each receiver
     * is registered only when its field is null, and onStop clears the fields again, so
     * registrations stay paired. updatePlaybackUi may run before the audio service connects,
     * showing the idle state until onServiceConnected calls it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev786971.tohami.app912521.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev786971.tohami.app912521.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent through it within this process.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                "com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Releases what onStart took. The playlist is saved unless the manager is already saving or
     * expanding, the cache sync is cancelled, both services are unbound and all four receivers are
     * unregistered. The title and seek bar references are dropped so they are looked up again,
     * which also ends progressUpdater on its next tick.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio481275_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when connected, and resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A bgColor of -1 leaves the control bar background alone. titleColor goes to
     * applyToolbarColor, where -1 selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * Builds dialog 2, the track info sheet whose view is kept in trackInfoView, and dialog 3, an
     * indeterminate progress dialog; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Closing the sheet by OK or cancel clears showingTrackInfo, so
                            // refreshTrackInfo and onSaveInstanceState treat it as closed.
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();

            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling stops the fetch and removes the dialog so the next request builds
                    // a new one. With no task running, the dialog simply closes, and a request
                    // still waiting for its playlist ends.
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(id);
                        }
                        else
                        {
                            gettingTrackInfo = null;
                        }
                    }
                }
                );
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu. The share item is either forced onto the toolbar with its icon or
     * removed. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE, as on a device without a
     * phone radio; a missing manager also counts as telephony. This gates the ringtone entry and
     * the ringtone type in setRingtone.
     */
    private boolean hasTelephony()
    {
        boolean result;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Computes the two control colours and applies them. A textColor of -1 takes the contrast
     * colour of the toolbar theme, keeping the old value when no theme is set; any other value is
     * used as given. inactiveColor is a tint derived from activeColor through the same theme, or
     * equals activeColor when there is no theme. Shuffle and repeat get inactiveColor, and the
     * other controls get activeColor.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeFromRes(this, theme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeFromRes(this, theme), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleButton = findViewById(R.id.track_title);
        if (titleButton != null)
        {
            titleButton.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView imageView = findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 the write-settings right is granted at install time, so this reports true
     * there; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * ringtoneType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as in
     * getTypeName. It needs mounted external storage, a valid index and an item that is not live,
     * and TYPE_RINGTONE also needs telephony. The work runs in SetRingtoneService, whose
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.mediaType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist and preferences, then
     * updates the indicator and shows toastMsg when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local list is reshuffled each time the mode is set to SHUFFLE.
                playlist.shuffle();
            }
        }

        Playlist bg = null;

        if (audioService != null)
        {
            bg = audioService.getPlaylist();
        }

        if (bg != null)
        {
            bg.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean applied = false;

                // Reuse the local shuffle order so both playlists play in the same order
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // The order is copied only when its size equals the service list's size or
                    // that list is empty. For example, a 5-entry order with 5 service items is
                    // copied, while 6 service items make the service shuffle on its own.
                    if (bg.items == null || bg.items.size() == 0 || playlist.shuffleOrder.size() == bg.items.size())
                    {
                        bg.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                        applied = true;
                    }
                }

                if (!applied)
                {
                    bg.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and preferences,
     * in that order, then shows toastMsg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Preferences win whenever a preferences object is returned, defaulting to OFF; the playlist
     * and then the service are consulted only without one. A stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The view is looked up lazily and cached; unlike the title and seek bar, onStop does not
     * clear it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when the view is missing, since onSaveInstanceState saves it and the
     * receivers compare it with the no_track text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; anything else throws.
     */
    private String getTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Reuses one Toast, creating it on first use; a null or empty message shows nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on storage
     * and with the service's playback. doInBackground returns whether it changed any entry, and
     * onPostExecute then redraws the list. It reads the activity's fields from its worker thread
     * and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio481275 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the pass only checks that files exist.
                boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean onWifi = NetworkUtils.isOnWifi();

                if (activity.audioService != null)
                {
                    // matches decides whether the service's current item is relevant. For another
                    // playlist the empty item is compared, and matchesCurrentItem only matters
                    // together with isCurrentPlaylist below.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;
                            boolean matchesCurrentItem;

                            // URIs are compared after normalizeUri and ignoring case.
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                matchesCurrentItem = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                matchesCurrentItem = false;
                            }

                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A local entry whose file is gone loses its local flag. A
                                // DOWNLOADED entry that is not yet local becomes local when its
                                // file exists, and falls back to NONE when it does not.
                                if (cacheItem.local)
                                {
                                    if (!(hasSdCard && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setLocal(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (hasSdCard && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setLocal(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // On Wi-Fi, a queued cacheable, non-live item is requested again.
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current item becomes STOPPED.
                                if (onWifi && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.mediaType.isLive())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !matchesCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other state the entry
                            // is left as it is.
                            if (isCurrentPlaylist && matchesCurrentItem)
                            {
                                CacheItem.Status newStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(key, newStatus);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; the continue statements
                    // skip entries that need no change, so result stays false for them.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.local)
                                {
                                    if (hasSdCard && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setLocal(key, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (hasSdCard && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setLocal(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object b)
        {
            // The Boolean from doInBackground is unboxed here; a cancelled pass, or one that
            // changed nothing, leaves the list alone.
            boolean result = (Boolean) b;

            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws the list when a cache entry's status or local flag changes, so the rows show it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar, and ignores all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!Audio481275.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev786971.tohami.app912521.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.STATE");
                intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name and is parsed back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state)
                {
                    // A new track is starting: its title is shown, the pause button appears and
                    // the time resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi reloads the duration and position and starts
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    // Stopping resets the bar and clears the title, unless the title already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = Audio481275.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null &&
                            !statusText.equals(Audio481275.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev786971.tohami.app912521.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. A text that arrives while stopped blanks the title
                // instead, unless the title already reads no_track.
                String title = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = Audio481275.this.getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(Audio481275.this.getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev786971.tohami.app912521.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position moves the bar and the label only while the seek bar reference
                    // is set.
                    int seekPos = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev786971.tohami.app912521.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev786971.tohami.app912521.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title.
                String error = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the manager's playlist, put
     * back the user's repeat and shuffle modes, sync it with the service and redraw. NOT_LOADED
     * starts an expansion from resources, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist field is replaced: the service counts as following
                // this screen when it is bound and has either no playlist or one matching the old
                // list.
                boolean playlistIsCurrent =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Modes come from preferences, so whatever modes the loaded file carries are
                // overwritten with the user's current choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // When the manager has no playlist, the screen keeps its old list.
                Playlist pl = Audio481275_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back through the manager at once.
                    savePlaylist();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    // A track info request restored while the playlist was loading starts now.
                    if (gettingTrackInfo != null && metadataTask == null)
                    {
                        showDialog(3);
                    }
                }
            }
            else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsCurrent =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist pl = Audio481275_PlaylistManager.getCurrentPlaylist();

                // Same hand-over as LOADED, without savePlaylist; expandPlaylist's request already
                // carries SAVE_AFTER_EXPANDING.
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // A track info request restored while the playlist was loading starts now.
                    if (gettingTrackInfo != null && metadataTask == null)
                    {
                        showDialog(3);
                    }
                }

                // The indicator stops even when the manager had no playlist to give.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.STATUS");

                if (name != null)
                {
                    // valueOf throws for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * App-wide file holding the repeat and shuffle modes. The list position goes to getPreferences
     * instead, whose file is named after this activity's class.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev786971.tohami.app912521.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // playerState is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state. Playback
     * commands and receivers use it to tell whether the service is on this screen's list.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()))
        {
            result = true;
        }

        return result;
    }

    /**
     * Selects the index, then asks the service to play it when the adapter's playlist has an item
     * there and the service is bound. The service receives the playlist first, with resume off,
     * and the title view is dropped so the next update looks it up. If serviceBound is false, the
     * play intent is also used to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;

        if (adapter != null)
        {
            currentItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio481275.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor; SHUFFLE keeps the current icon and tints
     * it activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            int color = inactiveColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both finally tinted activeColor by the SRC_IN filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            int color = inactiveColor;

            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(tint);
                    color = activeColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The running flag keeps a second call from posting another first tick while one is queued.
     */
    private void startBlink()
    {
        if (blinkScheduler != null)
        {
            if (!blinkScheduler.running)
            {
                blinkScheduler.handler.postDelayed(blinkScheduler.runnable, blinkScheduler.interval);
                blinkScheduler.running = true;
            }
        }
    }

    /**
     * Acts only once the time label has been looked up, and leaves the label visible after
     * cancelling the pending tick.
     */
    private void stopBlink()
    {
        if (blinkScheduler != null && currentTimeView != null)
        {
            blinkScheduler.handler.removeCallbacks(blinkScheduler.runnable);
            blinkScheduler.running = false;
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows instead.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the control bar from the service, looking up the seek bar again on each call. With
     * the service on this playlist the bar is enabled. If there is a track, it gets the duration,
     * position, times and title, plus a 1000 ms progressUpdater tick while playing, and a listener
     * sends user drags to the service. Otherwise everything resets to the idle no_track state and
     * the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the label only when nothing useful is shown, so a
                    // now-playing text already on screen stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; setProgress calls from the updater arrive
                        // with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Points the adapter at the current playlist, creating it on first use with this activity as
     * its three listeners, starts a cache sync, and scrolls to the saved listIndex. With the
     * service bound, a requested autoplay track, or track 0 when startPlaybackPending is set,
     * starts only if the service isActive or is paused on another playlist. The request is cleared
     * in both cases.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls to the row saved by savePlaybackState, or to 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isActive() ||
                    (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlaybackPending)
                {
                    return;
                }

                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isActive() ||
                    (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. The manager is first given a playlist built without tracks, carrying the shared
     * key and the stored modes. The refresh indicator runs until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio481275_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio481275/playlist_912521_786971_481275";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio481275_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio481275_track_files);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio481275_track_titles);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio481275_track_descriptions);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio481275_track_types);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME",
            "Audio481275_playlist.json");
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The playlist to write is passed through the manager's static setter before the SAVE request
     * is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.SAVE", null, this,
            Audio481275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME",
            "Audio481275_playlist.json");
        Audio481275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * While the menu item does not exist yet, the request is kept in progressPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Starts a CacheSyncTask pass once both the playlist and the cache service are there, unless
     * one is still running.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null
            && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Collapses the indicator when present, and drops any request still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * On connect, the service reference comes from the binder's serviceReference, the UI is
     * refreshed, and blinking starts for a paused track of this playlist. A non-empty matching
     * service playlist replaces the local one, so both share one object. A non-empty service
     * playlist that does not match is left alone, and an empty or missing one receives the local
     * list. A pending start request is then served before the indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist bgPlaylist = audioService.getPlaylist();

                if (bgPlaylist != null && bgPlaylist.size() != 0)
                {
                    if (playlist.matches(bgPlaylist))
                    {
                        playlist = bgPlaylist;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(bgPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }

                // An autoplay request from the launching intent takes priority over
                // startPlaybackPending.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared "audio_cache.dat" map. A loaded map under another
     * name is stored under that name and saved before setCurrent with false. A loaded map with no
     * file name switches with true, and no map at all switches with false. This screen's own cache
     * file is then merged in and deleted through AudioCacheLoader, unless it is not found or
     * already current, and a sync pass starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            if ("audio_cache.dat".length() > 0)
            {
                if (audioCacheService.cacheMapInstance != null)
                {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName))
                    {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
                        {
                            audioCacheService.setCurrent("audio_cache.dat", true);
                        }
                        else
                        {
                            AudioCacheService.putMap(audioCacheService.currentFileName, audioCacheService.cacheMapInstance);
                            audioCacheService.requestSave(audioCacheService.currentFileName);
                            audioCacheService.setCurrent("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    audioCacheService.setCurrent("audio_cache.dat", false);
                }
            }


            // Merge this screen's old cache file into the shared one if it has not been loaded yet
            if ("Audio481275_cache.dat".length() > 0
                && !AudioCacheService.isNotFound(audioCacheService, "Audio481275_cache.dat")
                && !"Audio481275_cache.dat".equals(audioCacheService.currentFileName))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", "Audio481275_cache.dat");
                intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            startCacheSync();
        }

        // cacheHelper is dropped along with the bound flag; audioCacheService keeps its reference.
        @Override public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick shows or hides the current time label and flips blinkVisible, which produces the
     * paused blink. BlinkScheduler holds the handler, interval and running flag that startBlink
     * and stopBlink use.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the bar and label to the service position, and posts itself again after 1000 ms while
     * the service is playing. The chain ends when the service stops playing, or when the service
     * or seek bar reference is null, as after onStop. A position of -1 shows 0:00, and SeekBar
     * clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null ||
                seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
