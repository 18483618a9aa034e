package com.mivorio.dev659582.app668617;

/**
 * Callback that shows the fetched track info, or remembers the error text for certain error codes.
 */
final class TrackDownloadCallback implements HtmlFetchTask.LoadListener {
    final AudioItem item;
    final Audio195446 activity;

    TrackDownloadCallback(final Audio195446 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Audio195446.showTrackInfo(this.activity, item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the HTML; all other codes are dropped without action.
        switch (errorCode) {
            case -3:
            case -1:
                // Stored for later use by the activity; the dialog is not changed here.
                activity.lastErrorHtml = html;
        }
    }
}
