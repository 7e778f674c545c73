package com.valtavel.read.assalehine;

import android.content.Context;

/**
 * Titles of the screens listed in R.array.activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * @return the title at the index in the activity list, or the app name when the index is not
     * in the list
     */
    static String getTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
