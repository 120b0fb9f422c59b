package com.example.bledonglesettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app: its radios and permissions, and the services that the app starts,
 * one instance per service class, as the system would run them.
 */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: one instance per service class, as the system keeps.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with every delivery, like the startId the system passes.
     */
    private int startId;

    /** Bluetooth on, location on and the location permission granted. */
    Phone ready() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** Lets the main thread run what is due in the next span, then hands each started service its intent. */
    void run(Duration span) {
        shadowOf(Looper.getMainLooper()).idleFor(span);
        Intent intent;
        // A loop, because a service may start further services while handling an intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            // Posted work runs before the next intent is handed over.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void run() {
        run(Duration.ZERO);
    }

    /** Runs the phone in real time, for the app's timers and threads, until done holds or 10 s pass. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, so about 10 s of real and looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            run(Duration.ofMillis(50));
        }
        // Fails the test if done never held.
        assertTrue(done.getAsBoolean());
    }

    Service service(String className) {
        // Created and given onCreate on the first intent for that class.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }).get();
    }

    void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // After onDestroy, a later intent builds a fresh instance.
        services.clear();
    }
}
