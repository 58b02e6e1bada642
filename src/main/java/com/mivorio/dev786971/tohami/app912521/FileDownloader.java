/*
 * Downloads one URI to a file path for each request, handling requests in order on the
 * IntentService worker thread, and reports each step as a local broadcast. onHandleIntent reads
 * the request extras and calls downloadFile. downloadFile holds a Wi-Fi lock while
 * HttpDownloader.download writes the file and calls a ProgressListener. The outcome goes out as a
 * DOWNLOADED, CANCELLED or ERROR broadcast. Cancel requests come in through onStartCommand on the
 * main thread, which does not wait for queued work. It matches them against the fromUri and
 * timestamp fields that the worker last stored, then raises the volatile cancel flags that the
 * worker and the listener read.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker after the
     * download, so it is volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * The URI and timestamp of the download the worker last started; onStartCommand compares
     * cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener of the latest download; it stays reachable here so the cancel paths can set its
     * cancelled flag.
     */
    ProgressListener progressListener;

    /**
     * Set in onCreate; every broadcast method needs it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * One per download; it keeps a copy of the request intent so each progress broadcast carries
     * the same extras.
     */
    private final class ProgressListener implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a floor of 2 MiB; for example 104,857,600 bytes
            // gives 5,242,880, while 10 MiB gives 524,288 and so uses 2,097,152, which is also the
            // result before setTotalBytes is called.
            return Math.max((int)(totalBytes * 0.05), 1024*1024*2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long totalCopied) {
            // Once cancelled, no more progress broadcasts go out, and each call returns the cancel
            // flag to the downloader.
            if (!cancelled) {
                broadcastProgress(fromUri, intent, totalCopied, totalBytes);
            }

            return cancelled;
        }
    }


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null URI or path, or after an IOException that it has already broadcast;
     * it throws IllegalArgumentException when no filename can be found for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // The name comes from the URL alone, because no content disposition or MIME type is
            // passed.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // An existing file counts as a result without any download, so the caller broadcasts
        // DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Not reference counted, so the single release in finally frees the lock however many
        // times it was acquired.
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try{
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex){
                    ex.printStackTrace();
                }
            }

            try {
                broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

                // Stored in the field before the download starts, so a cancel that arrives during
                // the transfer reaches this listener.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                // The file is returned even when a cancel was requested; onHandleIntent checks
                // cancelRequested before it reports a download.
                return file;
            }
            catch (IOException ex) {
                ex.printStackTrace();

                broadcastError(fromUri, ex.getMessage(), intent);
            }

            return null;
        }
        finally {
            // Releases the lock on every exit from the try, including exceptions thrown by
            // HttpDownloader that are not IOExceptions.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastProgress(String fromUri, Intent intent, long processed, long total) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.PROGRESS");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // Each broadcast copies the request's extras first and then overwrites its own keys, so
        // receivers can match a broadcast to the request they sent.
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }

        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.PROGRESS_BYTES", processed);
        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TOTAL_BYTES", total);

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            result.putExtras(intent.getExtras());
        }

        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            // A cancel may come with no extras at all; this form copies none then.
            result.putExtras(intent);
        }

        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            result.putExtras(intent.getExtras());
        }

        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any download that is still running as cancelled, so the worker reports CANCELLED
        // instead of DOWNLOADED.
        cancelRequested = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request is handled in onStartCommand and is no download of its own.
        if ("com.mivorio.dev786971.tohami.app912521.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // A cancel of an earlier download does not carry over to this one.
        cancelRequested = false;
        // The timestamp is 0 when the request has none, and 0 never blocks a cancel request.
        fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev786971.tohami.app912521.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev786971.tohami.app912521.extra.UNACCEPTABLE_MIME_TYPES");
        // If the request does not say, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev786971.tohami.app912521.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File targetFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked before the result, so a cancelled download reports CANCELLED even
            // if a file came back.
            if (cancelRequested) {
                broadcastCancelled(fromUri, intent);
            }
            else if (targetFile != null) {
                broadcastDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
            }
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev786971.tohami.app912521.FileDownloader.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            result.putExtras(intent.getExtras());
        }

        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev786971.tohami.app912521.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && "com.mivorio.dev786971.tohami.app912521.FileDownloader.action.CANCEL".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev786971.tohami.app912521.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.mivorio.dev786971.tohami.app912521.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean timestampIsValid = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

                // A null URI cancels whatever download is current; an empty string never matches.
                // Otherwise the URI must equal the current one and the timestamp must be valid:
                // with a current timestamp of 500, a request stamped 400 is ignored, while one
                // stamped 0 or 500 cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampIsValid)) {
                    cancelRequested = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // Cancel intents are still passed on and queued; onHandleIntent returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }
}
