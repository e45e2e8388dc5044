/*
 * Stands in for Android's service host in Robolectric tests. bindable registers a created service
 * for bindService. runStarted drains the intents the app has started, passing each to start, which
 * reuses a live instance or builds one, and then finishes any IntentService. until polls a
 * condition while doing this. The live map and startId are static, so tearDown must run after
 * every test.
 */
package com.music.dadju.song;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it runs the services that the app starts and
 * binds, as Android would, one live instance of a bound or plain service, and each IntentService
 * start to its end.
 */
final class Host {

    /**
     * One controller for each service class; IntentServices never enter it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Counts up across starts, so each onStartCommand gets a new id.
     */
    private static int startId;

    /** Creates the service and hands its binder to the next bindService for it. */
    static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type).create();
        live.put(type, controller);
        // Must run before the code under test binds, or Robolectric has no binder to hand over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /** Delivers the intent to the live instance, or to a new one (an IntentService's is not kept). */
    static ServiceController<? extends Service> start(Intent intent) {
        Class<? extends Service> type = type(intent);
        ServiceController<? extends Service> controller = live.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            if (!IntentService.class.isAssignableFrom(type)) live.put(type, controller);
        }
        // withIntent replaces the intent on a reused instance, so a live service sees the intent
        // of each start.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> type(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an IntentService to stop itself, then destroys it. */
    static void finish(ServiceController<? extends Service> controller) {
        // Waits without running services, so finishing can't recurse into runStarted.
        await(() -> shadowOf(controller.get()).isStoppedBySelf(), false);
        controller.destroy();
        // Idles the main looper so that what the destroyed service posted is delivered.
        ShadowLooper.idleMainLooper();
    }

    /** Runs every service started so far, and those that they start, till none is left. */
    static void runStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first, so work already queued on the main looper can start services before the
        // list is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bindService intent among the started ones: a bind is no start.
            if (live.containsKey(type(intent)) && intent.filterEquals(new Intent(app, type(intent)))) continue;
            ServiceController<? extends Service> controller = start(intent);
            if (controller.get() instanceof IntentService) finish(controller);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    static void until(BooleanSupplier condition) {
        await(condition, true);
    }

    private static void await(BooleanSupplier condition, boolean runServices) {
        // Ten seconds from the call, after which the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (runServices) runStarted();
            try {
                // Sleeps so that worker threads and the test server can make progress between
                // checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Delivers what worker threads posted, such as PlaylistFetcher's result.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Destroys the live services, so that their receivers don't outlast the test. */
    static void tearDown() {
        for (ServiceController<? extends Service> controller : live.values()) controller.destroy();
        live.clear();
        ShadowLooper.idleMainLooper();
    }
}
