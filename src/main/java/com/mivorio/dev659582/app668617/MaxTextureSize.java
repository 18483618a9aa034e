package com.mivorio.dev659582.app668617;

/**
 * Largest bitmap size the GPU takes, recorded by MaxTextureSizeLinearLayout on its first hardware
 * draw; 0 until then.
 */
public class MaxTextureSize {
    public static int width;
    public static int height;
}
