package com.mivorio.dev842139.app1061805;

/**
 * The app's resource ids that the custom views read their attributes through.
 */
final class ResourceIds {
    static final class Styleables {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
