/*
 * Subclasses point a MediaMetadataRetriever at their source in doInBackground, pass it to
 * deliverTags, then release it in a finally block; the tasks produce no AsyncTask result, so
 * everything the screen sees arrives through the listener.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks that the screen keeps in one field and stops with cancel(true).
 * Each task hands its result to its listener on the background thread, and never once it is
 * cancelled; the listener posts to the screen's handler itself.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {
	interface Listener {
		void onMetadataLoaded(String title, String artist, String album, String year);
	}

	/**
	 * Hands the title, artist, album and year tags of a retriever whose data source is set to
	 * the listener, unless the task is cancelled. A null retriever (a source that could not be
	 * read) gives four nulls, so the screen still shows the item's own title.
	 */
	final void deliverTags(MediaMetadataRetriever retriever, Listener listener) {
		String title = null;
		String artist = null;
		String album = null;
		String year = null;

		if (retriever != null) {
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}

		// Checked after all four extractions, so a cancel that comes while they run still
		// suppresses the callback.
		if (!isCancelled()) {
			listener.onMetadataLoaded(title, artist, album, year);
		}
	}

	/**
	 * release() declares IOException from Android 10 on.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// An IOException from release is only printed and does not escape the caller's finally
			// block.
			e.printStackTrace();
		}
	}
}
