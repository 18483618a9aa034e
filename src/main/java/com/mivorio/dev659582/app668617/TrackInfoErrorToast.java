package com.mivorio.dev659582.app668617;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio195446 activity;

    TrackInfoErrorToast(final Audio195446 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog must be closed here, because no info dialog replaces it on this
        // path.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
