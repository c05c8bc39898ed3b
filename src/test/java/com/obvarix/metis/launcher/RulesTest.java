/*
 * Checks the pure rules of ModelStore and Recherche without a service: download address filtering,
 * version ordering, catalogue validation and the search helpers. The catalogue test swaps in a
 * fake HttpURLConnection through the opener that ModelStore's constructor takes, so refresh parses
 * fixed text with no network. Each refused input is checked for its exact French error message,
 * since these messages are what the user sees.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void checkedUrlAcceptsOnlyTheDownloadFolder() throws Exception {
        // A bare path is resolved against the download host over https.
        assertEquals("https://downloads.example/downloads/metis/a.gguf", ModelStore.checkedUrl("/downloads/metis/a.gguf").toString());
        // An explicit 443 is accepted and kept in the parsed URL.
        assertEquals(443, ModelStore.checkedUrl("https://downloads.example:443/downloads/metis/a").getPort());
        // Each refused address changes one thing from an accepted one: scheme, host, port, user
        // info, query, fragment, folder, or a ".." segment in a path.
        String[] refused = {
                "http://downloads.example/downloads/metis/a", "https://autre.example/downloads/metis/a",
                "https://downloads.example:8443/downloads/metis/a", "https://moi@downloads.example/downloads/metis/a",
                "https://downloads.example/downloads/metis/a?x=1", "https://downloads.example/downloads/metis/a#x",
                "https://downloads.example/autre/a", "/downloads/metis/../secret",
        };
        for (String url : refused) {
            try {
                ModelStore.checkedUrl(url);
                fail(url);
            } catch (IOException e) {
                assertEquals("Adresse de téléchargement non autorisée", e.getMessage());
            }
        }
    }

    @Test
    public void compareReadsVersionsAsNumbers() {
        // Parts compare as numbers: 10 > 9 here, where a plain string comparison would put
        // "1.10.0" first.
        assertTrue(ModelStore.compare("1.10.0", "1.9.0") > 0);
        assertTrue(ModelStore.compare("0.2.0", "0.2.1") < 0);
        assertEquals(0, ModelStore.compare("2.0.0", "2.0.0"));
        // A two-part version and a non-numeric part both must throw; any RuntimeException is
        // accepted.
        for (String bad : new String[] {"1.0", "1.x.0"}) {
            try {
                ModelStore.compare(bad, "1.0.0");
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    /** A connection that answers 200 with the given body, in place of the network. */
    static HttpURLConnection answering(URL url, String body) {
        // Every getInputStream call builds a new stream from the body, so a refresh that reads it
        // again gets the whole text.
        return new HttpURLConnection(url) {
            @Override public int getResponseCode() { return 200; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void aBadCatalogueIsRejectedWhole() throws Exception {
        String model = new JSONObject().put("id", "bon").put("version", "1.0.0").put("sha256", "a".repeat(64))
                .put("url", "/downloads/metis/bon.gguf").put("size", 10).toString();
        // The body is kept in a one-element array so the lambda can capture it while the test
        // changes the text between refreshes.
        String[] body = {"{\"schema\":\"metis.distribution/1\",\"models\":[" + model + "]}"};
        ModelStore store = new ModelStore(RuntimeEnvironment.getApplication(), url -> answering(url, body[0]));
        assertEquals(1, store.refresh().size());

        // replace changes every "bon", both the id and the url of the second entry; one bad entry
        // makes the whole catalogue fail.
        body[0] = "{\"schema\":\"metis.distribution/1\",\"models\":[" + model + "," + model.replace("bon", "Mauvais") + "]}";
        try {
            store.refresh();
            fail();
        } catch (IOException e) {
            assertEquals("Modèle incompatible ou catalogue invalide", e.getMessage());
        }
        // A different schema name gets its own message, separate from the per-model failure.
        body[0] = "{\"schema\":\"metis.distribution/2\",\"models\":[" + model + "]}";
        try {
            store.refresh();
            fail();
        } catch (IOException e) {
            assertEquals("Catalogue incompatible", e.getMessage());
        }
        // After both failed refreshes, catalog() still holds the single model from the first one,
        // so a rejected catalogue does not replace the stored one.
        assertEquals("bon", store.catalog().get(0).id);
        assertEquals(1, store.catalog().size());
    }

    @Test
    public void rechercheAnchorsAndNames() {
        // Worked case: accents are dropped and text is lowercased (Révolution → revolution),
        // numbers stay, ".fr" goes, and short words such as "la", "de" and "sur" give no anchor.
        assertEquals(List.of("revolution", "francaise", "1789", "lemonde"),
                Recherche.anchors("Qu'est-ce que la Révolution française de 1789 sur lemonde.fr ?"));
        assertEquals(List.of("victor", "hugo", "lyon"), Recherche.names("Parle-moi de Victor Hugo et de Lyon"));
        // Matching is looser than equality: "philosophie" matches "philosophes" and "lyon" matches
        // "lyonnais", while an empty word list accepts any title.
        assertTrue(Recherche.relevant("Les philosophes des Lumières", List.of("philosophie")));
        assertTrue(Recherche.relevant("Le quartier lyonnais", List.of("lyon")));
        assertFalse(Recherche.relevant("Paris", List.of("lyon")));
        assertTrue(Recherche.relevant("Paris", List.of()));
    }

    @Test
    public void blockCapsResultsAt520Characters() throws Exception {
        // An empty result list still yields the heading, with a fixed notice in place of entries.
        assertEquals("### Résultats\nAucun résultat pertinent.\n\n", Recherche.block(List.of()));
        String words = "mot ".repeat(50).trim();
        JSONObject first = new JSONObject().put("title", "Lyon").put("extract", "Lyon (Rhône (France)) est une ville . " + words);
        JSONObject other = new JSONObject().put("title", "Autre").put("extract", words);
        String block = Recherche.block(List.of(first, other, other));
        // The nested parenthesis is removed and the space before the period is collapsed in the
        // first extract.
        assertTrue(block.startsWith("### Résultats\n[1] Lyon — Lyon est une ville. mot"));
        assertTrue(block.contains("\n[2] Autre — "));
        // With about 200 characters of words per extract, the third entry would pass the character
        // cap, so it is left out entirely rather than cut.
        assertFalse(block.contains("[3]"));
    }
}
