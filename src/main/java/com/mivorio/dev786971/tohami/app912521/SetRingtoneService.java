/*
 * Requests run one at a time on the IntentService worker thread. copyToPublicFolder writes the
 * file, addToMediaStore registers it and returns its content URI, and that URI becomes the system
 * default for the type. Only an IOException from these steps becomes the ERROR broadcast, carrying
 * the exception's message. onCreate must set the broadcaster before any intent is handled.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes one track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2
 * or 4, as RingtoneManager's types). The track, an asset in the playlist's folder or a file, is
 * copied into the public Ringtones, Notifications or Alarms folder and added to the media store
 * with the flag of its type. The result goes out as a RINGTONE_SET or ERROR local broadcast that
 * carries the request's extras.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Local to the app's process, so only receivers registered with LocalBroadcastManager hear the
	 * result.
	 */
	private LocalBroadcastManager broadcaster;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onHandleIntent, so the broadcaster is ready for the first request.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent; nothing is done or broadcast then.
		if (intent == null) {
			return;
		}

		AudioItem item = intent.getParcelableExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means ringtone.
		int type = intent.getIntExtra("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		try {
			// The order is required: the file must exist before its media-store row points at its
			// path, and the default is set from that row's URI.
			File file = copyToPublicFolder(item, folder, type);
			Uri uri = addToMediaStore(file, item.title, type);
			// Writes the default into the system settings for the type.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.RINGTONE_SET");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copying the request's extras lets a receiver tell which item and type the answer is
			// for.
			broadcastIntent.putExtras(intent.getExtras());
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev786971.tohami.app912521.SetRingtoneService.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtras(intent.getExtras());
			// getMessage may be null, in which case the extra is null.
			broadcastIntent.putExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE", e.getMessage());
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Copies the track under its own file name into the public folder of the type, replacing an
	 * earlier copy. An asset is named inside the playlist's folder, e.g. Audio481275 and
	 * tone_a.ogg give Audio481275/tone_a.ogg; anything else is a file path or file: URI.
	 */
	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		String name;

		if (item.isAsset()) {
			name = item.uri;
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else {
			String path = item.uri.regionMatches(true, 0, "file:", 0, 5) ? Uri.parse(item.uri).getPath() : item.uri;
			name = new File(path).getName();
			in = new FileInputStream(path);
		}

		// The outer finally closes the input on every path, including a failed mkdirs.
		try {
			File dir = Environment.getExternalStoragePublicDirectory(getPublicDirectoryName(type));

			// An existing folder skips mkdirs; mkdirs returning false on a missing folder means it
			// could not be made.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}

			// getName drops any folder part, e.g. an asset uri sounds/tone_a.ogg becomes
			// tone_a.ogg. FileOutputStream truncates an existing file of that name.
			File file = new File(dir, new File(name).getName());
			OutputStream out = new FileOutputStream(file);

			try {
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closed in finally so that a failing read does not leave the output stream open.
				out.close();
			}

			return file;
		} finally {
			in.close();
		}
	}

	/**
	 * Adds the copied file to the media store, flagged as ringtone, notification or alarm by type.
	 * A row left by an earlier copy of the same file is deleted first, as the store keeps one row
	 * per path.
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String name = file.getName();
		// The text after the last dot is lowercased before lookup, so Tone.OGG looks up ogg; a
		// name without a dot gives lastIndexOf -1 + 1 = 0, so the whole name is looked up.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For types 1, 2 and 4 exactly one flag is true. Any other type sets none of them, yet the
		// file still lands in Ringtones through getPublicDirectoryName's default.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));

		// Deleting by path first keeps a repeated request from leaving two rows for one file.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		// insert returns null when the store refuses the row; raising IOException turns that into
		// the ERROR broadcast.
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}

		return uri;
	}

	/**
	 * Any type other than notification or alarm maps to the Ringtones folder.
	 */
	private static String getPublicDirectoryName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
