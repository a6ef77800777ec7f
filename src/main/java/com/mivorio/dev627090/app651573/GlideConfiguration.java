/*
 * Glide module that sets the preferred image decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * This class can be used to supply settings for Glide.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default component registrations.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
