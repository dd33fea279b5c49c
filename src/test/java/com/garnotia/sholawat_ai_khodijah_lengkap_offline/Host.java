/*
 * Stands in for Android's service lifecycle in Robolectric tests. The constructor clears the app's
 * statics, mounts storage, makes AsyncTask work run inline, and registers a binder for each bound
 * service. settle() repeatedly idles the main looper, feeds each started-service intent to that
 * class's controller, and once every looper is idle destroys services that stopped themselves.
 * Controllers are created lazily, one per class, and are shared by service() and settle(), so the
 * same instance receives both the bind and the start commands.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves out: it runs each service the app starts or binds,
 * one instance per class as Android does, on its own worker threads, and stops a service that
 * stopped itself once its work is done. External storage is mounted.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created and onCreate'd on first use, and removed only when
     * the service is destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Incremented before each start, so the start ids handed out are 1, 2, 3 and so on.
     */
    private int startId;

    /**
     * Creates the services the app binds, so that a bindService call connects to them.
     */
    Host(Class<?>... boundServices) throws ReflectiveOperationException {
        // The app's statics outlive a test in Robolectric's class loader; a new start has none.
        for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cachesByName"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            // Static fields take null as the receiver.
            field.set(null, null);
        }
        AudioService.onPlaylistLoaded(null);
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work then runs synchronously on whichever thread executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Class<?> type : boundServices) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), ((Service) service(type)).onBind(intent));
            bound.add(type);
        }
    }

    @SuppressWarnings("unchecked")
    <T> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> type) {
        // create() runs the service's onCreate once, when the class is first seen.
        return services.computeIfAbsent(type, c -> Robolectric.buildService((Class<? extends Service>) c).create());
    }

    void settle() {
        settle(() -> false);
    }

    /**
     * Runs the main looper, the started services and their workers until until() holds or all
     * is quiet.
     */
    void settle(BooleanSupplier until) {
        // 20 seconds of wall-clock time; past that the loop gives up with an error.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (until.getAsBoolean()) {
                return;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a bindService call as a start too: a bound service's intent with
            // no action is such a call, which the constructor already served.
            if (intent != null && (intent.getAction() != null || !bound.contains(classOf(intent)))) {
                // Flags 0; the id lets the service's stopSelf(id) refer to this particular start.
                controller(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
            }
            if (intent != null) {
                // Drains every pending start before checking whether things are quiet.
                continue;
            }
            // Destroying a service can post more work, so the loop only ends once nothing was
            // destroyed; otherwise it sleeps briefly and checks again.
            if (quiet() && !stopStoppedServices()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean quiet() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // A looper whose thread has ended can no longer run its queue, so it is not counted as
            // busy.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    private boolean stopStoppedServices() {
        boolean stopped = false;
        // Iterates over a copy because entries are removed inside the loop.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            // Bound services are kept even after stopSelf, since the app still holds the binding.
            if (!bound.contains(type) && shadowOf(services.get(type).get()).isStoppedBySelf()) {
                services.remove(type).destroy();
                stopped = true;
            }
        }
        return stopped;
    }
}
