/*
 * Stands in for the system's service handling in Robolectric tests. Construction creates the cache
 * service, registers its binder, then creates AudioService and registers its binder for the two
 * actions a screen may bind with. After that, run() keeps draining the main looper and the queue
 * of started-service intents, sending each intent to the matching live instance or to a freshly
 * built IntentService. Construct it before the activity so the bindings are in place when the
 * screen binds.
 */
package com.mivorio.dev805483.app912635;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app's services under Robolectric, which only records started and bound services:
 * the screens' bindings get the real AudioService and AudioCacheService, and each started intent is handed to its
 * service (an IntentService handles it on the calling thread).
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created while the fields initialise, before the constructor body runs, so its binder exists
     * when the first binding is registered.
     */
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    final AudioService audioService;
    /** Every intent handed to a service other than AudioService and AudioCacheService, in order. */
    final List<Intent> started = new ArrayList<>();

    ServiceHost() {
        bind(new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, app,
                AudioCacheService.class), cacheService);
        // AudioService binds the cache service as it is created.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[]{"com.mivorio.dev805483.app912635.audio.action.START",
                "com.mivorio.dev805483.app912635.audio.action.PLAY"}) {
            // One live AudioService answers both actions, so screens binding either way share the
            // same instance and its state.
            bind(new Intent(action, null, app, AudioService.class), audioService);
        }
    }

    private void bind(Intent intent, Service service) {
        // Any bindService call with this intent gets the binder the service itself returns from
        // onBind, along with the service's component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Runs the main looper and every started service intent until nothing is left to do. */
    void run() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // Long-lived services get the intent on their existing instance, with the round
                // number as the start id.
                audioService.onStartCommand(intent, 0, i);
            } else if (cls == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, i);
            } else {
                started.add(intent);
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
                // getDeclaredMethod finds onHandleIntent only when the service class declares it
                // itself, so any other started service must be an IntentService subclass that
                // does, or the lookup or the cast throws.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke((IntentService) service, intent);
            }
        }
        // Reached only when each of the 100 rounds found yet another started intent.
        throw new AssertionError("the services never settled");
    }
}
