// Stand-in for Glide's DecodeFormat: the one format the app's Glide module asks for.
package com.bumptech.glide.load;

public enum DecodeFormat
{
  PREFER_ARGB_8888
}
