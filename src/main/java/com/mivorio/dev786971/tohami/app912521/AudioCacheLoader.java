/*
 * Loads one cache file per request on IntentService's worker thread and reports the result through
 * local broadcasts. readFile is also used by AudioCacheUpdater. It takes the class lock on
 * AudioCacheMap that AudioCacheSaver.writeFile also holds, so a read never overlaps a write. The
 * destroyed flag is set on the main thread in onDestroy and read on the worker, which lets a read
 * that ends after the service stopped be answered CANCELLED instead of being registered.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers the map
 * with AudioCacheService.putMap under that name. It answers LOADED, FILE_NOT_FOUND, CANCELLED
 * (stopped while reading) or ERROR, each carrying the request's extras (FILENAME and
 * MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean destroyed;
	LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads a cache file written by AudioCacheSaver.writeFile. The lock keeps it from reading a
	 * file that the saver or the updater is writing.
	 */
	static AudioCacheMap readFile(Context context, String name) throws IOException, JSONException {
		synchronized (AudioCacheMap.class) {
			InputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// The loop ends only when read returns -1 at end of stream; the bytes are gathered
				// whole before decoding, so a character split across chunks is not broken.
				while ((count = in.read(buffer)) >= 0) {
					bytes.write(buffer, 0, count);
				}
				// The text is decoded as UTF-8, which is the encoding writeFile uses.
				return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
			} finally {
				in.close();
			}
		}
	}

	private void broadcast(String action, Intent intent) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets the receiver match the reply to its request and see the
		// follow-up it asked for.
		result.putExtras(intent);
		broadcastManager.sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The flag is volatile because the worker thread reads it while the main thread sets it
		// here.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
		try {
			if (name == null || name.length() == 0) {
				broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.ERROR", intent);
			} else if (!getFileStreamPath(name).exists()) {
				broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
			} else {
				AudioCacheMap map = readFile(this, name);
				// This is checked only after the read, so a stop during a long read still keeps
				// the map out of AudioCacheService.
				if (destroyed) {
					broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.CANCELLED", intent);
				} else {
					AudioCacheService.putMap(name, map);
					broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.LOADED", intent);
				}
			}
		} catch (IOException | JSONException | IllegalArgumentException ex) {
			ex.printStackTrace();
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheLoader.broadcast.ERROR", intent);
		}
	}
}
