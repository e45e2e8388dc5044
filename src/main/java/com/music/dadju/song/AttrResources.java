package com.music.dadju.song;

/**
 * The attribute arrays that custom views read, taken from the generated R.
 */
final class AttrResources {

    static final class Styleable {
        /**
         * 0 mode flags, 1 height ratio, 2 relative view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
