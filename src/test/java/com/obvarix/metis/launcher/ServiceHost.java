/*
 * Base class for tests that need a live LauncherService. Before each test it resets the service's
 * static listener and status and builds the service through Robolectric. After each test it
 * cancels any running operation, waits until busy clears, and only then destroys the service.
 * until and finish let tests wait for work that runs on the service's worker and posts back to the
 * main looper. onDisk and installed put a model file under the store's root whose hash and size
 * match its catalogue entry.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Creates LauncherService as Android would, and puts stand-in model files on disk. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost {
    ServiceController<LauncherService> controller;
    LauncherService service;

    @Before
    public void createService() {
        // These are static, so values set by an earlier test would otherwise carry over into this
        // one.
        LauncherService.listener = null;
        LauncherService.status = "Prêt";
        controller = Robolectric.buildService(LauncherService.class).create();
        service = controller.get();
    }

    @After
    public void destroyService() {
        LauncherService.listener = null;
        // Cancelling first keeps destroy from running while the worker still holds an operation.
        if (LauncherService.busy) service.cancel();
        until(() -> !LauncherService.busy);
        controller.destroy();
        // Runs any main-thread posts that destroy left behind.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets worker threads advance between looper passes.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Idles once more even when the condition held from the start, so posts made just before
        // it turned true are still run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Waits for the running operation, then for the rest of its worker task and the posts it made. */
    void finish() {
        until(() -> !LauncherService.busy);
        try {
            // Waits up to 20 s for an empty task on service.worker; a timeout or failure becomes
            // an AssertionError.
            service.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A model whose file, starting with "GGUF", is already under files/models. */
    ModelStore.Model onDisk(String id, String version) throws Exception {
        // The SHA-256 and size of these exact bytes go into the model entry, so the file on disk
        // matches the catalogue entry for its checks.
        byte[] data = ("GGUF stand-in model " + id + " " + version).getBytes(StandardCharsets.UTF_8);
        ModelStore.Model model = new ModelStore.Model(new JSONObject().put("id", id).put("version", version)
                .put("sha256", ModelStore.hex(MessageDigest.getInstance("SHA-256").digest(data)))
                .put("url", "/downloads/metis/" + id + "-" + version + ".gguf").put("size", data.length));
        Files.write(new File(service.store.root, model.file()).toPath(), data);
        return model;
    }

    ModelStore.Model installed(String id, String version) throws Exception {
        ModelStore.Model model = onDisk(id, version);
        // The progress callback is ignored; only the installed result matters here.
        service.store.install(model, (done, size) -> { });
        return model;
    }
}
