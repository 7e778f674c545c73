package com.valtavel.read.assalehine;

/**
 * A running track-info task that the activity can cancel. AsyncTask's own cancel satisfies it.
 */
public interface TaskHolder {
    boolean cancel(boolean mayInterruptIfRunning);
}
