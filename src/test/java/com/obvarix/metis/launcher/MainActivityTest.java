/*
 * Drives MainActivity through the texts it shows, against the LauncherService that ServiceHost
 * creates before each test. Each test gets a fresh activity from openScreen and has it torn down
 * by closeScreen. Helpers read the screen through Start.shown. find, click and type address views
 * by their text rather than by id. Steps that start work in the service are followed by finish(),
 * so assertions see the reply only after the worker and its main-thread posts are done.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The screens, driven as a person would, with the real service behind them. */
public class MainActivityTest extends ServiceHost {
    ActivityController<MainActivity> screen;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // service start request has been made before the test body runs.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void closeScreen() {
        // Takes the activity back down in the reverse order of setup.
        screen.pause().stop().destroy();
    }

    List<TextView> shown() {
        return Start.shown(screen.get().getWindow().getDecorView());
    }

    /**
     * Matches by prefix, so a line with a trailing part still matches, and the first match in
     * drawing order wins; a missing text fails the test.
     */
    TextView find(String text) {
        for (TextView view : shown()) if (view.getText().toString().startsWith(text)) return view;
        throw new AssertionError("not on screen: " + text);
    }

    void click(String text) {
        find(text).performClick();
        // With a condition that is already true, until only runs the main looper once, which
        // carries out whatever the click posted.
        until(() -> true);
    }

    void type(String text) {
        for (TextView view : shown()) {
            // Only empty fields are filled, so repeated calls fill empty fields in screen order;
            // if none is empty, nothing happens.
            if (view instanceof EditText && view.getText().length() == 0) {
                view.setText(text);
                return;
            }
        }
    }

    @Test
    public void startAsksForTheForegroundServiceAndSendingShowsTheReply() throws Exception {
        assertEquals(LauncherService.class.getName(),
                shadowOf(screen.get()).getNextStartedService().getComponent().getClassName());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Métis", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prêt", ongoing.extras.getString(Notification.EXTRA_TEXT));

        installed("petit", "1.0.0");
        type("Bonjour");
        click("Envoyer");
        finish();
        find("Vous : Bonjour");
        find("Métis : Tu as écrit : Bonjour");
        find("Réponse terminée");
    }

    @Test
    public void consentButtonsAnswerTheSearch() throws Exception {
        installed("petit", "1.0.0");
        type("Cherche Victor Hugo");
        click("Envoyer");
        // The consent prompt is checked only after the service has recorded a pending search
        // request.
        until(() -> !LauncherService.searchRequest.isEmpty());
        find("Rechercher « Victor Hugo » sur fr.wikipedia.org ?");
        click("Refuser");
        finish();
        find("Métis : Je n'ai rien trouvé");

        type("Cherche Victor Hugo");
        click("Envoyer");
        until(() -> !LauncherService.searchRequest.isEmpty());
        click("Toujours autoriser");
        finish();
        find("[1] Victor Hugo");
        // "Toujours autoriser" must also persist the wikipedia preference, not just answer this
        // one search.
        assertTrue(service.store.prefs.getBoolean("wikipedia", false));
    }

    @Test
    public void modelsDownloadsAndActivatesAServedModel() {
        shadowOf(screen.get()).clickMenuItem(1);
        click("Actualiser");
        finish();
        click("Télécharger");
        finish();
        find("Métis Mini · 1.0.0 · 0,0 Mio · actif");
        click("Télécharger");
        finish();
        find("Métis Mini · 1.1.0 · 0,0 Mio · actif");
        click("Activer");
        finish();
        find("Métis Mini · 1.0.0 · 0,0 Mio · actif");
        assertEquals("1.0.0", service.store.selected().version);
    }

    @Test
    public void settingsTurnTheApiOnAndStoreFields() {
        service.store.prefs.edit().putInt("max_tokens", 200).commit();
        shadowOf(screen.get()).clickMenuItem(2);
        click("API locale");
        assertEquals("API locale active sur 127.0.0.1:17864", LauncherService.status);
        find("Clé : " + service.store.prefs.getString("api_key", null));
        type("4");
        click("Enregistrer");
        assertEquals(4, service.store.prefs.getInt("threads", 0));
        assertEquals(200, service.store.prefs.getInt("max_tokens", 0));
    }
}
