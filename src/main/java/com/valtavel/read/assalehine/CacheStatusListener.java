package com.valtavel.read.assalehine;

/**
 * Receives the status changes of cache records.
 */
public interface CacheStatusListener {

    void setItemState(String key, CacheItem.Status state);

    interface StatusCallback {
        void setItemState(String key, CacheItem.Status state);
    }
}
