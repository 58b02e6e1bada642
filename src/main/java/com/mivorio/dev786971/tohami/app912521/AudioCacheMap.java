/*
 * Shared store of per-URI cache records (status, local flag, file path, playback position) with a
 * JSON file form. Writers lock the instance, decide whether a value changed, and call the listener
 * only after leaving the lock, so a listener that calls back into the map cannot deadlock. merge
 * folds another map's entries into this one and deletes the files that the merge leaves
 * unreferenced. toJson and fromJson give the format that AudioCacheSaver writes and
 * AudioCacheLoader reads.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the track's URI. The service changes it on the
 * main thread while CacheSyncTask and the saver read it from background threads, so every change
 * is made under the map's lock and getItem hands out a copy. The listeners are told outside the
 * lock.
 */
public class AudioCacheMap {
	/**
	 * Told when the map deletes a cached file, with the file's absolute path.
	 */
	public interface DeleteListener {
		void onDeleted(String fromUri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The cached files live in the app's folder on external storage.
	 */
	private static final String DIRECTORY = "Android/data/com.mivorio.dev786971.tohami.app912521/files/audio_cache";

	/**
	 * The field is read once into a local in notifyStatus, so a change between the null check and
	 * the call cannot lead to a null call.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	/**
	 * A concurrent map lets contains look up without the lock; compound changes still take the
	 * instance lock.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The entry for the URI, created with no status when there is none yet. Called under the lock.
	 */
	private CacheItem obtain(String fromUri) {
		// This is only called from synchronized code, so the get-then-put pair cannot create two
		// entries for one URI.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, CacheItem.Status status) {
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	public final boolean contains(String fromUri) {
		// The null test is needed because ConcurrentHashMap throws on a null key; here a null key
		// simply returns false.
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * A copy of the URI's entry, or CacheItem.empty() when there is none.
	 */
	public final synchronized CacheItem getItem(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		// Returning a copy keeps callers from changing an entry's fields outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public final synchronized CacheItem.Status getStatus(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * The status listener is told only when the status really changes.
	 */
	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (fromUri == null || status == null) return;
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			// Enum constants compare by identity, so setting DOWNLOADED twice tells the listener
			// only once.
			changed = item.status != status;
			item.status = status;
		}
		if (changed) notifyStatus(fromUri, status);
	}

	/**
	 * True when the URI's file is recorded as on storage (the entry's local flag).
	 */
	public final synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null && item.local;
	}

	/**
	 * Sets the local flag. A change is told to the status listener with the unchanged status, so
	 * that the service counts it as a change to save.
	 */
	public final void setDownloaded(String fromUri, boolean local) {
		if (fromUri == null) return;
		boolean changed;
		CacheItem.Status status;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			changed = item.local != local;
			item.local = local;
			status = item.status;
		}
		if (changed) notifyStatus(fromUri, status);
	}

	/**
	 * Stores the saved playback position of the URI.
	 */
	public final synchronized void setProgress(String fromUri, int progress) {
		if (fromUri == null) return;
		obtain(fromUri).progress = progress;
	}

	/**
	 * Records the name of the URI's file inside the cache directory (or an absolute path).
	 */
	public final synchronized void setFileName(String fromUri, String name) {
		if (fromUri == null) return;
		// A null name is stored as "", which getPath treats as having no file.
		obtain(fromUri).path = name != null ? name : "";
	}

	public final String getDirectory() {
		// The path is rebuilt on every call from the current external storage root.
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
	}

	/**
	 * A file name for the URI inside the cache directory: the hash of the whole URI, so that two
	 * tracks with the same name on different servers do not meet, then the last part of its path.
	 * For example "http://host/a/track.mp3?x=1" gives "1b2c3d4e_track.mp3".
	 */
	public final String makeFileName(String fromUri) {
		String name = fromUri;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) end = query;
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) end = fragment;
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// Only the last 64 characters are kept, so the extension survives; a 100-character name
		// loses its first 36.
		if (name.length() > 64) name = name.substring(name.length() - 64);
		// A URI ending in '/' leaves nothing after the last slash, so "audio" is used instead.
		if (name.length() == 0) name = "audio";
		// Integer.toHexString prints a negative hash in its unsigned form, so the prefix is at
		// most eight hex digits with no minus sign.
		return Integer.toHexString(fromUri.hashCode()) + "_" + name;
	}

	/**
	 * The absolute path of a cached file. The argument is either a key, whose entry gives the
	 * stored file name ("" when it has none), or such a stored name itself. A relative name is
	 * taken inside the cache directory; an absolute one is returned as it is.
	 */
	public final String getPath(String fromUri) {
		if (fromUri == null || fromUri.length() == 0) return "";
		String name;
		synchronized (this) {
			CacheItem item = items.get(fromUri);
			// A string with no entry is taken as a stored name itself, which is how merge resolves
			// existing.path and item.path.
			name = item != null ? item.path : fromUri;
		}
		if (name == null || name.length() == 0) return "";
		if (new File(name).isAbsolute()) return name;
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Takes in the other map's entries. For a URI both maps hold, the other map's entry wins, but
	 * what it lacks is kept from this map: a status where it has NONE, a position where it has 0,
	 * and a file this map records as local where it has none. When both record a local file under
	 * different names, this map's file is no longer referenced and is deleted, and the delete
	 * listener is told.
	 */
	public final void merge(AudioCacheMap other) {
		if (other == null || other == this) return;
		// The other map is copied under its own lock first, so the two maps' locks are never held
		// together and two maps merging into each other cannot deadlock.
		Map<String, CacheItem> incoming = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				incoming.put(entry.getKey(), entry.getValue().copy());
			}
		}
		List<String[]> orphans = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				String key = entry.getKey();
				CacheItem item = entry.getValue();
				CacheItem existing = items.get(key);
				// NONE and 0 count as unset. For example, an existing entry {DOWNLOADED, local,
				// "a.mp3", 5000} met by an incoming {NONE, not local, "", 0} ends as {DOWNLOADED,
				// local, "a.mp3", 5000}.
				if (existing != null && item.status == CacheItem.Status.NONE) item.status = existing.status;
				if (existing != null && item.progress == 0) item.progress = existing.progress;
				if (existing != null && existing.local) {
					if (!item.local) {
						item.local = true;
						item.path = existing.path;
					} else if (!getPath(existing.path).equals(getPath(item.path))) {
						orphans.add(new String[] {key, getPath(existing.path)});
					}
				}
				// The incoming copy replaces the entry, so any field not carried over above comes
				// from the other map.
				items.put(key, item);
			}
		}
		// Files are deleted after the lock is released, so disk work and the listener call do not
		// block other threads using the map.
		for (String[] orphan : orphans) {
			File file = new File(orphan[1]);
			// A file already gone is skipped, and the listener is not told about it.
			if (file.exists()) {
				boolean success = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) listener.onDeleted(orphan[0], orphan[1], success);
			}
		}
	}

	/**
	 * The file form of the map: a JSON object with one member per URI, holding status, local,
	 * path and progress.
	 */
	final synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			// The status is stored by enum name, so fromJson only accepts names that MediaType's
			// Status enum still has.
			value.put("status", item.status.name());
			value.put("local", item.local);
			value.put("path", item.path);
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		return json.toString();
	}

	/**
	 * Reads what toJson wrote into a new map without listeners. An unknown status name is an
	 * IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getJSONObject, getString, getBoolean and getInt throw JSONException on a missing or
			// mistyped member, so one bad entry fails the whole file.
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.status = CacheItem.Status.valueOf(value.getString("status"));
			item.local = value.getBoolean("local");
			item.path = value.getString("path");
			item.progress = value.getInt("progress");
			// Entries go straight into items, so no listener is told about them.
			map.items.put(key, item);
		}
		return map;
	}
}
