package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Holds one pending action that runs at most once, at the point getMode() selects: before showing,
 * after showing, or on pause or stop.
 */
public abstract class InterstitialHelperBase {

    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static boolean pendingShow;
    static Context context;
    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;
    boolean canShow = true;

    static void registerStateReceiver(Context context) {
        // The receiver is static, so repeated calls register only one instance.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            // Only this app's own broadcasts reach it where the platform can keep others out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later register call creates a fresh
            // receiver.
            receiver = null;
        }
    }

    protected void onDismissed() {
    }

    protected final void onPaused() {
        if (getMode() == InterstitialMode.RUN_ON_PAUSE
                || getMode() == InterstitialMode.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        // Preloads on every pause, whatever the mode.
        AdHelper.preloadInterstitial();
    }

    protected final void onStopped() {
        if (getMode() == InterstitialMode.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        AdHelper.preloadInterstitial();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // Cleared only after run returns, so an action that throws stays pending.
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isAvailable(Activity activity);

    protected abstract int getMode();

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract boolean tryShow(Activity activity);

    public final boolean showInterstitial(Activity activity, Runnable afterDismiss) {
        // Keep a reference to the code to run around showing the ad
        pendingAction = afterDismiss;

        if (getMode() == InterstitialMode.RUN_BEFORE_SHOW) {
            // Run the action before trying to show the interstitial
            runPendingAction();
            // and preload another
            AdHelper.preloadInterstitial();
        }

        boolean shown = tryShow(activity);
        // If nothing was shown, the action runs now so the caller is not left waiting. In
        // RUN_BEFORE_SHOW mode it has already run and been cleared, so this only preloads again.
        if (!shown || getMode() == InterstitialMode.RUN_AFTER_SHOW) {
            // The interstitial was not shown or the action runs right after showing...
            runPendingAction();
            // load the next one.
            AdHelper.preloadInterstitial();
        }
        return shown;
    }

    /**
     * Remembers the current audio item when playback is paused while one is awaited.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                AudioService.PlayerState state;
                try {
                    state = AudioService.PlayerState.valueOf(
                            intent.getStringExtra("com.telbevik.ellymangatsongs.extra.STATE"));
                } catch (IllegalArgumentException | NullPointerException e) {
                    // A state extra that is missing or names no known state is ignored.
                    return;
                }
                switch (state) {

                    case Paused:
                        // Only the first pause after awaitingCurrentItem is set stores the item.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.telbevik.ellymangatsongs.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                            break;
                }
            }
        }
    }

}
