/*
 * Records one finished download in a cache file other than the one currently in use, as a
 * foreground service. Each SET_DOWNLOADED request uses the map registered under that name when
 * there is one, so memory and file agree; otherwise it reads the file or starts a new map. It then
 * applies the file name, the local flag and the DOWNLOADED status in that order, and writes
 * through AudioCacheSaver.writeFile. Every reply copies the request's extras back to the receiver.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that finished while another cache file was current. It changes the map registered
 * under that name if there is one, and otherwise the map read from the file (a new one when there
 * is no file), then writes the file. It answers SAVED, CANCELLED (stopped before writing) or
 * ERROR, each carrying the request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Apart from AudioCacheService's R.id.audio_download_notification and the saver's id.
	 */
	private static final int NOTIFICATION_ID = 9102;

	private volatile boolean destroyed;
	LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void broadcast(String action, Intent intent) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		broadcastManager.sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply.
		if (!"com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.PATH");
		// All three extras must be non-empty; if any is missing the answer is ERROR and storage is
		// not touched.
		if (name == null || name.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}
		try {
			AudioCacheMap map = AudioCacheService.getMap(name);
			if (map == null) {
				// When no file exists a new map is started, so the first download recorded under a
				// name creates the file.
				map = getFileStreamPath(name).exists() ? AudioCacheLoader.readFile(this, name) : new AudioCacheMap(null);
			}
			// This is checked after the read, which may be slow, and before any change, so a
			// stopped service leaves both map and file as they were.
			if (destroyed) {
				broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.CANCELLED", intent);
				return;
			}
			// A file in the cache directory is recorded by its name, as AudioCacheService does.
			File file = new File(path);
			// For example, a path whose parent equals getDirectory() is stored as just
			// "abc_track.mp3", while "/sdcard/Music/x.mp3" is stored whole; getPath resolves both
			// back to absolute paths.
			map.setFileName(key, map.getDirectory().equals(file.getParent()) ? file.getName() : path);
			// The name is set before the local flag, so a status listener reacting to that change
			// already finds the path.
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.writeFile(this, name, map);
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.SAVED", intent);
		} catch (IOException | JSONException | IllegalArgumentException ex) {
			ex.printStackTrace();
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheUpdater.broadcast.ERROR", intent);
		}
	}
}
