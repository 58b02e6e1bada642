/*
 * Drives one MediaPlayer that is rebuilt for every new track. play picks the data source (a
 * downloaded copy from the cache, an asset under the playlist's folder, or the uri itself) and
 * prepares it asynchronously; onPrepared then takes audio focus and starts playback. Every state
 * change passes through setState, which copies it into the playlist and broadcasts it. A PLAY for
 * a playlist not yet held records the wanted id and index, fires the caller's load intent, and
 * waits for the playlist manager's static callbacks. Those reach the instance through the static
 * field and are posted to the main thread. Track order after completion comes from the playlist's
 * next.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's media service. It plays one playlist with Android's MediaPlayer, takes its commands
 * as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) or through its binder, and reports to the screen
 * with local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR). The playlist's playerState follows the service's state.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    AudioManager.OnAudioFocusChangeListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev786971.tohami.app912521.";

    /**
     * The running instance, which the playlist manager's static calls reach.
     */
    private static AudioService instance;

    /**
     * The track index that PLAY starts when its intent names no track of the playlist.
     */
    int startIndex;

    /**
     * This is set by a passing loss of focus or by setResume; only a later focus gain while paused
     * reads it and clears it.
     */
    private boolean resume;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The player is null while stopped; a new one is built for each track after the old one is
     * released.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean active;
    /**
     * play sets this from whether a downloaded copy was found; isStreaming also requires Playing.
     */
    private boolean streaming;
    /**
     * These describe a PLAY waiting for its playlist: the id to wait for and the index to start
     * at. The id is null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * The handler uses the main looper, so handOver's work on the pending fields and the player
     * runs on the main thread and not on the playlist manager's worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        active = true;
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        active = false;

        // The field is cleared only if it still points here, so a late onDestroy of an old
        // instance does not clear a newer one.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which equals none of the action strings, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // An intent without TRACK_INDEX starts startIndex.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");

            // A null id plays from whatever playlist is held, and a held playlist with the same id
            // plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not the playlist held here: ask for it and play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

                // Without a load intent the request still waits; any later hand-over of a playlist
                // with this id will start it.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent drops the wait, so a later hand-over of this id will
                        // not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // -1 means there is nothing to move to; otherwise the index to play is read back from
            // getCurrentIndex after the call.
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated just to replay a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Called on the playlist manager's worker thread with a playlist read from its file; a PLAY
     * that waits for this playlist starts now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        final AudioService service = instance;

        if (service != null && playlist != null) {
            service.handOver(playlist);
        }
    }

    /**
     * Called on the playlist manager's worker thread when a playlist was expanded; a PLAY that waits
     * for it starts once it has tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void handOver(final Playlist loaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread, so it sees the pending fields as the last start
                // intent left them. An empty playlist leaves the wait in place, so
                // onPlaylistExpanded can finish it once tracks arrive.
                if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId) && loaded.size() > 0) {
                    int index = pendingTrackIndex;
                    // The wait is cleared before play, so a second hand-over of the same playlist
                    // does not restart playback.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                    setPlaylist(loaded);
                    play(index);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            // The current state is copied so the new playlist shows what the player is doing.
            playlist.playerState = state;
        }
    }

    /**
     * Whether playback goes on by itself when a passing loss of audio focus ends.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a playlist is held its own mode is returned; the field is used only while none is
        // held, and setRepeatMode writes both.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        // This is false while stopped, because stop clears currentItem and releasePlayer nulls the
        // player.
        return currentItem != null && player != null;
    }

    public String getTitle() {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
            ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The track's length in milliseconds, -1 before it is prepared or for a live stream.
     */
    public int getDuration() {
        // Testing Preparing and Stopped first keeps getDuration from being asked of a player that
        // is not prepared.
        if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped
            || currentItem.mediaType.isLive()) {
            return -1;
        }

        return player.getDuration();
    }

    /**
     * The position in milliseconds, -1 while nothing is prepared.
     */
    public int getPosition() {
        if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped) {
            return -1;
        }

        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while playing a track over the network rather than from the device.
     */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /**
     * True from the service's creation until it is destroyed.
     */
    public boolean isActive() {
        return active;
    }

    public void seekTo(int position) {
        // Seeking only works in Playing or Paused, where the player is prepared; in other states
        // the call does nothing and sends no broadcast.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    /**
     * Starts the track at index. A paused current track goes on where it stopped.
     */
    private void play(int index) {
        // An invalid index falls back to startIndex. For example, index 7 in a three-track
        // playlist with startIndex 0 plays track 0; if startIndex is invalid too, nothing happens.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = startIndex;
        }

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Resuming needs the same index and an item equal in every field, so a paused track whose
        // entry changed starts again from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && item.equals(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // Releasing first also gives up audio focus; onPrepared asks for it again.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            String cached = getCachedPath(item);
            // A downloaded copy of a remote track is played from storage and does not count as
            // streaming.
            streaming = cached == null && item.isRemote();

            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "albums/one" and uri "a.mp3" open the asset
                // "albums/one/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has taken its own hold on the data once setDataSource returns, so the
                // descriptor can be closed right away.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }

            // Listeners hear Preparing, the title and TRACK_CHANGED before preparation starts, so
            // the screen changes even while preparing is slow.
            setState(PlaybackState.Preparing);
            sendNowPlaying(item.title);
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /**
     * The downloaded copy of a remote track in the screen's cache, or null.
     */
    private static String getCachedPath(AudioItem item) {
        // This always reads the cache file PlaylistAdapter.CACHE_FILE_NAME, so a download recorded
        // only in another cache file is not played from storage here.
        AudioCacheMap map = AudioCacheService.getMap(PlaylistAdapter.CACHE_FILE_NAME);

        if (map != null && item.isRemote() && map.isDownloaded(item.uri)) {
            String path = map.getPath(item.uri);
            // If a recorded download's file no longer exists, the track is played from its uri
            // instead.
            return new File(path).exists() ? path : null;
        }

        return null;
    }

    private void pause() {
        // Only Playing can be paused; a track still preparing is left alone and starts in
        // onPrepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlaying("");
    }

    /**
     * Focus is given up even when there is no player, so stop and fail always leave focus.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
            .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus is asked for only once the track is ready, so a track that fails to prepare never
        // asks for focus.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the modes say: the same track for one-track repeat, the next in play order, the
     * first again for all-tracks repeat, or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist the result is -1, which stops playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;

        if (next == -1) {
            stop();
        } else {
            // Clearing currentItem makes play build a new player even when the next index is the
            // same track.
            currentItem = null;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A passing loss pauses and sets resume; a later gain resumes only if still paused, so a
        // play or stop by the user in between is kept.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
            pause();
            resume = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resume && isPaused()) {
            resume = false;
            player.start();
            setState(PlaybackState.Playing);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A lasting loss pauses without setting resume.
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendNowPlaying(String text) {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so receivers that filter on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
