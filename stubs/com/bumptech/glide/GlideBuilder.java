// Stand-in for Glide's GlideBuilder: only the decode format, field g, that a GlideModule sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder
{
  public DecodeFormat g;
}
