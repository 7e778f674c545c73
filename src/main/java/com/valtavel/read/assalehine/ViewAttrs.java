package com.valtavel.read.assalehine;

/**
 * Attribute sets of the app's custom views.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * 0 the sizing flags, 1 the height ratio, 2 the reference ancestor's id, 3 the width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
