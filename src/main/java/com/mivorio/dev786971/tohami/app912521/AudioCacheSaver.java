/*
 * Persists one registered cache map per request as a foreground service. onStartCommand enters the
 * foreground before IntentService queues the intent; onHandleIntent then looks the map up by name,
 * writes it with writeFile and reports by broadcast. AudioCacheUpdater also uses writeFile and
 * enterForeground, and writeFile holds the same class lock as AudioCacheLoader.readFile.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name. It answers SAVED, CANCELLED (stopped before writing) or ERROR (no name, no map, or
 * the write failed), each carrying FILENAME. It is started as a foreground service, so it shows a
 * notification on the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Apart from AudioCacheService's R.id.audio_download_notification and the updater's id.
	 */
	private static final int NOTIFICATION_ID = 9101;

	private volatile boolean destroyed;
	LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The map is turned into text first, then written under the lock that readFile takes.
	 */
	static void writeFile(Context context, String name, AudioCacheMap map) throws IOException, JSONException {
		// The map is serialized before the file lock is taken, so the map's lock and the class
		// lock are never held together. A JSON failure also happens before the file is opened, so
		// the old file is left untouched.
		byte[] bytes = map.toJson().getBytes("UTF-8");
		synchronized (AudioCacheMap.class) {
			// MODE_PRIVATE replaces any existing content of the file rather than appending to it.
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * From Android O a service started with startForegroundService must enter the foreground.
	 */
	static void enterForeground(android.app.Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Below O no notification is posted and the service keeps running in the background.
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_cache_saving))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setOngoing(true)
					.setShowWhen(false)
					.build());
		}
	}

	private void broadcast(String action, String name) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is sent back, not the request's other extras.
		result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME", name);
		broadcastManager.sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for each start before the intent is queued, so every start
		// enters the foreground promptly even while an earlier write is still running.
		enterForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(name);
		if (map == null) {
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.ERROR", name);
		} else if (destroyed) {
			broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.CANCELLED", name);
		} else {
			try {
				writeFile(this, name, map);
				broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.SAVED", name);
			} catch (IOException | JSONException | IllegalArgumentException ex) {
				ex.printStackTrace();
				broadcast("com.mivorio.dev786971.tohami.app912521.AudioCacheSaver.broadcast.ERROR", name);
			}
		}
	}
}
