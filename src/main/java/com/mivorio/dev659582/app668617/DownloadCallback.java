/*
 * Passes the result of an HtmlFetchTask for one AudioItem to the owning Audio195442, which shows
 * it as track info.
 */
package com.mivorio.dev659582.app668617;

final class DownloadCallback implements HtmlFetchTask.LoadListener {
    final AudioItem item;
    final Audio195442 owner;

    DownloadCallback(Audio195442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only bad-HTML and unreachable errors save their message in owner.lastErrorHtml; both
        // fall through to the empty default, and any other code is ignored.
        switch (code) {
            case HtmlFetchTask.ERROR_BAD_HTML:
            case HtmlFetchTask.ERROR_UNREACHABLE:
                this.owner.lastErrorHtml = message;
            default:
        }
    }
}
