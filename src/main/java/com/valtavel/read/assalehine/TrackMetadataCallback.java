package com.valtavel.read.assalehine;

/**
 * Receives a track-info task's result on the main thread, with the task that produced it.
 */
public interface TrackMetadataCallback {
    void onTrackInfoLoaded(TaskHolder task, TrackMetadata result);
}
