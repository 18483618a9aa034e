package com.mivorio.dev659582.app668617;

/**
 * Told on the main thread whether a DeleteTask removed its file.
 */
public interface DeleteCallback {
    void onResult(boolean success);
}
