package com.mivorio.dev842139.app1061805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's services in Robolectric the way Android would: Robolectric only records
 * startService and bindService, so this delivers each recorded start to one running instance per
 * service class, lets IntentService workers finish, and hands binders to bindService. One per test.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** The running instance of a service class, created on first use. */
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Makes a later bindService with an intent equal to this one (filterEquals) connect to the service. */
    void bindable(Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                get(serviceClass(intent)).onBind(intent));
    }

    /**
     * Delivers every started intent, including those the services start, until none is left.
     * Robolectric lists bindService intents among them too; binding starts nothing, so those are
     * passed over.
     */
    void runStarted() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue;
            }
            Service service = get(serviceClass(intent));
            service.onStartCommand(intent, 0, ++startId);
            idle();
        }
    }

    /** Lets every IntentService worker and the main looper finish what is queued. */
    void idle() {
        for (int round = 0; round < 3; round++) {
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    try {
                        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        shadowOf((Looper) looper.get(service)).idle();
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
