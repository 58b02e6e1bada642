/*
 * Keeps a catalogue of downloaded audio for one named cache file: an AudioCacheMap keyed by source
 * URI. It runs the catalogue's lifecycle by starting FileDownloader jobs, tracking which URIs are
 * in flight, loading and saving the catalogue through AudioCacheLoader and AudioCacheSaver, and
 * reporting results as local broadcasts. Four inner receivers are registered in onCreate and
 * removed in onDestroy. They turn downloader, saver, loader and updater broadcasts into status
 * changes on the current map. Maps are handed to the other services through a static name-to-map
 * table. The service stays in the foreground while activeDownloads is above zero; when the last
 * download ends it saves the map if it changed, then leaves the foreground.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static table from cache file name to its map, shared by every instance of the service.
	 * putMap creates it on first use, so getMap returns null for every name until something has
	 * been put.
	 */
	private static Map<String, AudioCacheMap> cacheMap;

	/**
	 * Name of the cache file whose map is current; empty until setCurrent runs. startDownload
	 * sends it to the downloader, and the receivers compare it with the name the downloader echoes
	 * back to decide whether an event belongs to the current map.
	 */
	String currentFileName = "";
	/**
	 * URIs whose download this service started or saw reported as DOWNLOADING. The receivers set
	 * it back to null once the last URI is removed, and addPending recreates it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of a load to start once the pending save finishes. Each saver outcome starts it and
	 * then clears it; loadFile also clears it when it starts that name itself.
	 */
	private String queuedLoadName = "";
	/**
	 * Optional extra callback that statusListenerInstance calls after broadcasting each status
	 * change; when null it is skipped.
	 */
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * isChanged compares these two times. A status change or a load sets lastChangeTime, and only
	 * a confirmed SAVED for the pending save name sets lastSaveTime. For example, a change at 1000
	 * after a save at 900 counts as unsaved.
	 */
	private long lastSaveTime, lastChangeTime;
	/**
	 * At most one load and one save are tracked, by name. A new request for the same name is
	 * dropped while it is pending, but a request for a different name replaces the tracked one.
	 * Completion or failure resets each to "".
	 */
	private String pendingLoadName, pendingSaveName;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that hold the foreground notification. startDownload raises it before
	 * going to the foreground, and each end event for a pending URI lowers it, clamping at 0 so
	 * extra end events cannot drive it negative.
	 */
	private int activeDownloads;

	/**
	 * Receives the map's own delete results and turns them into a DELETED broadcast, or an ERROR
	 * broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDeleted(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}

	};
	/**
	 * The initial map has only the delete listener; onCreate attaches statusListenerInstance
	 * before any status change can be reported.
	 */
	AudioCacheMap cacheMapInstance = new AudioCacheMap(mapListener);
	/**
	 * Attached to whichever map is current. Every status change moves lastChangeTime forward so
	 * that the next saveIfChanged writes the map. It broadcasts STATUS_CHANGE with the enum name
	 * and the URI, then forwards to listener.
	 */
	private StatusListener statusListenerInstance = new StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};
	
	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null or empty name is ignored. A non-null map replaces any entry for that name, and a null
	 * map removes the entry, so callers use the same method to publish and to drop a map.
	 */
	public static void putMap(String currentFileName, AudioCacheMap cacheMap) {
        if (currentFileName != null && currentFileName.length() > 0) {
			if(AudioCacheService.cacheMap == null) AudioCacheService.cacheMap = new ConcurrentHashMap<>();
			if (AudioCacheService.cacheMap != null) {
				if (cacheMap != null) AudioCacheService.cacheMap.put(currentFileName, cacheMap);
				else AudioCacheService.cacheMap.remove(currentFileName);
			}
        }
	}

	/**
	 * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences;
	 * apply writes asynchronously. An empty or null name writes nothing. The loader receiver calls
	 * it after folding a file into the current map, and isNotFound reads the flag back.
	 */
	private static void markNotFound(Context context, String currentFileName) {
		if (currentFileName != null && currentFileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + currentFileName, true);
					editor.apply();
				}
			}
        }
	}

	/**
	 * Reads the flag that markNotFound writes, defaulting to false. The name must be non-null
	 * because its length is read directly; an empty name returns false without touching
	 * preferences.
	 */
	static boolean isNotFound(Context context, String currentFileName) {
		boolean result = false;
		if (currentFileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				result = sp.getBoolean("notfound_" + currentFileName, false);
			}
        }
		return result;
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the last save counts as
	 * saved.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update edits the same notification rather than
	 * stacking new ones. It posts to the "audio_cache" channel that onCreate creates on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
		;
		return notificationBuilder;
	}

	/**
	 * Being a set, adding a URI that is already pending changes nothing.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Generic failure broadcast with an empty FILE extra and no message. It is used when a save or
	 * load fails, or when the downloader gives no error text.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Saves the current map under the given name; saveFile drops the request when the name is
	 * empty or the same save is already pending.
	 */
	final void requestSave(String currentFileName) {
		saveFile(currentFileName, cacheMapInstance);
	}


	/**
	 * Thin delegate; after onDestroy clears the map it does nothing.
	 */
	public final void setPosition(String fromUri, int progress) {
		if (cacheMapInstance != null) cacheMapInstance.setProgress(fromUri, progress);
	}


	/**
	 * Goes through the map, so the change reaches statusListenerInstance and moves lastChangeTime
	 * when the listener is attached.
	 */
	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cacheMapInstance != null) cacheMapInstance.setStatus(fromUri, status);
	}


	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * If the table has no map for the name, an empty map is registered and a load is started. That
	 * empty map stays current until the loader's LOADED for this name calls setCurrent again and
	 * finds the stored map. If a stored map exists, listeners are re-attached, because maps placed
	 * in the table by other code may carry none or belong to a destroyed instance. With merge set,
	 * merge is called on the stored map with the previous current map before the switch.
	 */
	final void setCurrent(String currentFileName, boolean merge) {
		AudioCacheMap map = getMap(currentFileName);
		if (map == null) {
			cacheMapInstance = new AudioCacheMap(mapListener);
			cacheMapInstance.statusListener = statusListenerInstance;
			AudioCacheService.putMap(currentFileName, cacheMapInstance);
			loadFile(currentFileName);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = statusListenerInstance;
			if (merge && cacheMapInstance != null && map != cacheMapInstance) {
				map.merge(cacheMapInstance);
			}
			cacheMapInstance = map;
		}
		// Set last; receivers compare incoming AUDIO_CACHE_FILENAME extras against this field, and
		// loadFile already received the name as an argument.
		this.currentFileName = currentFileName;
	}


	/**
	 * Returns true at once for a URI that is already pending, without counting it again. The
	 * counter goes up and the service enters the foreground only when a download is started.
	 * Returns false for a null or empty URI, when there is no current map, or when no network is
	 * available.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already in flight is reported as accepted without raising activeDownloads, so one
		// download holds the counter once.
		if (isPending(fromUri)) return true;
		if (cacheMapInstance != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMapInstance.isDownloaded(fromUri)) {    // Verify file in cache
				String path = cacheMapInstance.getPath(fromUri);
				// When the catalogue marks the URI as downloaded but its file is missing, the code
				// falls through and downloads it again.
				if (new File(path).exists()) {
					cacheMapInstance.setStatus(fromUri, CacheItem.Status.READY);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
					return true;
				}
			}
			// Without a network the method returns false and leaves the item's status untouched.
			if (NetworkUtils.isAvailable()) {
				cacheMapInstance.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The directory is created before the path is chosen. setFileName stores the
				// generated name, so getPath on the next lines yields the target path that is sent
				// as TO_PATH.
				new File(cacheMapInstance.getDirectory()).mkdirs();
				String path = cacheMapInstance.makeFileName(fromUri);
				cacheMapInstance.setFileName(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", cacheMapInstance.getPath(fromUri));
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", autoplay);
				// The downloader echoes this name back, which lets FileDownloaderReceiver tell
				// whether a result belongs to the current map or must be forwarded to
				// AudioCacheUpdater for another cache file.
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev786971.tohami.app912521.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// An empty content text clears the file name left by earlier progress updates on
				// the shared builder.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter rises before startForeground, and the URI is marked pending after
				// the job starts. Every download uses the same notification id, so concurrent
				// downloads share one notification.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Skips null or empty names and a name whose load is already pending. AudioCacheLoader reports
	 * back through AudioCacheLoaderReceiver, which resets pendingLoadName.
	 */
	final void loadFile(String currentFileName) {
		if (currentFileName != null && currentFileName.length() > 0 && !currentFileName.equals(pendingLoadName)) {
			Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
			cacheLoader.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", currentFileName);
			pendingLoadName = currentFileName;
			startService(cacheLoader);
			if (currentFileName.equals(queuedLoadName)) queuedLoadName = "";
		}
	}

	/**
	 * Sent both from a FileDeleteTask callback and from the map's delete listener.
	 */
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sets only the map's downloaded flag; the file on disk and the item status are left as they
	 * are.
	 */
	public final void setLocal(String fromUri, boolean value) {
		if (cacheMapInstance != null) cacheMapInstance.setDownloaded(fromUri, value);
	}



	final void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a null or empty name, before any putMap has run, or when no map is stored
	 * under that name.
	 */
	public static AudioCacheMap getMap(String currentFileName) {
		if (currentFileName != null && currentFileName.length() > 0 && cacheMap != null) {
            return cacheMap.get(currentFileName);
        }
        return null;
	}

	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

	/**
	 * AudioCacheApi entry point: no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public final boolean requestDownload(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Acts only with a current map, a non-empty URI, an available network and a URI marked as
	 * downloaded; otherwise it returns false. When the file exists, deletion runs in
	 * FileDeleteTask and true means accepted, with the outcome sent later as DELETED or ERROR. A
	 * missing file only resets the flag and sets the status to READY, without a broadcast. An
	 * empty path returns true with no change.
	 */
	@Override
	public final boolean deleteFile(final String fromUri) {
		if (cacheMapInstance != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cacheMapInstance.isDownloaded(fromUri)) {
			final String path = cacheMapInstance.getPath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onFinished(boolean deleted) {
							if (deleted) {
								// After a successful delete the item stays in the catalogue as not
								// downloaded with status READY, so it can be downloaded again.
								cacheMapInstance.setDownloaded(fromUri, false);
								cacheMapInstance.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				cacheMapInstance.setDownloaded(fromUri, false);
				cacheMapInstance.setStatus(fromUri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Falls back to CacheItem.empty() when there is no map, such as after onDestroy.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMapInstance != null) return cacheMapInstance.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasEntry(String fromUri) {
		return cacheMapInstance != null && cacheMapInstance.contains(fromUri);
	}

	public final boolean isCached(String fromUri) {
		return cacheMapInstance != null && cacheMapInstance.isDownloaded(fromUri);
	}


	/**
	 * Returns "" rather than null when there is no map.
	 */
	public final String getPath(String fromUri) {
		if (cacheMapInstance != null) return cacheMapInstance.getPath(fromUri);
		return "";
    }

	/**
	 * Sent whenever a load completes in either loader mode, carrying the loaded file's name.
	 */
	final void broadcastLoaded(String currentFileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", currentFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Shared by the saver and loader receivers when a pending save or load is cancelled.
	 */
	final void broadcastCancelled(String currentFileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", currentFileName);
		broadcastManager.sendBroadcast(intent);
	}

	public AudioCacheService() {
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * On Android O and later, a notification channel must exist before startForeground can post on
	 * "audio_cache". It is created with low importance, hidden on the lock screen, and with no
	 * badge, lights or vibration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map, or the static AudioCacheMap.EMPTY instance, so that the status
		// listener is never attached to that shared constant.
		if (cacheMapInstance == null || cacheMapInstance == AudioCacheMap.EMPTY) cacheMapInstance = new AudioCacheMap(mapListener);
		cacheMapInstance.statusListener = statusListenerInstance;
		// Each receiver is registered once per instance and is matched to its unregister call in
		// onDestroy. Every filter needs CATEGORY_DEFAULT because every broadcast this code sends
		// adds that category.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering starts with no save pending, so the first saveFile for any name is
				// accepted.
				pendingSaveName = "";
            }
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, the first loadFile for any name is accepted.
				pendingLoadName = "";
            }
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are removed first so that no result arrives mid-teardown. Clearing pendingSaveName
	 * before saveIfChanged keeps the final save from being dropped as a duplicate of an earlier
	 * pending one.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map stays in the static table after the service dies, so its listeners are detached
		// to stop it calling back into this destroyed instance.
		if (cacheMapInstance != null) {
			cacheMapInstance.statusListener = null;
			cacheMapInstance.deleteListener = null;
		}
		cacheMapInstance = null;
		super.onDestroy();
	}

	/**
	 * Writes only when a change is newer than the last confirmed save, and only under
	 * currentFileName.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			System.currentTimeMillis();
			saveFile(currentFileName, cacheMapInstance);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The map is put into the static table under the file name before the saver starts, because
	 * only the name is passed in the intent. ContextCompat uses startForegroundService on Android
	 * O and later and startService below. A save already pending for the same name is not
	 * repeated.
	 */
	private void saveFile(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveName)) {
			Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putMap(filename, map);
			cacheSaver.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", filename);
			pendingSaveName = filename;
			ContextCompat.startForegroundService(this, cacheSaver);
		}
	}

	/**
	 * Dispatches by action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME
	 * is missing or empty. With ONLY_IF_CHANGED set, SAVE_CACHE saves only when isChanged holds.
	 * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means Android
	 * does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			if (!intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.ONLY_IF_CHANGED", false) || isChanged()) {
				requestSave(filename);
			}
		} else if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.DOWNLOAD")) {
			startDownload(
					intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.mivorio.dev786971.tohami.app912521.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Maps FileDownloader broadcasts onto the current map. An event is applied when its
	 * AUDIO_CACHE_FILENAME matches currentFileName (inSet), or when the URI already exists in the
	 * current map. Each end event (DOWNLOADED, CANCELLED or ERROR) releases a counter slot when
	 * inSet holds or the URI is pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.AUDIO_CACHE_FILENAME");
			boolean inSet = cacheFileName != null && cacheFileName.equals(currentFileName);
			// A DOWNLOADING report also marks the URI pending, so that later end events release
			// its counter slot, and is relayed as the service's own DOWNLOADING broadcast.
			if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (inSet || cacheMapInstance.contains(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH");
						cacheMapInstance.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (inSet || cacheMapInstance.contains(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH");
						cacheMapInstance.setDownloaded(fromUri, true);
						cacheMapInstance.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Taken before the URI is removed from the set, because isPending would
						// return false afterwards.
						boolean removed = inSet || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						if (removed) {
							activeDownloads--;
							// Example: with two downloads running, the first DOWNLOADED leaves 1
							// and the notification stays; the second reaches 0, which saves the
							// map if it changed and removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whenever the download was started for another cache file, including
					// when the URI also exists in the current map and was updated above. All
					// original extras are copied, including autoplay, then the file name, KEY and
					// PATH are set so that AudioCacheUpdater can record the result in that file.
					if (!inSet) {
						// The download belongs to another cache file; let AudioCacheUpdater record it there
						String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
							Intent updater = new Intent("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updater.putExtras(intent.getExtras());
							updater.putExtra("com.mivorio.dev786971.tohami.app912521.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updater.putExtra("com.mivorio.dev786971.tohami.app912521.extra.KEY", fromUri);
							updater.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			// Progress changes only the notification, not the map or pending state. The label is
			// the text after the last '/' or, failing that, the last '\', so "/cache/a/song.mp3"
			// shows "song.mp3"; a path with neither separator is shown whole.
			if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (inSet || cacheMapInstance.contains(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.dev786971.tohami.app912521.extra.PROGRESS_BYTES", 0),
								total = intent.getLongExtra("com.mivorio.dev786971.tohami.app912521.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH");
						String name = "";
						if (path != null) {
							int index = path.lastIndexOf('/');
							if (index < 0) index = path.lastIndexOf('\\');
							if (index >= 0) {
								name = path.substring(index + 1);
							} else {
								name = path;
							}
						}
						Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A cancelled download keeps its catalogue entry with status CANCELLED and sends no
			// broadcast of its own besides the status change.
			if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (inSet || cacheMapInstance.contains(fromUri)) {
						cacheMapInstance.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (inSet || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			// The downloader's message, when present, is relayed in the FILE extra of an ERROR
			// broadcast; otherwise sendError reports an error with no message.
			if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (inSet || cacheMapInstance.contains(fromUri)) {
						cacheMapInstance.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						}
						else sendError();
						if (inSet || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only results whose FILENAME matches pendingSaveName, so reports from other saves are
	 * ignored. Each outcome frees the save slot and then starts any queued load. Only SAVED moves
	 * lastSaveTime forward, so after a cancel or error isChanged stays true and the next
	 * saveIfChanged retries.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev786971.tohami.app912521.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					sendError();
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
                        queuedLoadName = "";
                    }
				}
			}
		}
	}

	/**
	 * A LOADED result has two modes. Without MERGE_AND_DELETE it is accepted only for
	 * currentFileName and makes the loaded map current through setCurrent with merge set. With
	 * MERGE_AND_DELETE the loaded file is a different file folded into the current one: the
	 * current map's entries are merged into it, it becomes current under currentFileName, and the
	 * source file is deleted, flagged not-found and dropped from the table.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				if (name != null && name.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.MERGE_AND_DELETE", false)) {
						if (name.length() > 0 && !name.equals(currentFileName)) {
							AudioCacheMap loadedMap = AudioCacheService.getMap(name);
							if (loadedMap != null) {
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = statusListenerInstance;
								if (loadedMap != cacheMapInstance && cacheMapInstance != null) {
									loadedMap.merge(cacheMapInstance);
								}
								cacheMapInstance = loadedMap;
								// Registered under currentFileName, not the loaded name, because
								// the merged map now stands for the current file.
								AudioCacheService.putMap(currentFileName, cacheMapInstance);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded file is looked up for
								// deletion.
								File file = getFileStreamPath(name);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onFinished(boolean deleted) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, name);
								if (name.length() > 0) {
									if (AudioCacheService.cacheMap != null) AudioCacheService.cacheMap.remove(name);
								}
								// Moving lastChangeTime forward makes the next saveIfChanged write
								// the merged result under the current name.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(name);
							}
						}
					} else {
						if (name.equals(currentFileName)) {
							setCurrent(name, true);
							// The queued load is cleared because its map has just been loaded.
							if (name.equals(queuedLoadName)) queuedLoadName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(name);
							pendingLoadName = "";
						}
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				if (name != null && name.equals(pendingLoadName)) {
					broadcastCancelled(name);
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				// In merge mode a missing source file is only flagged as not found, with no error
				// broadcast; otherwise a missing file for the pending load is reported as an
				// error.
				if (intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, name);
				} else {
					if (name != null && name.equals(pendingLoadName)) {
						sendError();
						pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
				// Errors from a merge-mode load are ignored, leaving the current map as it was.
				if (!intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.MERGE_AND_DELETE", false)) {
					if (name != null && name.equals(pendingLoadName)) {
						sendError();
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for other cache files, keyed
	 * by the URI in KEY. A SAVED result fires any autoplay intent and always broadcasts
	 * DOWNLOADED, but releases a counter slot only when the URI is pending here. CANCELLED and
	 * ERROR only do that bookkeeping for pending URIs and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev786971.tohami.app912521.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

		}

	}
}
