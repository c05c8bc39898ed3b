/*
 * Keeps a chat history, stored as a JSON array in conversation.json, and runs answers through the
 * one process-wide native model. turn() copies the history and appends the user text. chat() then
 * validates the messages and fits a prompt to the model's context through prompt() and Memoire. It
 * generates, and while the output ends in a search tag, it fetches results and generates again.
 * History access is guarded by historyLock, while MODEL_LOCK and the static owner record which
 * instance loaded the native model, so ensure() must run before generation.
 */
package com.obvarix.metis.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Engine {
    /**
     * chat() looks for this exact tag pair with its regex and strips it from the final text, so
     * changing the tag syntax here means changing both of those places too.
     */
    static final String SYSTEM = "Tu es Métis, un assistant local expérimental. Réponds simplement et brièvement dans la langue de l'utilisateur. Si une information manque, demande une précision. Ne prétends pas avoir effectué une action ou consulté un outil. Tu peux chercher sur internet : écris <recherche>ta requête</recherche>, puis réponds à partir des résultats en citant leur numéro, comme [1].";
    private static final Object MODEL_LOCK = new Object();
    /**
     * The field is static because the native model is shared. Another instance's ensure() sees it
     * does not own the model and reloads.
     */
    private static Engine owner;
    final ModelStore store;
    final File conversation;
    /**
     * The field is volatile because cancel() is called from a thread other than the one running
     * chat().
     */
    volatile boolean cancelled;
    private final Object historyLock = new Object();
    private JSONArray history = new JSONArray();
    /**
     * Holds "file:threads" for the model this instance loaded; an empty string means nothing is
     * loaded.
     */
    private String loaded = "";
    Engine(ModelStore store) {
        this.store = store;
        conversation = new File(store.context.getFilesDir(), "conversation.json");
        try {
            // A file of 1 MiB or more is skipped. A missing file reports length 0, so the read
            // throws and is ignored, as malformed JSON is, leaving an empty history.
            if (conversation.length() < 1048576L) {
                history = new JSONArray(new String(Files.readAllBytes(conversation.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }
    JSONArray messages() {
        synchronized (historyLock) {
            // Returns a copy made by reserialising, so callers may change it without touching the
            // stored history.
            try { return new JSONArray(history.toString()); } catch (Exception e) { return new JSONArray(); }
        }
    }
    void clear() throws Exception {
        synchronized (historyLock) {
            history = new JSONArray();
            save();
        }
    }
    /**
     * Callers hold historyLock. The temporary sibling file is moved atomically over the old one,
     * so an interrupted write leaves the previous conversation intact.
     */
    private void save() throws Exception {
        File next = new File(conversation.getParentFile(), "conversation.next");
        Files.write(next.toPath(), history.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), conversation.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    void ensure() throws Exception {
        ModelStore.Model model = store.selected();
        if (model == null) throw new IOException("Choisis et télécharge un modèle dans Modèles");
        // The thread count is part of the key, so changing the "threads" setting forces a reload
        // even for the same file.
        String key = model.file() + ":" + store.prefs.getInt("threads", 2);
        synchronized (MODEL_LOCK) {
            // Both checks are needed: the key may still match while another Engine has since
            // loaded the native model.
            if (loaded.equals(key) && owner == this) return;
            LauncherService.status = "Vérification et chargement de " + model.name + "…"; LauncherService.changed();
            if (!store.verified(model)) throw new IOException("Le modèle local est incomplet ou corrompu : télécharge-le à nouveau");
            if (cancelled) throw new InterruptedIOException("Opération interrompue");
            NativeBridge.load(new File(store.root, model.file()).getAbsolutePath(), store.prefs.getInt("threads", 2), model.context);
            loaded = key;
            owner = this;
        }
    }
    /**
     * Frees the native model only when this instance owns it, but always clears the key so the
     * next ensure() reloads.
     */
    void release() {
        synchronized (MODEL_LOCK) {
            if (owner == this) {
                NativeBridge.release();
                owner = null;
            }
            loaded = "";
        }
    }
    void cancel() {
        cancelled = true;
        NativeBridge.cancel();
    }

    /**
     * Appends an assistant header followed by the partial answer, so generation continues after
     * what is already written.
     */
    static String render(List<Memoire.Msg> msgs, String full) {
        StringBuilder b = new StringBuilder();
        for (Memoire.Msg message : msgs) b.append(Memoire.piece(message));
        return b + "### Assistant\n" + full;
    }
    static String prompt(List<JSONObject> history, String full, String extra, int generation, int context) throws Exception {
        Memoire.Msg system = new Memoire.Msg("system", SYSTEM + (extra.isEmpty() ? "" : "\n" + extra));
        List<Memoire.Msg> rest = new ArrayList<>();
        for (JSONObject turn : history) rest.add(new Memoire.Msg(turn.getString("role"), turn.getString("content")));
        // The reserve is the generation budget plus 8 tokens. Tokenising empty input gives the
        // fixed overhead, which is subtracted from each per-message estimate.
        int reserve = generation + 8;
        int overhead = NativeBridge.tokenize(new byte[0]).length;
        Memoire.Rendu rendu = Memoire.build(system, rest, full, content -> NativeBridge.tokenize(content.getBytes(StandardCharsets.UTF_8)).length - overhead, context, reserve);
        List<Memoire.Msg> kept = new ArrayList<>(rendu.shown);
        int old = rendu.kept;
        // The rendered text is re-measured exactly and trimmed until it fits. Index 0 and the last
        // entry are never removed. For example, with size 6 and old 2, index 3 is removed twice,
        // then index 1 twice, and then the method throws.
        while (true) {
            String text = render(kept, full);
            if (NativeBridge.tokenize(text.getBytes(StandardCharsets.UTF_8)).length + reserve <= context) return text;
            if (kept.size() - 1 - old > 1) kept.remove(old + 1);
            else if (old > 0) { kept.remove(1); old--; }
            else throw new IOException("Message trop long pour ce modèle");
        }
    }
    interface SearchConsent { boolean allow(String query) throws Exception; }
    JSONObject chat(JSONArray source, int generation, SearchConsent consent) throws Exception {
        // Resetting the flag here stops a cancel from the previous request from aborting this one.
        cancelled = false; ensure();
        List<JSONObject> turns = new ArrayList<>(); StringBuilder extra = new StringBuilder();
        // System messages are merged into one extra block placed after SYSTEM. Any other role is
        // rejected, as is content over 16000 characters, and the remaining turns are copied.
        for (int i=0;i<source.length();i++) { JSONObject item = source.getJSONObject(i); String role = item.optString("role"); if (!role.equals("user")&&!role.equals("assistant")&&!role.equals("system")) throw new IOException("Rôle de message non pris en charge"); if (item.getString("content").length()>16000) throw new IOException("Message trop long"); if (role.equals("system")) { if (extra.length()>0) extra.append('\n'); extra.append(item.getString("content").trim()); } else turns.add(new JSONObject(item.toString())); }
        if (turns.isEmpty() || !turns.get(turns.size()-1).getString("role").equals("user")) throw new IOException("Le dernier message doit être une question");
        // full gathers every generated piece and every injected result block across rounds.
        String question = turns.get(turns.size()-1).getString("content"); JSONArray sources = new JSONArray(); JSONArray queries = new JSONArray(); int count=0; String full="";
        while (true) {
            if (cancelled) throw new InterruptedIOException("Réponse interrompue");
            ModelStore.Model model = store.selected(); String promptText = prompt(turns, full, extra.toString(), generation, model.context);
            LauncherService.status = count==0?"Métis rédige…":"Métis lit les résultats…"; NativeBridge.partial=""; LauncherService.changed();
            // The piece is appended before the check. Stop reason 4 is treated as an interruption.
            byte[] result = NativeBridge.generate(promptText.getBytes(StandardCharsets.UTF_8), generation); String piece=new String(result, StandardCharsets.UTF_8); int stop=NativeBridge.stopReason(); full += piece; if (cancelled||stop==4) throw new InterruptedIOException("Réponse interrompue");
            Matcher matcher=Pattern.compile("<recherche>(.*?)</recherche>\\s*$", Pattern.DOTALL).matcher(full);
            // Another round runs only when stop reason is 2, fewer than 3 searches have been made,
            // and full ends with a closing tag. That allows at most four generations.
            if (!(stop==2&&count<3&&matcher.find())) break;
            // The query is trimmed and cut to 200 characters. It counts toward the limit even when
            // it is empty or refused. A search IOException continues with no results.
            String query=matcher.group(1).trim(); query=query.substring(0,Math.min(200,query.length())); queries.put(query); count++; List<JSONObject> found=new ArrayList<>(); if (!query.isEmpty()&&consent.allow(query)) { LauncherService.status="Recherche sur fr.wikipedia.org…"; LauncherService.changed(); try { found=Recherche.search(query,question); } catch (IOException failed) { LauncherService.status="Wikipédia ne répond pas ; poursuite sans résultat"; LauncherService.changed(); } }
            // The block ends with a fresh assistant header, so the next round's prompt resumes
            // after the results.
            for (JSONObject item : found) sources.put(item); full += "\n\n"+Recherche.block(found)+"### Assistant\n";
        }
        // The visible answer is the text after the last 14-character header. Search tags are
        // removed from it, including an unclosed tag at the end, and an empty answer gets a
        // fallback message.
        int marker=full.lastIndexOf("### Assistant\n"); String clean=(marker>=0?full.substring(marker+14):full).trim().replaceAll("(?s)<recherche>.*?(</recherche>|$)","").trim(); if (clean.isEmpty()) clean="Je n'ai pas pu formuler de réponse. Essaie de préciser ta question.";
        return new JSONObject().put("text",clean).put("full",full.trim()).put("sources",sources).put("queries",queries);
    }
    /**
     * History changes only after chat() succeeds. Stored content keeps full with its result blocks
     * for later prompts, while display holds the clean text. Only the last 100 entries are kept.
     */
    JSONObject turn(String text, int generation, SearchConsent consent) throws Exception { JSONArray source=messages(); source.put(new JSONObject().put("role","user").put("content",text)); JSONObject result=chat(source,generation,consent); synchronized(historyLock){ history.put(new JSONObject().put("role","user").put("content",text)); history.put(new JSONObject().put("role","assistant").put("content",result.getString("full")).put("display",result.getString("text")).put("sources",result.getJSONArray("sources"))); if (history.length()>100){ JSONArray small=new JSONArray(); for(int i=history.length()-100;i<history.length();i++) small.put(history.get(i)); history=small; } save(); } return result; }
}
