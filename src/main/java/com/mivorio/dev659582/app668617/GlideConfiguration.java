package com.mivorio.dev659582.app668617;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decodes images as full 32-bit ARGB instead of the library's default format, trading
        // memory for quality.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
