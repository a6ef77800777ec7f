package com.mivorio.dev627090.app651573;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ad providers.
 */
public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean adReady;
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    boolean enabled = true;

    private Runnable pendingAction;

    private static AudioServiceReceiver stateReceiver;

    static void registerReceiver(Context activityContext) {
        // The receiver is shared by all instances; a second call while one is registered does
        // nothing.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            activityContext.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context activityContext) {
        if (stateReceiver != null) {
            // Unregistering with a context other than the one that registered throws
            // IllegalArgumentException; the reference is cleared anyway so a later register can
            // start afresh.
            try {
                activityContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
                        .append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public InterstitialHelperBase() {
    }

    /**
     * Returns whether or not ads from this provider can be shown.
     */
    protected abstract boolean canDisplay(Activity activity);

    /**
     * Stores the given action and tries to show an ad. Depending on the display mode, the action
     * is run before the ad is shown, right after the attempt, or later when the ad completes or
     * is dismissed.
     * @param action The Runnable that will be executed when the last required ad event occurs.
     * @return true if an ad will be displayed, false otherwise.
     */
    public final boolean showInterstitial(Activity activity, Runnable action) {
        // A later call replaces any action still pending from an earlier call, which then never
        // runs.
        pendingAction = action;
        // In FIRST mode the action has already run and been cleared here, so the later runs in
        // this method and the ad callbacks find nothing to run.
        if (getAdState() == DisplayMode.FIRST) {
            // In this mode the pending action runs before the ad is shown.
            runPendingAction();
            AdHelper.update();
        }
        boolean willDisplay = displayAd(activity);
        // If the ad won't be displayed, or in the SECOND mode, run the pending action now.
        if (!willDisplay || getAdState() == DisplayMode.SECOND) {
            runPendingAction();
            AdHelper.update();
        }
        return willDisplay;
    }

    protected abstract int getAdState();

    /**
     * Returns `true` if the InterstitialHelper has an ad loaded.
     */
    protected abstract boolean isLoaded();

    /**
     * Attempts to show an ad and returns whether one will be displayed.
     */
    protected abstract boolean displayAd(Activity activity);

    /**
     * Optional hook for subclasses; does nothing by default.
     */
    protected void onAdShown(Activity activity) {

    }

    /**
     * Calls runPendingAction() if Mode.THIRD or Mode.FOURTH, then calls AdHelper.update().
     */
    protected final void onAdCompleted() {
        // THIRD and FOURTH both run the action on completion; FOURTH also runs it on dismissal,
        // and whichever comes first wins because the action is cleared after running.
        if (getAdState() == DisplayMode.THIRD || getAdState() == DisplayMode.FOURTH) {
            runPendingAction();
        }
        AdHelper.update();
    }

    /**
     * Calls runPendingAction() if Mode.FOURTH, then calls AdHelper.update().
     */
    protected final void onAdDismissed() {
        if (getAdState() == DisplayMode.FOURTH) {
            runPendingAction();
        }
        AdHelper.update();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // The action is cleared only after run returns, so if run throws it stays pending and
            // may run again on the next event.
            pendingAction.run();
            pendingAction = null;
        }
    }


    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant, so the broadcast must always carry a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Paused:
                            // The current item is captured only once per request: the flag is
                            // cleared after the first Paused broadcast, so later pauses leave
                            // currentItem unchanged.
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev627090.app651573.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
