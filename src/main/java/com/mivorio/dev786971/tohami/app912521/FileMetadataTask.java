/*
 * Picks how to open the string by its prefix, hands the retriever, or null when opening failed, to
 * the base class's deliverTags, and releases it in finally whether delivery succeeds or throws.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file path, a file: URI or a remote http(s) file.
 */
final class FileMetadataTask extends MetadataTask<String> {
	private final Listener listener;

	FileMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			boolean readable;

			try {
				if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else if (uri.regionMatches(true, 0, "file:", 0, 5)) {
					retriever.setDataSource(Uri.parse(uri).getPath());
				} else {
					retriever.setDataSource(uri);
				}

				readable = true;
			} catch (RuntimeException e) {
				// A missing, unreachable or unparsable file: the screen then shows the item's own
				// title.
				readable = false;
			}

			deliverTags(readable ? retriever : null, listener);
		} finally {
			release(retriever);
		}

		return null;
	}
}
