// Stand-in for Glide's GlideModule under its obfuscated member name: a(GlideBuilder) is
// applyOptions, where the app's module sets its options.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule
{
  void a(GlideBuilder builder);
}
