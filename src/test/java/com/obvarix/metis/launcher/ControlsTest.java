/*
 * Tests the ways LauncherService stops or cancels work: the STOP start command, the Android
 * foreground time limit, the heat guard, and stopping once idle unless the local API is on. hold
 * occupies the worker on gate.await so the state can be read while an operation runs, and each
 * test releases it with countDown.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ControlsTest extends ServiceHost {
    /** Holds the worker until the test lets it go, so the state can be read while busy. */
    final CountDownLatch gate = new CountDownLatch(1);

    void hold() {
        // submit returns true when the work is accepted.
        assertTrue(service.submit(false, gate::await));
    }

    @Test
    public void stopCancelsTheReplyThenStopsTheService() throws Exception {
        installed("petit", "1.0.0");
        LauncherService.listener = () -> { };
        service.send("Cherche Paris");
        until(() -> !LauncherService.searchRequest.isEmpty());
        // STOP while a reply waits for search consent cancels it, leaves no messages and makes the
        // service stop itself.
        service.onStartCommand(new Intent("STOP"), 0, 1);
        until(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(LauncherService.busy);
        assertEquals("Réponse interrompue", LauncherService.status);
        assertEquals(0, service.engine.messages().length());
    }

    @Test
    public void androidTimeLimitCancelsAndStops() {
        hold();
        // The time limit sets both the engine and store cancel flags, then stops the service.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEquals("Limite de durée Android atteinte", LauncherService.status);
        assertTrue(service.engine.cancelled && service.store.cancelled);
        assertTrue(shadowOf(service).isStoppedBySelf());
        gate.countDown();
    }

    @Test
    public void heatGuardCancelsOnlyARunningOperation() {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 420 is 42.0 °C; with nothing running, the
        // status stays "Prêt".
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 420));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Prêt", LauncherService.status);
        assertFalse(service.store.cancelled);

        hold();
        // Advancing the main looper five seconds lets the guard see the heat and cancel the held
        // operation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Opération interrompue : téléphone trop chaud", LauncherService.status);
        assertTrue(service.store.cancelled);
        gate.countDown();
        finish();

        // A cool battery at 30.0 °C with a severe thermal status still cancels, and only after the
        // looper advances.
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        shadowOf(service.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        CountDownLatch second = new CountDownLatch(1);
        assertTrue(service.submit(false, second::await));
        assertFalse(service.store.cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.store.cancelled);
        second.countDown();
    }

    @Test
    public void serviceStopsWhenIdleUnlessTheApiIsOn() throws Exception {
        ModelStore.Model model = installed("petit", "1.0.0");
        // With the API on, the service stays alive after activation ends; with it off, the next
        // idle point stops it.
        service.api(true);
        service.activate(model);
        finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.api(false);
        service.activate(model);
        finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
