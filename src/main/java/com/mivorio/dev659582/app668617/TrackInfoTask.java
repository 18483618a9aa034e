package com.mivorio.dev659582.app668617;

import android.os.AsyncTask;

/**
 * The common type of the track info dialog's tasks, so a screen can keep the running one and
 * cancel it when the progress dialog is cancelled. A cancelled task does not call its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
