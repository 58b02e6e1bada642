/*
 * doInBackground takes the stream URI as its only parameter, reads the status page, parses it and
 * calls the listener from within doInBackground itself.
 */
package com.mivorio.dev786971.tohami.app912521;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast server's status page, http://host:port/7.html.
 * A server without that page, or a page that does not parse, gives ShoutcastInfo.empty().
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {
	interface Listener {
		void onShoutcastInfoLoaded(ShoutcastInfo info);
	}

	private final Listener listener;

	ShoutcastMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		// Starting from empty means an IOException still reports empty figures; a null page from a
		// non-200 answer also parses to empty.
		ShoutcastInfo info = ShoutcastInfo.empty();

		try {
			info = ShoutcastInfo.parse(readStatusPage(params[0]));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a cancel the listener is not called at all, not even with empty figures.
		if (!isCancelled()) {
			listener.onShoutcastInfoLoaded(info);
		}

		return null;
	}

	/**
	 * Returns the body of the stream server's 7.html, or null when the server answers with
	 * anything but 200. SHOUTcast serves that page only to clients that look like a browser,
	 * hence the User-Agent.
	 */
	private static String readStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		// Keeps the stream's host and port but forces http and the page path, e.g. host:8000/live
		// becomes host:8000/7.html. A URL without a port gives -1, so the default http port is
		// used.
		URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();

		try {
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			// getResponseCode sends the request.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			try {
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}

			// The body is decoded as UTF-8 after it is read in full.
			return body.toString("UTF-8");
		} finally {
			// Disconnects on every path, including early returns and exceptions.
			connection.disconnect();
		}
	}
}
