package com.valtavel.read.assalehine;

/**
 * Stand-in for the analytics service: no analytics backend is part of this build, so events are
 * dropped.
 */
final class Analytics {

    private Analytics() {
    }

    static void logEvent(final String category, final String action, final String label) {
    }
}
