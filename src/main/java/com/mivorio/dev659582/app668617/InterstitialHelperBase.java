/*
 * Runs a caller's action at the point in an interstitial's life that the subclass's getState
 * picks: before showing, after showing, when it finishes, or when it closes. show stores the
 * action and calls the subclass's display. The subclass then reports the ad's end through
 * onFinished or onClosed. Most paths also call InterstitialNotifier.notifyDone. Static fields hold
 * a receiver for playback state broadcasts; when a flag is set, the receiver keeps the current
 * audio item from the next Paused broadcast.
 */
package com.mivorio.dev659582.app668617;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    boolean enabled = true;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;

    static boolean awaitingAudioState;
    static boolean audioResumePending;
    static AudioItem currentAudioItem;

    static void registerAudioReceiver(Context context) {
        // Only one receiver is kept, so a second call does not register it twice.
        if (audioReceiver != null) return;
        IntentFilter filter = new IntentFilter("com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioServiceReceiver receiver = new AudioServiceReceiver();
        audioReceiver = receiver;
        context.registerReceiver(receiver, filter);
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Android throws IllegalArgumentException if this receiver is not registered with
                // this context; the error is printed and not rethrown.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                //noinspection StringBuilderWithoutToString
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
                        .append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even on failure, so a later registerAudioReceiver can register again.
            audioReceiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            InterstitialNotifier.notifyDone();
        }

        boolean result = display(activity);
        // A failed display also runs the action, so it is not lost when no ad shows. With
        // RUN_BEFORE_SHOW the action has already run and been cleared, so this call does nothing.
        if (!result || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            InterstitialNotifier.notifyDone();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean display(Activity activity);

    protected final void onFinished() {
        // RUN_ON_CLOSE is included, so the action also runs when the ad finishes, whichever of the
        // two callbacks comes first.
        if (getState() == InterstitialState.RUN_ON_FINISH || getState() == InterstitialState.RUN_ON_CLOSE) {
            runPendingAction();
        }
        InterstitialNotifier.notifyDone();
    }

    protected void onActivityPaused(Activity activity) {
        // Does nothing by default; subclasses may override
    }

    protected final void onClosed() {
        if (getState() == InterstitialState.RUN_ON_CLOSE) {
            runPendingAction();
        }
        InterstitialNotifier.notifyDone();
    }

    /**
     * Clearing after the run means any later call does nothing, so the action runs at most once
     * per show.
     */
    private void runPendingAction() {
        if (pendingAction == null) return;
        pendingAction.run();
        pendingAction = null;
    }

    public static class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String playbackState = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.STATE");
            // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(playbackState)) {
                case Paused:
                    // Only the first Paused broadcast after the flag is set stores the item,
                    // because the flag is then cleared.
                    if (awaitingAudioState) {
                        currentAudioItem = intent.getParcelableExtra("com.mivorio.dev659582.app668617.extra.CURRENT_ITEM");
                        awaitingAudioState = false;
                    }
                    break;
            }
        }
    }
}
