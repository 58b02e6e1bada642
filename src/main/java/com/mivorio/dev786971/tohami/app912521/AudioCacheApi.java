package com.mivorio.dev786971.tohami.app912521;

/**
 * The download cache's requests by URI, as AudioCacheService serves them.
 */
public interface AudioCacheApi {
	/**
	 * Queues a download of the URI into the cache; false when it cannot be started.
	 */
	boolean requestDownload(String fromUri);

	/**
	 * Deletes the URI's cached file; false when there is nothing to delete.
	 */
	boolean deleteFile(String fromUri);
}
