/*
 * Fetches a stream server's status page on a background thread and parses its comma list into
 * metadata. It records a failure code in a field that onPostExecute reads on the main thread. The
 * listener always hears once on completion, with an error first when the fetch failed.
 */
package com.evletix.duetgery.populerfttasya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "/7.html", whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song". A failure is reported
 * through onStatus with the stream's URL and a negative code: -1 when the page cannot be read,
 * -3 when it does not hold a status. The listener then gets the empty result.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** Receives the status of a live stream. */
    public interface PlaylistListener {
        void onMetadataFetched(TrackMetadata metadata);

        void onStatus(String message, int status);
    }

    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_NO_STATUS = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final PlaylistListener listener;
    private String url;
    /**
     * Set only on failure; a successful fetch leaves it unused.
     */
    private int status;

    public MetadataFetchTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An HTTP error code makes getInputStream throw an IOException, which reports -1.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The read comes first, so after a cancel the last chunk read is dropped and the
                // partial page is parsed.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
                in.close();
                TrackMetadata metadata = parse(page.toString("UTF-8"));
                if (metadata == null) {
                    status = STATUS_NO_STATUS;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_UNREADABLE;
            return null;
        }
    }

    /** The status in a page's text, or null when the page holds none. */
    static TrackMetadata parse(String page) {
        // Tags are stripped and the text is split into at most seven fields, so commas in the song
        // title stay in the last field. For example, "<body>3,1,10,100,5,128,A, B</body>" gives
        // six numbers and the song "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six fields, or any of the first six that is not an integer, means the page
        // holds no status.
        if (fields.length < 6) {
            return null;
        }
        try {
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            String song = (fields.length > 6) ? fields[6].trim() : "";
            return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5], song);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // AsyncTask calls onCancelled instead of this after cancel(), so a cancelled fetch tells
        // the listener nothing.
        if (metadata == null) {
            listener.onStatus(url, status);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataFetched(metadata);
    }
}
