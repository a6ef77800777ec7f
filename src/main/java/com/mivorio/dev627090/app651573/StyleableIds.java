package com.mivorio.dev627090.app651573;

/**
 * The attribute arrays the custom views read, declared in res/values/attrs_views.xml.
 */
public class StyleableIds {
    /**
     * These are the same arrays as R.styleable, so renaming a styleable in XML breaks these lines.
     */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    public static final int[] TintableImageView = R.styleable.TintableImageView;
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
