package com.valtavel.read.assalehine;

/**
 * How remote podcast tracks are played.
 */
enum StreamMode {
    STREAM
}
