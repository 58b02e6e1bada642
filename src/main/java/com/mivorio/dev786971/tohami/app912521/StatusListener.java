/*
 * A single method, so a lambda can serve as the listener.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * Told by an AudioCacheMap when an entry's status or local flag changes.
 */
public interface StatusListener {
	void onStatusChanged(String fromUri, CacheItem.Status status);
}
