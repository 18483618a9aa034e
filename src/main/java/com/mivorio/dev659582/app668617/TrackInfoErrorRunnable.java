/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev659582.app668617;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio195442 owner;

    TrackInfoErrorRunnable(Audio195442 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
