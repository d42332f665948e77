/*
 * Plays the system's part for the screens under Robolectric: bindPlayer registers a created
 * AudioService for the screens' bind, pump feeds queued service starts to a callback, and handle
 * runs an IntentService's work directly on the test thread.
 */
package com.brilezo.guitarinstrumental.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The device's part in the tests: the services that the screens bind and start. */
final class Host {

    /** What the system does with a service intent that a screen started. */
    interface Start {
        void run(Intent intent) throws Exception;
    }

    private Host() {
    }

    /** Runs the main looper and hands each started service intent to start, until none is left. */
    static void pump(Application app, Start start) throws Exception {
        // At most 100 rounds, so a start that keeps causing new starts cannot loop forever.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            // Taking the next intent removes it from the shadow's queue, so each start is handed
            // out once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start.run(intent);
        }
    }

    /** A real AudioService, handed to the screens' bind of the START intent. */
    static AudioService bindPlayer(Application app) {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.brilezo.guitarinstrumental.af.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), player.onBind(bind));
        return player;
    }

    /** Runs the work of the IntentService that the intent names, on this thread. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws Exception {
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected in IntentService, so it is looked up there and made
        // accessible; the call runs the work synchronously, skipping the service's own worker
        // thread and onStartCommand.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
