package com.mivorio.dev627090.app651573;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * This class can be used to supply settings for Glide.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks Glide to decode bitmaps as ARGB_8888 where it can, giving full colour and alpha at
        // four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
