package com.mivorio.dev786971.tohami.app912521;

/**
 * The styleable attribute arrays that the app's custom views read.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /**
         * 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
