package com.mivorio.dev659582.app668617;

/**
 * Receives the result of an AssetInfoTask or RemoteTrackInfoTask on the main thread.
 */
public interface TrackInfoListener {
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
