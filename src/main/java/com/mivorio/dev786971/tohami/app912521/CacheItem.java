/*
 * A mutable record whose fields callers read and set directly; it starts with status NONE and
 * position 0, and copy gives a separate object so one entry can change without the other.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI. path is the cached file's name
 * inside the cache directory (AudioCacheMap.getPath turns it into the absolute path), local tells
 * that the file is on storage, and progress is the saved playback position.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	public boolean local;
	public String path = "";
	public int progress;

	/**
	 * A fresh entry with no status, no file and no position.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Every field is a primitive, an enum or a String, so this field-by-field copy shares nothing
	 * that can change.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.local = local;
		item.path = path;
		item.progress = progress;
		return item;
	}
}
