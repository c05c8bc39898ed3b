/*
 * Drives ModelStore through LauncherService: refresh fills the catalogue, download fetches,
 * verifies and selects a model, activate and remove change the selection and the files, and send
 * with the wikipedia preference runs a search. refreshed turns the app-update check off before
 * refreshing and returns the catalogue, so most tests start from the same three entries.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Catalogue, downloads, app update and search, through the stand-in servers. */
public class DownloadTest extends ServiceHost {
    List<ModelStore.Model> refreshed() {
        // With auto_app off, refresh reports "Catalogue à jour" instead of the update notice.
        service.store.prefs.edit().putBoolean("auto_app", false).commit();
        service.refresh();
        finish();
        return service.store.catalog();
    }

    @Test
    public void refreshStoresTheCatalogueAndFindsTheAppUpdate() {
        List<ModelStore.Model> catalog = refreshed();
        assertEquals("Catalogue à jour", LauncherService.status);
        assertEquals(3, catalog.size());
        // The catalogue keeps its order: mini 1.0.0, mini 1.1.0, then base 1.0.0.
        assertEquals("metis-mini 1.0.0, metis-mini 1.1.0, metis-base 1.0.0",
                catalog.get(0).id + " " + catalog.get(0).version + ", " + catalog.get(1).id + " " + catalog.get(1).version
                        + ", " + catalog.get(2).id + " " + catalog.get(2).version);

        service.store.prefs.edit().putBoolean("auto_app", true).commit();
        service.refresh();
        finish();
        assertEquals("Mise à jour de l'application disponible · Paramètres", LauncherService.status);
    }

    @Test
    public void refreshUpdatesTheSelectedModel() {
        // After mini 1.0.0 is installed and selected, a second refresh moves the selection to
        // 1.1.0.
        service.download(refreshed().get(0));
        finish();
        service.refresh();
        finish();
        assertEquals("1.1.0", service.store.selected().version);
        assertEquals("Métis Mini est prêt · calcul local", LauncherService.status);
    }

    @Test
    public void downloadActivateAndRemove() throws Exception {
        List<ModelStore.Model> catalog = refreshed();
        ModelStore.Model mini = catalog.get(0), base = catalog.get(2);
        service.download(base);
        finish();
        assertEquals("Métis Base est prêt · calcul local", LauncherService.status);
        // After completion both progress counters equal the model's size.
        assertEquals(base.size, LauncherService.downloaded);
        assertEquals(base.size, LauncherService.total);
        assertTrue(service.store.verified(base));
        // Downloading mini after base makes mini the selected model.
        service.download(mini);
        finish();
        assertEquals(mini.file(), service.store.selected().file());

        service.activate(base);
        finish();
        assertEquals("Métis Base activé", LauncherService.status);
        assertEquals(base.file(), service.store.selected().file());
        // Removing the active model is refused; the other one can be deleted.
        try {
            service.store.remove(base);
            fail();
        } catch (IOException e) {
            assertEquals("Active un autre modèle avant de supprimer celui-ci", e.getMessage());
        }
        service.store.remove(mini);
        assertFalse(new File(service.store.root, mini.file()).exists());
        assertEquals(1, service.store.installed().size());
    }

    @Test
    public void partFileResumesAndAWrongHashIsRefused() throws Exception {
        List<ModelStore.Model> catalog = refreshed();
        ModelStore.Model base = catalog.get(2), mini = catalog.get(0);
        byte[] served = Files.readAllBytes(Path.of("stubs", "downloads", "metis", "metis-base-1.0.0.gguf"));
        File part = new File(service.store.root, base.file() + ".part");
        // Half the file left as ".part" is resumed, and the finished file still verifies.
        Files.write(part.toPath(), Arrays.copyOf(served, served.length / 2));
        service.download(base);
        finish();
        assertEquals("Métis Base est prêt · calcul local", LauncherService.status);
        assertTrue(service.store.verified(base));

        File wrong = new File(service.store.root, mini.file() + ".part");
        // A ".part" with wrong content fails the hash check, is deleted, and base stays selected.
        Files.write(wrong.toPath(), "GGUF mauvais début".getBytes());
        service.download(mini);
        finish();
        assertEquals("Empreinte incorrecte : fichier refusé", LauncherService.status);
        assertFalse(wrong.exists());
        assertEquals(base.file(), service.store.selected().file());
    }

    @Test
    public void wikipediaSearchCitesThePage() throws Exception {
        installed("petit", "1.0.0");
        service.store.prefs.edit().putBoolean("wikipedia", true).commit();
        service.send("Cherche Victor Hugo");
        finish();
        JSONObject reply = service.engine.messages().getJSONObject(1);
        // The display cites "[1]" and the first source gives the page title, URL and extract.
        assertEquals("D'après Victor Hugo [1], voici ce que dit Wikipédia.", reply.getString("display"));
        JSONObject source = reply.getJSONArray("sources").getJSONObject(0);
        assertEquals("Victor Hugo", source.getString("title"));
        assertEquals("https://fr.wikipedia.org/wiki/Victor_Hugo", source.getString("url"));
        assertTrue(source.getString("extract").startsWith("Victor Hugo est un écrivain français né à Besançon en 1802"));

        // A search with no match still answers, with no sources.
        service.send("Cherche la capitale de Narnia");
        finish();
        JSONArray sources = service.engine.messages().getJSONObject(3).getJSONArray("sources");
        assertEquals(0, sources.length());
    }
}
