/*
 * Declares the callback pair for a playlist fetch: one call for the final result, and one for a
 * text message with a code.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * Holds the listener type through which a playlist fetch reports its result and its messages.
 */
final class PlaylistFetchTask {
	interface LoadResultListener {
		void onLoadResult(LoadResult res);

		void onLoadMessage(String msg, int code);
	}
}
