/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags and cancelled states
 * that the running work checks. Each step records its state through setStatus in
 * SharedPreferences, so the static getStatus and is… helpers can answer from any context. A static
 * current playlist links the steps: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read
 * it, so both fail when nothing has been loaded yet. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481275_PlaylistManager extends IntentService {
	/**
	 * Last status set on this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this cancelled
	 * while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Replaced on each EXPAND; the main-thread callbacks cancel it through this same reference.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it holds for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across requests and instances: EXPAND and SAVE work on whatever the last successful
	 * LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio481275_PlaylistManager() {
		super("Audio481275_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.LOAD", null,
				context, Audio481275_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// the limit is positive.
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error. Only
	 * success sets FRESH and notifies AudioService. A FAILED load sets ERROR_LOADING; a cancelled
	 * one leaves the status to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Taken before loading, so the time the load itself takes does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				Playlist.PlaylistFile.PlaylistFileState fileState = this.playlistFile.state;
				long age = 0;
				if (!(this.playlistFile.isCancelled()) && !(fileState == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
					age = currentTime - this.playlistFile.timestamp;
					// Example: timestamp 1000, now 5000 and maxAge 3000 give age 4000, which is
					// STALE; a timestamp later than now gives a negative age and is STALE too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else {
					// A cancelled load that did not fail leaves LOADING in place; onHandleIntent
					// then sees the cancellation and reports it.
					if (fileState == Playlist.PlaylistFile.PlaylistFileState.FAILED)
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				Playlist playlist = new Playlist(this.playlistFile, this);
				this.setStatus(PlaylistStatus.FRESH);

				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation and before the playlist becomes the current one.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// No broadcast is sent here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying
				// this status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored string must match a PlaylistStatus constant, since
		// valueOf throws otherwise.
		if (settings != null && settings.contains("STATUS"))
			currentStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}

	public static String getActionPrefix() {
		// Common prefix of the action and broadcast strings used in this class.
		return "com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio481275_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends the save before any file is touched,
		// with ERROR_SAVING in the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile == null)
			return;
		try {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
			DataOutputStream writer = null;
			try {
				// MODE_PRIVATE writes into the app's private files directory, replacing any
				// earlier file of that name.
				writer = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(writer);
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETED;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
				// Rethrown after marking the file FAILED, so the outer catch sets ERROR_SAVING and
				// broadcasts the error.
				throw e;
			} finally {
				// flush and close can also throw IOException, which lands in the outer catch as
				// well; the stream is closed even when flush throws.
				if (writer != null) {
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				}
			}
			// Reached only when writing, flushing and closing all succeeded.
			this.setStatus(PlaylistStatus.SAVED);
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			// Returning here keeps the success path out of the error tail below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first; commit then writes synchronously, so a getStatus call made
		// right after sees the new value.
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		{
			// Every caller sets the status first, because the STATUS extra reads the field at send
			// time; filename and playlist id are added only when non-null.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}

			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		// These checks read the persisted status, not this instance's field, so any component can
		// call them.
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished load or save as cancelled, except while the status is SAVING, so a
		// save in progress is not flagged.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
			this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// A finished or already cancelled expander is left alone.
		if (this.playlistExpander != null
				&& (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.LOAD".equals(action)) {
				// Set before loading, so isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded after a
					// cancel is still reported as CANCELLED_LOADING and does not become the
					// current playlist.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// send broadcast
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							Audio481275_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or EXPAND; without one it
				// fails at once.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio481275_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
				// All four ids default to 0, which names no resource, so getStringArray throws
				// unless the intent carries each one.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a missing filename keeps the flag as sent,
				// and savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					Resources r = this.getResources();
					if (r != null) {
						// The expander starts from the current playlist's id, name and metadata,
						// then takes the four arrays as parallel track data.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.playlistExpander != null) {
							String[] files = r.getStringArray(filesResourceId);
							String[] titles = r.getStringArray(titlesResourceId);
							String[] descriptions = r.getStringArray(descriptionsResourceId);
							String[] trackTypes = r.getStringArray(trackTypesResourceId);
							this.playlistExpander.artist = playlist.artist;
							this.playlistExpander.album = playlist.album;
							this.playlistExpander.artUrl = playlist.artUrl;
							this.playlistExpander.year = playlist.year;
							expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// An expander cancelled during the build wins over any result it produced.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes the current
					// one.
					AudioService.onPlaylistExpanded(expanded);

					// send broadcast
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio481275_PlaylistManager.setCurrentPlaylist(expanded);
						broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so its SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (saveAfterExpanding) {
						this.savePlaylist(expanded, filename);
					}
				} else {
					{
						// Reached when resources were unavailable or the build returned null.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				return;
			} else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a missing current playlist ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio481275_PlaylistManager.getCurrentPlaylist(), filename);
				return;
			} else if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL was already acted on in onStartCommand; the queued copy has nothing left
				// to do.
				return;
			}
		}
	}

	/*
	 * Handles CANCEL intents right away instead of queueing them behind the
	 * running work.
	 * 
	 * @param intent the cancel intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev786971.tohami.app912521.Audio481275.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag and the cancelled states are what the worker thread checks after
				// loading and expanding.
				this.cancelled = true;
				if (this.playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				// The intent still goes to super below, so it is also queued and later reaches the
				// no-op CANCEL branch in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
