package com.mivorio.dev805483.app912635;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 decodes images at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
