/*
 * Tests the chat path through LauncherService and Engine on a model put in place by installed.
 * Each test acts through the service, calls finish before reading results, and then checks the
 * history from engine.messages() and the shared LauncherService.status text. The later tests call
 * Engine.chat, Engine.prompt and Memoire.build directly to check role rules, trimming of old turns
 * and which facts are kept within a token budget.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends ServiceHost {
    @Test
    public void sendKeepsTheReplyInTheHistory() throws Exception {
        installed("petit", "1.0.0");
        service.send("Bonjour Métis");
        finish();
        JSONArray messages = service.engine.messages();
        assertEquals(2, messages.length());
        assertEquals("user", messages.getJSONObject(0).getString("role"));
        assertEquals("Bonjour Métis", messages.getJSONObject(0).getString("content"));
        JSONObject reply = messages.getJSONObject(1);
        assertEquals("assistant", reply.getString("role"));
        // With no search involved, display and content hold the same echoed text.
        assertEquals("Tu as écrit : Bonjour Métis", reply.getString("display"));
        assertEquals("Tu as écrit : Bonjour Métis", reply.getString("content"));
        assertEquals(0, reply.getJSONArray("sources").length());
        assertEquals("Réponse terminée · 6 jetons lors de la dernière génération", LauncherService.status);
        // A new Engine over the same store reads back the same history, which shows the
        // conversation is written to disk.
        assertEquals(messages.toString(), new Engine(service.store).messages().toString());
    }

    @Test
    public void emptyMessageOrNoModelSendsNothing() throws Exception {
        // A message of spaces only starts no work, so busy stays false.
        service.send("   ");
        assertFalse(LauncherService.busy);
        // Without an installed model the send leaves the history empty and the status tells the
        // user to choose a model.
        service.send("Bonjour");
        finish();
        assertEquals("Choisis et télécharge un modèle dans Modèles", LauncherService.status);
        assertEquals(0, service.engine.messages().length());
    }

    @Test
    public void searchWaitsForConsent() throws Exception {
        installed("petit", "1.0.0");
        LauncherService.listener = () -> { };
        service.send("Cherche la tour Eiffel");
        until(() -> !LauncherService.searchRequest.isEmpty());
        // The query is the text after "Cherche".
        assertEquals("la tour Eiffel", LauncherService.searchRequest);
        // Refusing still gives a reply: content carries an empty results block, and display holds
        // a short sentence for the user.
        service.answerSearch(false, false);
        finish();
        JSONObject reply = service.engine.messages().getJSONObject(1);
        assertTrue(reply.getString("content").contains("### Résultats\nAucun résultat pertinent."));
        assertEquals("Je n'ai rien trouvé de pertinent sur ce sujet.", reply.getString("display"));

        service.send("Cherche Victor Hugo");
        until(() -> !LauncherService.searchRequest.isEmpty());
        // Allowing "always" stores wikipedia=true, so "Cherche Lyon" completes without waiting and
        // leaves three exchanges, six messages.
        service.answerSearch(true, true);
        finish();
        assertTrue(service.store.prefs.getBoolean("wikipedia", false));
        service.send("Cherche Lyon");
        finish();
        assertEquals(6, service.engine.messages().length());
    }

    @Test
    public void cancelStopsTheReplyAndKeepsTheHistory() throws Exception {
        installed("petit", "1.0.0");
        // A 120-word message keeps generation running long enough to test a second send and a
        // cancel.
        service.send(String.join(" ", java.util.Collections.nCopies(120, "mot")));
        until(() -> !NativeBridge.partial.isEmpty());
        service.send("Autre chose");
        assertEquals("Une opération est déjà en cours", LauncherService.status);
        service.cancel();
        finish();
        assertEquals("Réponse interrompue", LauncherService.status);
        // The cancelled exchange is dropped completely, the question included.
        assertEquals(0, service.engine.messages().length());
    }

    @Test
    public void clearEmptiesHistoryAndFile() throws Exception {
        installed("petit", "1.0.0");
        service.send("Bonjour");
        finish();
        service.engine.clear();
        assertEquals(0, service.engine.messages().length());
        // Clearing also rewrites the conversation file as an empty JSON array.
        assertEquals("[]", new String(Files.readAllBytes(service.engine.conversation.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void chatRefusesOtherRolesAndALastMessageThatIsNotAQuestion() throws Exception {
        installed("petit", "1.0.0");
        String[][] cases = {
                {"tool", "Rôle de message non pris en charge"},
                {"assistant", "Le dernier message doit être une question"},
        };
        for (String[] refused : cases) {
            JSONArray messages = new JSONArray().put(new JSONObject().put("role", refused[0]).put("content", "x"));
            try {
                // A "tool" role is refused, and so is a last message that is not from the user.
                service.engine.chat(messages, 16, query -> false);
                fail(refused[0]);
            } catch (java.io.IOException e) {
                assertEquals(refused[1], e.getMessage());
            }
        }
    }

    @Test
    public void promptDropsOldTurnsThenFails() throws Exception {
        List<JSONObject> history = new ArrayList<>();
        // Forty alternating turns, user on even indices, each tagged with its number so the test
        // can see which ones survive.
        for (int i = 0; i < 40; i++) {
            history.add(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant")
                    .put("content", "tour" + i + " un deux trois quatre cinq six sept huit ?"));
        }
        // With a 256-token context and 160 passed in, the newest turns are kept and the oldest
        // dropped; the token check below requires the prompt plus 168 to fit in 256.
        String prompt = Engine.prompt(history, "", "", 160, 256);
        assertFalse(prompt.contains("tour0 "));
        assertTrue(prompt.contains("tour39 "));
        assertTrue(prompt.startsWith("### System\n" + Engine.SYSTEM));
        assertTrue(NativeBridge.tokenize(prompt.getBytes(StandardCharsets.UTF_8)).length + 168 <= 256);

        // A single 300-word message cannot fit even with every older turn dropped, so prompt
        // throws.
        history.add(new JSONObject().put("role", "user").put("content", String.join(" ", java.util.Collections.nCopies(300, "mot"))));
        try {
            Engine.prompt(history, "", "", 160, 256);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Message trop long pour ce modèle", e.getMessage());
        }
    }

    @Test
    public void memoireKeepsTheStrongestFactsWithinTheBudget() throws Exception {
        String[][] turns = {
                {"user", "Mon fils Paul a 12 ans."}, {"assistant", "Noté."}, {"user", "Il fait beau."},
                {"assistant", "Oui."}, {"user", "Quel âge a Paul ?"}, {"assistant", "12 ans."}, {"user", "Merci"},
        };
        List<Memoire.Msg> messages = new ArrayList<>();
        for (String[] turn : turns) messages.add(new Memoire.Msg(turn[0], turn[1]));
        // Tokens are counted as whitespace-separated words; with these budgets the system line,
        // the fact about Paul, the answer "12 ans." and the last message are kept, and the weather
        // talk is dropped.
        Memoire.Rendu rendu = Memoire.build(new Memoire.Msg("system", "S"), messages, "",
                text -> text.trim().split("\\s+").length, 122, 100);
        List<String> shown = new ArrayList<>();
        for (Memoire.Msg message : rendu.shown) shown.add(message.content);
        assertEquals(List.of("S", "Mon fils Paul a 12 ans.", "12 ans.", "Merci"), shown);
        assertEquals(1, rendu.kept);
    }
}
