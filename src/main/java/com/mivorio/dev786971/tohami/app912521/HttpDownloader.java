/*
 * Opens the connection and rejects it on status or content type before the file is opened, then
 * copies the body buffer by buffer into the file, reporting to the callback, which may cancel. Two
 * nested finally blocks fix the clean-up order: the streams are closed and an unfinished file
 * deleted first, and the connection is disconnected last, on every path including exceptions.
 */
package com.mivorio.dev786971.tohami.app912521;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies one http(s) resource into a file on the caller's thread.
 */
public final class HttpDownloader {
    /**
     * Sizes the copy and hears its progress. onProgress is called each time getBufferSize() more
     * bytes are written, and for the last part; it returns true to cancel the download.
     */
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long totalCopied);
    }

    private HttpDownloader() {
    }

    /**
     * Sends the Accept header when one is given, and refuses a status outside 2xx and a response
     * whose Content-Type is one of unacceptableMimeTypes with an IOException. The total is 0 when
     * the server does not tell the length. Returns true once the whole body is in the file, and
     * false when the callback cancelled. A cancelled, failed or short copy leaves no file behind.
     */
    public static boolean download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            // Any code from 200 to 299 passes; a 304 or 404, for example, throws before the file
            // is opened, so no file is created.
            if (code < 200 || code > 299) {
                throw new IOException("The server answered " + fromUri + " with HTTP " + code + " " + connection.getResponseMessage());
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=UTF-8" is compared as "text/html".
                int end = contentType.indexOf(';');
                String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    // Both sides are trimmed and lower-cased under Locale.US, so a list entry "
                    // Text/HTML" still matches; null list entries are skipped.
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("The server answered " + fromUri + " with " + mimeType + ", which is not an audio file");
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown; clamping to 0 turns off the
            // short-copy check below.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            callback.setTotalBytes(totalBytes);
            byte[] buffer = new byte[callback.getBufferSize()];

            InputStream in = connection.getInputStream();
            OutputStream out = null;
            boolean complete = false;
            try {
                out = new FileOutputStream(file);
                long copied = 0;
                boolean cancelled = false;
                boolean endOfStream = false;
                while (!endOfStream && !cancelled) {
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends, so progress comes in
                    // steps of whole buffers whatever size each read returns.
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        if (count < 0) {
                            endOfStream = true;
                            break;
                        }
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    copied += filled;
                    // An end that falls on a full buffer was reported with that buffer.
                    if (filled > 0 || copied == 0) {
                        // With a 4096-byte buffer, a 10000-byte body reports 4096, 8192 and 10000;
                        // an 8192-byte body reports 4096 and 8192 only; an empty body reports 0
                        // once.
                        cancelled = callback.onProgress(copied);
                    }
                }
                // A cancel is exempt, and with an unknown length any size is accepted; the throw
                // passes through the finally, which deletes the partial file.
                if (!cancelled && totalBytes > 0 && copied < totalBytes) {
                    throw new IOException("The download of " + fromUri + " ended after " + copied + " of " + totalBytes + " bytes");
                }
                // Closing before complete is set means a failure while flushing still counts as
                // unfinished and deletes the file; nulling out keeps the finally from closing it
                // twice.
                out.close();
                out = null;
                complete = !cancelled;
            } finally {
                in.close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
                if (!complete) {
                    file.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }
}
