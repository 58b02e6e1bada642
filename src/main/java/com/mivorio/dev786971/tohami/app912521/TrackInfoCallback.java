/*
 * A single method, so a lambda can serve as the callback.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * Receives a track's tags; null metadata means none were found.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata metadata);
}
