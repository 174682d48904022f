/*
 * Glide module that makes Glide prefer ARGB_8888, with full colour and alpha, when it decodes
 * images, and adds no components of its own.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so Glide's built-in components are left unchanged.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
