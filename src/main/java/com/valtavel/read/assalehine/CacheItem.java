package com.valtavel.read.assalehine;

/**
 * One record of the audio download cache: the state of one track URL.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True when the track's file is downloaded into the cache directory.
     */
    public boolean isLocal;
    /**
     * Name of the track's file in the cache directory ("" when none).
     */
    public String localFilename = "";
    /**
     * Full path of the track's file ("" when none).
     */
    public String path = "";
    /**
     * Stored playback position in milliseconds.
     */
    public int progress;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.isLocal = this.isLocal;
        item.localFilename = this.localFilename;
        item.path = this.path;
        item.progress = this.progress;
        item.status = this.status;
        return item;
    }
}
