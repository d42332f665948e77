package com.brilezo.guitarinstrumental.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/** The device's part in the tests: the services that the screens bind and start. */
final class Host {

    private Host() {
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
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
