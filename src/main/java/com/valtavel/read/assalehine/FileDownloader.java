/*
 * Downloads one file per request on the IntentService worker thread, streaming the HTTP body into
 * TO_PATH and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local
 * broadcasts that echo the request's extras. onStartCommand runs on the main thread as each intent
 * arrives, before it is queued: it marks a request's URL active, or marks an active URL cancelled.
 * The worker checks that cancel mark before it connects and after every buffer it reads.
 * onHandleIntent clears both marks for its URL when the download ends, by any path. A cancel for a
 * URL with nothing queued or running is answered at once with CANCELLED.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports through local broadcasts. A CANCEL intent
 * for a URL stops its running or queued download.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with any other action, or none, are treated as download requests.
     */
    private static final String ACTION_CANCEL = "com.valtavel.read.assalehine.FileDownloader.action.CANCEL";

    /**
     * URLs whose download is queued or running, and those of them cancelled. Shared by the
     * instances and guarded by the class lock: CANCEL arrives on the main thread while the worker
     * downloads.
     */
    private static final Set<String> activeUrls = new HashSet<>();
    /**
     * A URL enters cancelledUrls only while it is in activeUrls, and both sets drop it together in
     * onHandleIntent's finally block.
     */
    private static final Set<String> cancelledUrls = new HashSet<>();

    public FileDownloader() {
        // The name is given to the single worker thread; IntentService handles the queued intents
        // one at a time, in arrival order.
        super("FileDownloader");
    }

    /**
     * Takes the class lock so that the worker thread sees a mark added by onStartCommand on the
     * main thread.
     */
    private static synchronized boolean isCancelled(String url) {
        return cancelledUrls.contains(url);
    }

    /**
     * Runs on the main thread for every startService call before the intent is queued, so a cancel
     * can stop a download that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
            // A cancel intent names the URL to stop in the same FROM_URI extra that a request
            // uses.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                final boolean active;
                synchronized (FileDownloader.class) {
                    active = activeUrls.contains(url);
                    if (active) {
                        cancelledUrls.add(url);
                    }
                }
                // Nothing of this URL to stop: report it so the record leaves QUEUED / DOWNLOADING.
                if (!active) {
                    broadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.CANCELLED", intent);
                }
            } else if (url != null) {
                // Marking the URL here, ahead of the queue, lets a cancel find a request that is
                // still waiting its turn.
                synchronized (FileDownloader.class) {
                    activeUrls.add(url);
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, cancels included; onHandleIntent
        // drops the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were fully handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
        // A request without a URL ends with no broadcast at all.
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (FileDownloader.class) {
            // Usually a no-op, since onStartCommand has already added the URL and a set holds it
            // only once.
            activeUrls.add(url);
        }
        try {
            download(intent, url);
        } finally {
            synchronized (FileDownloader.class) {
                activeUrls.remove(url);
                cancelledUrls.remove(url);
            }
        }
    }

    private void download(Intent intent, String url) {
        // A cancel that came while the request was still queued ends it here, before any
        // connection is opened.
        if (isCancelled(url)) {
            broadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        // TO_PATH must be present: new File(null) throws NullPointerException.
        final File file = new File(intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH"));
        broadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra("com.valtavel.read.assalehine.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request and reads the status line; an unreachable host surfaces here as an
            // IOException, which the catch below reports as ERROR.
            final int code = connection.getResponseCode();
            // Only 2xx is accepted: a 404, or a 304, ends in an ERROR broadcast carrying the code
            // and the server's message.
            if (code < 200 || code >= 300) {
                error(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.valtavel.read.assalehine.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the
                // refused list must hold bare lower-case types.
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused != null && refused.contains(contentType)) {
                    error(intent, getString(R.string.download_error_content_type, contentType));
                    return;
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            // The result of mkdirs is ignored; a directory that cannot be made shows up as an
            // IOException from FileOutputStream.
            file.getParentFile().mkdirs();
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    long done = 0;
                    long lastReport = 0;
                    int n;
                    // Cancel is checked after each read and before the write, so at most one
                    // buffer is read past the cancel and none of it is written.
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled(url)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        final long now = System.currentTimeMillis();
                        // Limits PROGRESS to one per 500 ms; lastReport starts at 0, so the first
                        // chunk always reports. Chunks 200 ms and 600 ms after that first report
                        // give one more report, at 600 ms.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            final Intent progress = makeBroadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.PROGRESS", intent);
                            progress.putExtra("com.valtavel.read.assalehine.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.valtavel.read.assalehine.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The partial file is deleted so that it is never taken as a finished download.
            if (cancelled) {
                file.delete();
                broadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                broadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // e.toString() gives the exception class and its message; error also deletes any
            // partial file.
            error(intent, e.toString());
        } finally {
            // Disconnects on every path, the HTTP error and refused-type returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Deletes whatever was written to TO_PATH before reporting, so a failed download leaves no
     * partial file behind.
     */
    private void error(Intent intent, String message) {
        new File(intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH")).delete();
        final Intent i = makeBroadcast("com.valtavel.read.assalehine.FileDownloader.broadcast.ERROR", intent);
        i.putExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcast(String action, Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(makeBroadcast(action, intent));
    }

    /**
     * A broadcast echoing the request's URL, path, cache file name and autoplay extras.
     */
    private static Intent makeBroadcast(String action, Intent intent) {
        final Intent i = new Intent(action);
        // With this category set, a receiver's IntentFilter must list CATEGORY_DEFAULT to match
        // the broadcast.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI"));
        i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH"));
        i.putExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME"));
        i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", intent.getBooleanExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", false));
        // The cast selects the putExtra(String, Parcelable) overload; when the request had no such
        // extra, null is put.
        i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT"));
        return i;
    }
}

