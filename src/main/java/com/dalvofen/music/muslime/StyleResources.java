package com.dalvofen.music.muslime;

/**
 * The styleable attribute arrays that the views read, as aapt generates them in R.
 */
final class StyleResources {
    static final class StyleableAttrs {
        // index 0 is the tint
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
