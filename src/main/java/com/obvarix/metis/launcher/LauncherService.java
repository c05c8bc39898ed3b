/*
 * A foreground service that owns the ModelStore, the Engine and an optional LocalApi, and runs one
 * job at a time on a single-thread executor. Static volatile fields hold the state the UI reads:
 * status, busy, progress, the pending search query and the listener. changed() posts that listener
 * to the main thread. submit() rejects work while busy, holds a timed wake lock, and afterwards
 * resets state and schedules stopIfIdle(). A search request blocks the worker on a latch until
 * answerSearch(), a cancel or a timeout.
 */
package com.obvarix.metis.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LauncherService extends Service {
    interface Work {
        void run() throws Exception;
    }
    /**
     * Set in onCreate and cleared in onDestroy. Delayed callbacks compare against it so they do
     * nothing for a destroyed or replaced instance.
     */
    static volatile LauncherService instance;
    static volatile boolean busy;
    /**
     * Null means no UI is watching. consent() then refuses at once, and stopIfIdle() may stop the
     * service.
     */
    static volatile Runnable listener;
    static volatile String status = "Prêt";
    /**
     * Byte progress reported by store.install, reset to 0 by each submit.
     */
    static volatile long downloaded;
    static volatile long total;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private volatile boolean searchAllowed;
    /**
     * A fresh latch is made for each consent request and counted down by answerSearch().
     */
    private CountDownLatch searchLatch;
    static volatile String searchRequest = "";
    ModelStore store;
    Engine engine;
    LocalApi api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        store = new ModelStore(this);
        engine = new Engine(store);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("metis", "Métis local", NotificationManager.IMPORTANCE_LOW)
        );
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "metis:operation");
        // Promotes the service to foreground as soon as it is created.
        foreground(false);
        // The API is reopened at creation when its preference is set. A failure only shows in
        // status.
        if (store.prefs.getBoolean("api", false)) {
            try { api = new LocalApi(this); } catch (Exception e) { status = "API indisponible : " + e.getMessage(); }
        }
        MAIN.postDelayed(sensors, 5000);
        changed();
    }
    /**
     * Reposting id 42 updates the same notification with the current status. From Android 14 the
     * type is data sync while downloading and special use otherwise.
     */
    void foreground(boolean downloading) {
        Notification notification = new Notification.Builder(this, "metis")
                .setContentTitle("Métis")
                .setContentText(status)
                .setSmallIcon(R.drawable.ic_metis)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int serviceType = downloading
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            startForeground(42, notification, serviceType);
        } else {
            startForeground(42, notification);
        }
    }
    /**
     * The method is synchronized, and the busy flag means only one job is accepted. A rejected
     * call returns false with a status message.
     */
    synchronized boolean submit(boolean downloads, Work work) {
        if (busy) { status = "Une opération est déjà en cours"; changed(); return false; }
        busy = true;
        NativeBridge.partial="";
        total=0; downloaded=0; store.cancelled=false; foreground(downloads); changed();
        worker.execute(() -> {
            try {
                // The lock expires after 900000 ms (15 minutes). The isHeld check matters because
                // an expired lock must not be released again.
                wake.acquire(15L * 60L * 1_000L);
                work.run();
            } catch (Exception e) {
                status = e.getMessage() == null ? "Opération impossible" : e.getMessage();
            } finally {
                busy = false;
                searchRequest = "";
                if (wake.isHeld()) wake.release();
                // Returns to the non-download foreground type on the main thread, only if this
                // instance is still current.
                MAIN.post(() -> { if (instance == this) foreground(false); });
                changed();
                stopIfIdle();
            }
        });
        return true;
    }
    void refresh() {
        submit(false, () -> {
            store.refresh(); status = "Catalogue à jour";
            ModelStore.Model current = store.prefs.getBoolean("auto_models", true) ? store.selected() : null;
            // With automatic updates on, a catalog entry with the selected id and a newer version
            // is downloaded inside this same job.
            if (current!=null) for (ModelStore.Model model:store.catalog()) if (model.id.equals(current.id) && ModelStore.compare(model.version, current.version)>0) { foreground(true); downloadInternal(model); break; }
            // Only an IOException from the update check is ignored. Any other exception ends the
            // job, and its message replaces the status.
            if (store.prefs.getBoolean("auto_app", true)) { try { JSONObject update=store.appUpdate(); if (ModelStore.compare(update.getString("version"), BuildConfig.VERSION_NAME)>0) status="Mise à jour de l'application disponible · Paramètres"; } catch (IOException ignored) {} }
        });
    }
    void download(ModelStore.Model model) {
        submit(true, () -> downloadInternal(model));
    }
    void downloadInternal(ModelStore.Model model) throws Exception {
        // Releasing afterwards makes the next ensure() load the newly installed file.
        status = "Téléchargement de " + model.name + "…"; store.install(model, (current, size) -> { downloaded=current; total=size; changed(); }); engine.release(); status = model.name + " est prêt · calcul local";
    }
    void activate(ModelStore.Model model) {
        submit(false, () -> { store.select(model); engine.release(); status = model.name + " activé"; });
    }
    void send(String text) {
        if (text.trim().isEmpty()) return;
        submit(false, () -> {
            // partial is set to the final clean text so the UI shows the complete answer. The
            // token limit defaults to 160.
            NativeBridge.partial = engine.turn(text, store.prefs.getInt("max_tokens",160), this::consent).getString("text");
            status = "Réponse terminée · " + NativeBridge.generated + " jetons lors de la dernière génération";
        });
    }

    /**
     * A stored grant allows the search at once and no listener refuses it. Otherwise the worker
     * waits up to 60 one-second rounds, leaving early on an answer or a cancel, and a timeout
     * returns false.
     */
    boolean consent(String query) throws Exception {
        if (store.prefs.getBoolean("wikipedia", false)) return true;
        if (listener == null) return false;
        searchAllowed = false; searchLatch = new CountDownLatch(1); searchRequest = query; status = "Autorisation de recherche nécessaire"; changed();
        for (int i=0;i<60&&!engine.cancelled;i++) if (searchLatch.await(1, TimeUnit.SECONDS)) break;
        searchRequest = ""; changed(); return searchAllowed;
    }
    /**
     * The grant is remembered only when allowed. Copying the latch into a local avoids reading the
     * field twice.
     */
    void answerSearch(boolean allowed, boolean remember) {
        searchAllowed = allowed; if (remember && allowed) store.prefs.edit().putBoolean("wikipedia", true).apply(); searchRequest = ""; CountDownLatch latch = searchLatch; if (latch != null) latch.countDown(); changed();
    }
    /**
     * Also releases a waiting consent() as a refusal, so a cancelled job is not stuck for up to a
     * minute.
     */
    void cancel() { store.cancel(); engine.cancel(); answerSearch(false,false); status = "Interruption demandée"; changed(); }
    void stopIfIdle() {
        // After 500 ms, the service stops only if no UI is listening, no job runs and the API is
        // not enabled.
        MAIN.postDelayed(() -> { if (instance == this && listener == null && !busy && !store.prefs.getBoolean("api", false)) stopSelf(); }, 500);
    }
    void api(boolean wanted) {
        store.prefs.edit().putBoolean("api", wanted).apply();
        // Any failure opening the API turns its preference off, so the next onCreate does not try
        // it again.
        try { if (api != null) { api.close(); api = null; } if (wanted) api = new LocalApi(this); status = wanted ? "API locale active sur 127.0.0.1:17864" : "API locale désactivée"; } catch (Exception e) { store.prefs.edit().putBoolean("api", false).apply(); status = "API indisponible : " + e.getMessage(); }
        changed();
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Queuing stopSelf on the single worker makes it run only after the cancelled job has
        // finished.
        if (intent != null && "STOP".equals(intent.getAction())) { cancel(); worker.execute(() -> MAIN.post(this::stopSelf)); }
        return START_NOT_STICKY;
    }
    /**
     * The system calls this when the foreground time limit is reached.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        cancel(); status = "Limite de durée Android atteinte"; stopSelf();
    }

    private final Runnable sensors = new Runnable() {
        @Override
        public void run() {
            // The loop ends once this instance is no longer the current one.
            if (instance != LauncherService.this) return;
            Intent battery = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Battery temperature is reported in tenths of a degree Celsius
            float temperature = battery == null
                    ? 0
                    : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            int thermal = ((PowerManager) getSystemService(POWER_SERVICE)).getCurrentThermalStatus();
            // Battery temperature is 0 when no battery intent is available. For example, a raw
            // value of 425 gives 42.5 °C and cancels a running job.
            if (busy && (temperature >= 42 || thermal >= PowerManager.THERMAL_STATUS_SEVERE)) {
                cancel();
                status = "Opération interrompue : téléphone trop chaud";
                changed();
            }
            MAIN.postDelayed(this, 5000);
        }
    };

    @Override public void onDestroy() {
        instance = null; MAIN.removeCallbacks(sensors); cancel(); if (api != null) api.close();
        // The release is queued on the worker so it runs after any job still in progress.
        worker.execute(engine::release); worker.shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); changed();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Reads the listener once, so a concurrent change to null cannot cause a null post.
     */
    static void changed() { Runnable current = listener; if (current != null) MAIN.post(current); }
}
