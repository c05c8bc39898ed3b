/*
 * Draws the launcher's three pages and hands every click to LauncherService. onResume registers
 * render as the service listener and onPause clears it, so redraws happen only while the screen is
 * visible. render empties the scroll content and picks conversation, models or settings from part;
 * each of these appends fresh views through add, text, button and toggle. Each button reaches the
 * service through onService, which reads LauncherService.instance at click time, and preferences
 * live in the "launcher" SharedPreferences file. The composer and the two number fields are built
 * once in onCreate and reused across rebuilds.
 */
package com.obvarix.metis.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen that the notifications open: the conversation, Modèles and Paramètres, switched from
 * the action bar. Views are built in code and rebuilt from the service's static fields on every
 * change while the screen is shown.
 */
public class MainActivity extends Activity {
    /**
     * Each index is both a menu item id and a value of part, and render reads 0 as conversation, 1
     * as models and anything else as settings, so reordering this array changes which page each
     * tab opens.
     */
    static final String[] PARTS = {"Conversation", "Modèles", "Paramètres"};
    /**
     * Starts at 0, so the conversation is shown first; it is not written to the Bundle, so a
     * recreated activity opens on the conversation again.
     */
    private int part;
    private SharedPreferences prefs;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout composer;
    private EditText input;
    /**
     * threads and maxTokens are created once and re-added on every settings render, so digits
     * typed but not yet saved survive a redraw.
     */
    private EditText threads;
    private EditText maxTokens;
    // Set by the update check on the worker thread, read when the screen is rebuilt.
    private volatile JSONObject update;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels, for example 24 px at density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scroll = new ScrollView(this);
        scroll.addView(content);
        // The composer stays outside the rebuilt views, so typing keeps its focus while a reply
        // grows.
        input = new EditText(this);
        input.setHint("Votre message");
        composer = new LinearLayout(this);
        composer.setOrientation(LinearLayout.VERTICAL);
        composer.setPadding(padding, 0, padding, padding);
        composer.addView(input);
        LinearLayout actions = new LinearLayout(this);
        // free is read before send, so the box is cleared only when no operation was running; a
        // message refused as "Une opération est déjà en cours" stays in the box to be sent again.
        actions.addView(button("Envoyer", () -> onService(service -> {
            boolean free = !LauncherService.busy;
            service.send(input.getText().toString());
            if (free) input.setText("");
        })));
        actions.addView(button("Interrompre", () -> onService(LauncherService::cancel)));
        // Clearing runs through service.submit rather than on this thread, and the status set
        // inside is the text that the conversation page shows afterwards.
        actions.addView(button("Effacer", () -> onService(service -> service.submit(false, () -> {
            service.engine.clear();
            LauncherService.status = "Conversation effacée";
        }))));
        composer.addView(actions);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view all the space left over, which keeps the
        // composer pinned below it.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(composer);
        setContentView(root);
        threads = number();
        maxTokens = number();
        // The service may not exist yet when the first render runs, so that render finds instance
        // null and shows an empty conversation.
        startForegroundService(new Intent(this, LauncherService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause; render is also called at once because the state
        // may have changed while the screen was hidden.
        LauncherService.listener = this::render;
        render();
    }

    @Override
    protected void onPause() {
        // The listener is cleared before stopIfIdle, so the service no longer redraws a screen
        // that is going away.
        LauncherService.listener = null;
        LauncherService service = LauncherService.instance;
        if (service != null) service.stopIfIdle();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int index = 0; index < PARTS.length; index++) {
            // The item id equals the array index, which lets onOptionsItemSelected use getItemId
            // directly as part.
            menu.add(Menu.NONE, index, index, PARTS[index]).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        part = item.getItemId();
        render();
        return true;
    }

    void render() {
        setTitle("Métis · " + PARTS[part]);
        content.removeAllViews();
        // The composer is only visible on the conversation page; it lives outside content, so
        // removeAllViews never touches it.
        composer.setVisibility(part == 0 ? View.VISIBLE : View.GONE);
        LauncherService service = LauncherService.instance;
        if (part == 0) conversation(service);
        else if (part == 1) models(service);
        else settings();
    }

    private void conversation(LauncherService service) {
        // Without a service the history is empty, but the partial reply, status and consent prompt
        // below are still drawn.
        JSONArray messages = service == null ? new JSONArray() : service.engine.messages();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            // Any role other than "user" is labelled as Métis.
            String who = "user".equals(message.optString("role")) ? "Vous : " : "Métis : ";
            // display is preferred to content: after a refused search, content holds the "###
            // Résultats" block while display holds only the short sentence for the user.
            text(who + message.optString("display", message.optString("content")));
            JSONArray sources = message.optJSONArray("sources");
            // Sources are numbered from 1, so the first one reads "[1] Victor Hugo" and matches
            // the "[1]" in the reply's display text.
            for (int source = 0; sources != null && source < sources.length(); source++) {
                text("[" + (source + 1) + "] " + sources.optJSONObject(source).optString("title"));
            }
        }
        // The streaming text is shown only while an operation runs and something has been
        // generated.
        if (LauncherService.busy && !NativeBridge.partial.isEmpty()) text("Métis : " + NativeBridge.partial);
        text(LauncherService.status);
        String query = LauncherService.searchRequest;
        // A non-empty searchRequest means the reply is waiting for consent. The arguments are
        // (allow, always), and (true, true) also stores the wikipedia preference, so later
        // searches stop asking.
        if (!query.isEmpty()) {
            text("Rechercher « " + query + " » sur fr.wikipedia.org ?");
            add(button("Autoriser", () -> onService(consent -> consent.answerSearch(true, false))));
            add(button("Toujours autoriser", () -> onService(consent -> consent.answerSearch(true, true))));
            add(button("Refuser", () -> onService(consent -> consent.answerSearch(false, false))));
        }
        // Posted so that the scroll runs after the new children are laid out; scrolling at once
        // would stop short of the last line.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void models(LauncherService service) {
        add(button("Actualiser", () -> onService(LauncherService::refresh)));
        if (LauncherService.total > 0) {
            // Integer percentage, for example 512 of 2048 bytes gives 25 %; Locale.FRANCE fixes
            // the number format.
            text(String.format(Locale.FRANCE, "Téléchargement : %d %% (%d sur %d octets)",
                    LauncherService.downloaded * 100 / LauncherService.total, LauncherService.downloaded, LauncherService.total));
        }
        text(LauncherService.status);
        // Progress and status stay visible without a service; only the list needs the store.
        if (service == null) return;
        ModelStore store = service.store;
        // Installed models missing from the catalogue are appended, matched by file(), so a model
        // dropped from the catalogue can still be seen and removed.
        List<ModelStore.Model> models = store.catalog();
        for (ModelStore.Model model : store.installed()) {
            if (models.stream().noneMatch(known -> known.file().equals(model.file()))) models.add(model);
        }
        ModelStore.Model selected = store.selected();
        for (ModelStore.Model model : models) {
            boolean present = store.present(model);
            // Compared by file() instead of by object, because catalogue and selection give
            // separate Model objects.
            boolean active = selected != null && selected.file().equals(model.file());
            text(model + (active ? " · actif" : "") + (model.description.isEmpty() ? "" : "\n" + model.description));
            // A missing model offers Télécharger, a present inactive one offers Activer and
            // Supprimer, and the active model offers neither, since the store refuses to remove
            // the active one.
            if (!present) {
                add(button("Télécharger", () -> onService(owner -> owner.download(model))));
            } else if (!active) {
                add(button("Activer", () -> onService(owner -> owner.activate(model))));
                add(button("Supprimer", () -> onService(owner -> owner.submit(false, () -> {
                    owner.store.remove(model);
                    LauncherService.status = model.name + " supprimé";
                }))));
            }
        }
    }

    private void settings() {
        // The switch shows the stored "api" flag but changes it through service.api; if the port
        // cannot be opened that call turns the flag off again.
        add(toggle("API locale sur 127.0.0.1:17864", prefs.getBoolean("api", false),
                wanted -> onService(service -> service.api(wanted))));
        // The key shown here is the Bearer token that the local API expects in the Authorization
        // header.
        text("Clé : " + prefs.getString("api_key", ""));
        preference("wikipedia", "Rechercher sur Wikipédia sans demander", false);
        preference("auto_models", "Mettre à jour les modèles automatiquement", true);
        preference("auto_app", "Vérifier les mises à jour de l'application", true);
        preference("notify_boot", "Notification au démarrage du téléphone", false);
        text("Threads");
        // The stored value is shown only as a hint and the field stays empty, so saving without
        // typing leaves the setting as it was.
        threads.setHint(String.valueOf(prefs.getInt("threads", 2)));
        add(threads);
        text("Longueur maximale des réponses (jetons)");
        maxTokens.setHint(String.valueOf(prefs.getInt("max_tokens", 160)));
        add(maxTokens);
        // Both fields are parsed, then render redraws so the hints show the newly stored values.
        add(button("Enregistrer", () -> {
            keep("threads", threads);
            keep("max_tokens", maxTokens);
            render();
        }));
        add(button("Rechercher une mise à jour", () -> onService(service -> service.submit(false, () -> {
            JSONObject found = service.store.appUpdate();
            // compare above zero means the published version is newer than the installed one;
            // otherwise update is reset to null and the install button disappears.
            boolean newer = ModelStore.compare(found.getString("version"), BuildConfig.VERSION_NAME) > 0;
            update = newer ? found : null;
            LauncherService.status = newer ? "Version " + found.getString("version") + " disponible" : "Application à jour";
        }))));
        JSONObject available = update;
        if (available != null) {
            add(button("Installer la version " + available.optString("version"), () -> {
                try {
                    // The URL goes through ModelStore.checkedUrl before being opened; if it
                    // throws, the message goes into status and render is called directly so the
                    // error appears at once.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ModelStore.checkedUrl(available.getString("url")).toString())));
                } catch (Exception e) {
                    LauncherService.status = "Mise à jour impossible : " + e.getMessage();
                    render();
                }
            }));
        }
        // Sends the "STOP" action, which cancels any running reply and then stops the service.
        add(button("Arrêter", () -> startService(new Intent(this, LauncherService.class).setAction("STOP"))));
        text(LauncherService.status);
    }

    /** A number typed in the field replaces the stored one; an empty or other entry keeps it. */
    private void keep(String key, EditText field) {
        try {
            // Input is trimmed, so " 4 " stores 4; on a NumberFormatException nothing is stored
            // and the text is left in place.
            prefs.edit().putInt(key, Integer.parseInt(field.getText().toString().trim())).apply();
            field.setText("");
        } catch (NumberFormatException ignored) {
        }
    }

    private void preference(String key, String label, boolean fallback) {
        // These switches write the preference directly without going through the service.
        add(toggle(label, prefs.getBoolean(key, fallback), wanted -> prefs.edit().putBoolean(key, wanted).apply()));
    }

    /** Runs the action on the live service, and does nothing while it is not created yet. */
    private static void onService(Consumer<LauncherService> action) {
        LauncherService service = LauncherService.instance;
        if (service != null) action.accept(service);
    }

    private EditText number() {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        return field;
    }

    private void add(View view) {
        // threads and maxTokens still belong to content from the previous render; Android refuses
        // to add a view that already has a parent, so it is detached first.
        if (view.getParent() != null) ((LinearLayout) view.getParent()).removeView(view);
        content.addView(view);
    }

    private void text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        // Raw pixels, unlike the density-scaled padding in onCreate.
        view.setPadding(0, 8, 0, 8);
        add(view);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private Switch toggle(String label, boolean checked, Consumer<Boolean> action) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setChecked(checked);
        // The listener is set after setChecked, so the initial state does not fire the action
        // during a render.
        toggle.setOnCheckedChangeListener((view, wanted) -> action.accept(wanted));
        return toggle;
    }
}
