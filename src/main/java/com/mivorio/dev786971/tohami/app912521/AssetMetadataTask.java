/*
 * Runs on a background thread and points a MediaMetadataRetriever at one asset's byte range. It
 * passes the retriever, or null when the data cannot be parsed, to deliverTags with the listener,
 * and always releases the retriever and closes the descriptor afterwards.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor. The task owns the descriptor and
 * closes it when done.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final Listener listener;

	AssetMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is used; any further arguments are ignored.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			boolean readable;

			try {
				// The offset and length limit reading to this asset's slice of the packed file
				// that the descriptor points into.
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				readable = true;
			} catch (RuntimeException e) {
				// The retriever throws on data it cannot parse; the screen then shows the item's
				// own title.
				readable = false;
			}

			deliverTags(readable ? retriever : null, listener);
		} finally {
			// This runs in finally, so the retriever is released and the descriptor closed even if
			// deliverTags throws.
			release(retriever);

			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
}
