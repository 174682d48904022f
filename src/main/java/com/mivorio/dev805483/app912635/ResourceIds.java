/*
 * Exposes R.styleable.AspectRatioImageView as ResourceIds.Styleable; the field holds the same
 * array reference.
 */
package com.mivorio.dev805483.app912635;

/** Resource ids the views read, under their own names. */
public class ResourceIds {
    public static class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
