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
 * service class (a new one after the last stopped itself), lets IntentService workers finish, and
 * hands binders to bindService. One per test.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Thread> ending = new ArrayList<>();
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

    /** Makes a later bindService with an intent equal to this one (filterEquals) connect to the service (see beforeBinding). */
    void bindable(Intent intent) {
        bindIntents.add(intent);
    }

    /**
     * Robolectric connects a bindService to the binder handed beforehand, so call this before a
     * screen binds: it creates each bindable service that is not running, as the bind would on
     * Android, and hands its binder.
     */
    void beforeBinding() {
        for (Intent intent : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    get(serviceClass(intent)).onBind(intent));
        }
    }

    /**
     * Delivers every started intent, including those the services start, until none is left.
     * Robolectric lists bindService intents among them too; binding starts nothing, so those are
     * passed over.
     */
    void runStarted() {
        endUnbound();
        idle();
        while (deliverNext()) {
            idle();
        }
    }

    /**
     * Delivers the started intents without waiting for IntentService workers, which go on in the
     * background as on a device (the screen can act while a download runs); runStarted() waits.
     */
    void deliverStarted() {
        endUnbound();
        while (deliverNext()) {
        }
    }

    private boolean deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        if (!isBindIntent(intent)) {
            Class<? extends Service> serviceClass = serviceClass(intent);
            destroyIfStopped(serviceClass);
            Service service = get(serviceClass);
            lastStartIds.put(serviceClass, ++startId);
            service.onStartCommand(intent, 0, startId);
            destroyIfStopped(serviceClass);
        }
        return true;
    }

    /**
     * Android destroys a started service that is not bound once it stops itself (stopSelf(), or
     * stopSelf(id) with its latest start id): work its IntentService worker still has queued is
     * dropped, a running one ends, and the next start gets a new instance.
     */
    private void destroyIfStopped(Class<? extends Service> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null || !shadowOf(service).isStoppedBySelf() || isBindable(serviceClass)) {
            return;
        }
        int id = shadowOf(service).getStopSelfId();
        if (id == 0 || id == lastStartIds.getOrDefault(serviceClass, 0)) {
            services.remove(serviceClass);
            if (service instanceof IntentService) {
                ending.add(looper(service).getThread());
            }
            service.onDestroy();
        }
    }

    /**
     * Android destroys a bound service that was never started once its last client unbinds. The
     * screens are the only clients, and each binds and unbinds all its services together, so once
     * none is bound after an unbind, every service that was never started ends.
     */
    private void endUnbound() {
        if (!shadowOf(app).getBoundServiceConnections().isEmpty() || shadowOf(app).getUnboundServiceConnections().isEmpty()) {
            return;
        }
        for (Intent bindIntent : bindIntents) {
            Class<? extends Service> serviceClass = serviceClass(bindIntent);
            Service service = services.get(serviceClass);
            if (service != null && !lastStartIds.containsKey(serviceClass)) {
                services.remove(serviceClass);
                service.onDestroy();
            }
        }
    }

    /** Ends every running service, so none of them (or its receivers) outlives the test. */
    void destroyAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Lets every IntentService worker (also those of destroyed services) and the main looper finish what is queued. */
    void idle() {
        for (Thread thread : ending) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ending.clear();
        for (int round = 0; round < 3; round++) {
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf(looper(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Looper looper(Service service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean isBindable(Class<?> serviceClass) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.getComponent().getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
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
