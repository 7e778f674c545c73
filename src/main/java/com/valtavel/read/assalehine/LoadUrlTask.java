package com.valtavel.read.assalehine;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a track at a URL into the song title. An empty or failed read gives
 * TrackMetadata.empty().
 */
public class LoadUrlTask extends AsyncTask<String, Void, TrackMetadata> implements TaskHolder {

    private final TrackMetadataCallback callback;

    public LoadUrlTask(final TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String title = null;
        try {
            // The headers form opens http URLs; the plain one takes local paths only.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (final RuntimeException e) {
            title = null;
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                // Nothing left to read from it.
            }
        }
        return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        if (!this.isCancelled()) {
            this.callback.onTrackInfoLoaded(this, result);
        }
    }
}
