package com.valterio.djnofinasia.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which records started and bound services without running
 * them: the bound services get a real instance's binder, and run() hands every started intent to its
 * service as Android would (a new IntentService instance for each intent, one instance otherwise).
 * close() ends the activities and services a test opened, so none of their receivers, which the
 * support library's LocalBroadcastManager keeps across tests, hears the next test.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    Host() {
        // The app's AsyncTasks run at once on the calling thread, so no test races a worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The player is the default binding, since the screen binds it with more than one intent.
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Opens the activity as its launcher would, and runs the services it starts. */
    <T extends Activity> T open(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        activities.add(controller);
        run();
        return controller.get();
    }

    /** The user leaves the activity and comes back to it. */
    void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        run();
    }

    void close() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        idle();
    }

    /** Runs every service intent started so far, and those that they start in turn. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                    Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                    handler.setAccessible(true);
                    handler.invoke(service, intent);
                    service.onDestroy();
                } else if (intent.getAction() != null) {
                    // Robolectric records binds as starts too; the app's own starts all name an action.
                    service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
