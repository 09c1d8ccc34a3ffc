/*
 * Lets the screen tests run with the app's real services: the constructor hands the binders of one
 * AudioService and one AudioCacheService to Robolectric's bindService, and run() alternates
 * between idling the main looper and delivering the next started intent until the queue is empty.
 * Both services live as long as the host, so state they keep carries across a test's steps.
 */
package com.telbevik.ellymangatsongs;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's service host under Robolectric: the real AudioService and
 * AudioCacheService are created and handed to bindService, and every intent the app starts goes
 * to the real service class it names.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Shared by both services and increased on every delivery, so no two starts get the same id.
     */
    private int startId;

    ServiceHost() {
        // Any bind to AudioService by component name receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // A second default would replace the first, so the cache goes by its screens' bind intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // The 50-round cap ends a loop of services that keep starting each other, and it returns
        // silently when reached.
        for (int round = 0; round < 50; round++) {
            // Idling first lets work posted by the last delivery run, which may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (cls == AudioCacheService.class) {
                // Robolectric lists bind intents as started too; the cache's has no action.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, ++startId);
                }
            } else {
                // Any other class is treated as an IntentService: a fresh instance is created per
                // intent and handles it synchronously.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                        .create().handleIntent();
            }
        }
    }
}
