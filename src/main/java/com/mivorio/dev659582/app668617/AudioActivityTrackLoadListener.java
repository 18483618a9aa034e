/*
 * Forwards the result of a Shoutcast page fetch to audio.showTrackInfo, along with the item the
 * fetch was started for.
 */
package com.mivorio.dev659582.app668617;

final class AudioActivityTrackLoadListener implements HtmlFetchTask.LoadListener {
    final Audio195455 audio;
    final AudioItem item;

    AudioActivityTrackLoadListener(Audio195455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only bad-HTML and unreachable errors store their message in audio.lastBadHtml; any other
        // code is ignored, and nothing is shown to the user here.
        switch (errorCode) {
            case HtmlFetchTask.ERROR_BAD_HTML:
            case HtmlFetchTask.ERROR_UNREACHABLE:
                audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
