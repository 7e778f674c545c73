/*
 * Fetches the SHOUTcast 7.html page from the stream's own host and port and turns its comma list
 * into a TrackMetadata, handed to the callback on the main thread unless the task was cancelled. A
 * network failure or a malformed page gives TrackMetadata.empty(). parse is static and does no
 * I/O, so it can be run on any page text.
 */
package com.valtavel.read.assalehine;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics from the server's 7.html. Its body holds, separated
 * by commas: current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title (which may itself hold commas). Missing fields stay 0 or "".
 */
public class MetadataTask extends AsyncTask<String, Void, TrackMetadata> implements TaskHolder {

    private final TrackMetadataCallback callback;

    public MetadataTask(final TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        try {
            final URL streamUrl = new URL(urls[0]);
            final URL statsUrl =
                    new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // SHOUTcast answers 7.html only to browsers; other agents get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A timeout throws SocketTimeoutException, an IOException, so a silent server gives an
            // empty result after ten seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                return MetadataTask.parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            return TrackMetadata.empty();
        }
    }

    static TrackMetadata parse(final String html) {
        // Lower-case text is used only to find the tags; the fields are cut from the original
        // text, so the title keeps its case.
        final String lower = html.toLowerCase();
        final int bodyStart = lower.indexOf("<body>");
        final int bodyEnd = lower.indexOf("</body>");
        // A page with no body, or whose closing tag comes before the opening tag, gives empty
        // metadata.
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return TrackMetadata.empty();
        }

        // The limit of 7 stops splitting after the sixth comma, so "3,1,10,50,7,128,Song, Part 2"
        // gives the title "Song, Part 2".
        final String[] fields = html.substring(bodyStart + "<body>".length(), bodyEnd).split(",", 7);
        final int[] values = new int[6];
        // Fewer than six fields leave the rest at 0: "3,1" sets only current listeners and status.
        // Any field that is not a whole number, including an empty body's single "", makes the
        // whole result empty.
        for (int i = 0; i < fields.length && i < 6; i++) {
            try {
                values[i] = Integer.parseInt(fields[i].trim());
            } catch (final NumberFormatException e) {
                return TrackMetadata.empty();
            }
        }

        // With fewer than seven fields the title is "".
        final TrackMetadata metadata = new TrackMetadata(fields.length > 6 ? fields[6].trim() : "");
        metadata.currentListeners = values[0];
        metadata.status = values[1];
        metadata.peakListeners = values[2];
        metadata.maxListeners = values[3];
        metadata.uniqueListeners = values[4];
        metadata.bitrate = values[5];
        return metadata;
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        if (!this.isCancelled()) {
            this.callback.onTrackInfoLoaded(this, result);
        }
    }
}
