/*
 * Requests reach onStartCommand on the main thread and are then queued for one worker thread,
 * which handles them one at a time in onHandleIntent. A cancel marks its URI in the shared set at
 * once, and the running copy loop polls that set before every read. So a download that is running
 * or still waiting stops at the next read. Every outcome is a local broadcast that repeats all of
 * the request's extras, so receivers can tell which request it belongs to.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the request's own extras. An answer whose
 * type is one of UNACCEPTABLE_MIME_TYPES is refused. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    /**
     * Applies both to opening the connection and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * URIs whose download was cancelled, set on the main thread. The cancel's own turn comes after
     * every download that was queued or running when it came, and ends it.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set here, before the cancel waits in the queue, so that it reaches a
        // download already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The superclass queues every intent, cancels included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // When the cancel's turn comes, its mark is cleared so that a later request for the
            // same URI is not stopped. If the download already consumed the mark, the removal does
            // nothing.
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
        }
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            broadcast(intent, "DOWNLOADING");
            // A malformed URI throws MalformedURLException, an IOException, so it ends in an ERROR
            // broadcast.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any code but 200 becomes an ERROR whose message holds the URI, the code and the
                // reason phrase.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Parameters are cut off before the lookup, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.error_unacceptable_type, uri, type));
                }
                // This is -1 when the server sends no length, and every PROGRESS broadcast then
                // carries -1 as the total.
                long total = connection.getContentLength();
                // Creates any missing folders of the target path; folders that already exist are
                // left as they are.
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                long done = 0;
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // Cancellation is checked before each read, so after a cancel nothing more is
                    // written. The loop ends when read returns -1 at the end of the body.
                    while (!cancelled.contains(uri) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // A copy of the request is used, so the progress extras never build up on
                        // the request itself. A 1 MiB body read in full 16 KiB chunks sends 64 of
                        // these.
                        broadcast(new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS");
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // remove both clears the mark and reports whether there was one. A cancelled download
            // loses its partial file and ends in CANCELLED rather than DOWNLOADED.
            if (cancelled.remove(uri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // A failure may come after part of the file was written, so the file is removed. The
            // mark is cleared so that a later request for the URI starts clean.
            file.delete();
            cancelled.remove(uri);
            broadcast(new Intent(intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()), "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        // The action is the prefix plus the event word, such as BROADCAST_PREFIX + "ERROR".
        Intent intent = new Intent(BROADCAST_PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
