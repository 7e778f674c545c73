/*
 * Reads an asset's title tag on a background thread with MediaMetadataRetriever and hands the
 * result to the callback on the main thread, unless the task was cancelled first. The task closes
 * the asset descriptor itself once the read ends.
 */
package com.valtavel.read.assalehine;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title tag of an asset into the song title. An empty or failed read gives
 * TrackMetadata.empty().
 */
public class LoadAssetTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TaskHolder {

    private final TrackMetadataCallback callback;

    public LoadAssetTask(final TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String title = null;
        try {
            // The offset and length pick out the asset's bytes inside the larger file that the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (final RuntimeException e) {
            title = null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (final IOException e) {
                // Nothing left to read from it.
            }
        }
        return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        // A cancelled task never calls back, so a discarded request cannot overwrite newer
        // results.
        if (!this.isCancelled()) {
            this.callback.onTrackInfoLoaded(this, result);
        }
    }
}
