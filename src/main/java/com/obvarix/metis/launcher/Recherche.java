package com.obvarix.metis.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Recherche web embarquée : Wikipédia français uniquement, appelée
 * directement via HttpURLConnection (ModelStore.open). Un seul appel d'API.
 * Garde-fou : filtrage lexical strict des pages avant leur usage.
 */
final class Recherche {

  static final String DOMAIN = "fr.wikipedia.org";

  // --- Garde-fous (rejet en couche application) ---
  // Si la page ne nomme pas une ancre de la question, elle n'est jamais retenue.
  /** Mots-outils à ne pas exiger comme ancres. */
  static final Set<String> STOP_WORDS = new HashSet<>();
  static {
    // Stop words are folded so lookups match the folded tokens.
    for (String w : ("a à au aux avec ce ces cet cette comme dans de des du elle en est et être il ils je la le les leur lui ma " +
        "mais me même mes moi mon ne nos notre nous on ou où par pas pour qu que quel quelle quelles quels qui sa se ses son sont " +
        "sur ta te tes toi ton tu un une vos votre vous y l d s n c j m t qu est-ce quoi comment pourquoi combien quand " +
        "quelle quelles lequel laquelle dont c'est " +
        // verbes/termes structurels de la consigne
        "peux peut pouvez dis dites sais savez connais veux voudrais aimerais fais faites écris écrivez rédige rédigez " +
        "explique expliquez donne donnez cherche cherchez trouve trouvez montre montrez aide aidez parle parlez " +
        "analyse présentation services site page informations information résumé résume question réponse " +
        "merci bonjour salut svp stp").split(" ")) STOP_WORDS.add(fold(w));
  }
  static String fold(String s) {
    return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD)
        .replaceAll("\\p{M}", "");
  }
  static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    Matcher m = Pattern.compile("[\\p{L}\\p{N}_-]+").matcher(s);
    while (m.find()) out.add(m.group());
    return out;
  }

  /** Ancres probables de la question : tokens non-triviaux. */
  static List<String> anchors(String request) {
    Set<String> out = new LinkedHashSet<>();
    // Strips domain suffixes before tokenizing so "com", "org" or "net" from a site name never
    // become anchors.
    String after = fold(request.replaceAll("\\.(com|fr|org|net|io|dev|eu)\\b", " "))
        .replace('\'', ' ').replace('’', ' ');
    for (String w : words(after)) {
      // Four-digit numbers are kept even though they are digits, so a year like 1789 counts as an
      // anchor. Other pure numbers and words under 3 characters are dropped.
      if ((w.length() >= 3 && !STOP_WORDS.contains(w) && !w.matches("\\d+")) || w.matches("\\d{4}")) out.add(w);
    }
    return new ArrayList<>(out);
  }

  /** Noms propres de la demande (initiale majuscule, premier mot exclu). */
  static List<String> names(String request) {
    List<String> ws = words(request.replace('’', '\''));
    List<String> out = new ArrayList<>();
    // Starts at 1 because the first word is capitalized by sentence position, not because it is a
    // name.
    for (int i = 1; i < ws.size(); i++) {
      String w = ws.get(i);
      if (w.length() >= 3 && Character.isUpperCase(w.charAt(0)) && !STOP_WORDS.contains(fold(w))) out.add(fold(w));
    }
    return out;
  }

  /** True si le texte contient une ancre (comparaison tolérante sur un préfixe). */
  static boolean relevant(String text, List<String> anchors) {
    if (anchors.isEmpty()) return true; // entrée sans sujet repérable
    for (String a : anchors) {
      // Keeps at least 5 characters and drops the last 2 of longer words, so inflected forms still
      // match: "philosophes" (11) gives "philosoph", "napoleon" gives "napole", and "lyon" stays
      // "lyon".
      String pre = a.substring(0, Math.min(a.length(), Math.max(5, a.length() - 2)));
      if (Pattern.compile("\\b" + Pattern.quote(pre)).matcher(fold(text)).find()) return true;
    }
    return false;
  }

  /** Retourne jusqu'à 3 résumés WP, déjà filtrés (ancres + noms). */
  static List<JSONObject> search(String query, String context) throws Exception {
    HttpURLConnection c = ModelStore.open(new URL("https://" + DOMAIN + "/w/api.php?action=query&format=json"
        + "&utf8=1&generator=search&gsrlimit=4&prop=extracts%7Cinfo&exintro=1&explaintext=1&exsentences=3"
        + "&inprop=url&gsrsearch=" + URLEncoder.encode(query, "UTF-8")));
    try {
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Wikipédia indisponible");
      JSONObject pages;
      try (InputStream in = c.getInputStream()) {
        pages = new JSONObject(new String(ModelStore.bounded(in, 1 << 20), StandardCharsets.UTF_8))
            .optJSONObject("query");
        pages = pages == null ? null : pages.optJSONObject("pages");
      }

      List<JSONObject> arr = new ArrayList<>();
      if (pages != null) for (Iterator<String> it = pages.keys(); it.hasNext(); ) arr.add(pages.getJSONObject(it.next()));
      // The pages object has no key order, so the search rank in "index" restores it. Pages
      // without it sort last.
      arr.sort(Comparator.comparingInt(o -> o.optInt("index", 99)));

      List<JSONObject> out = new ArrayList<>();
      List<String> anchors = anchors(context + " " + query); // fil inclus (coréférence)
      List<String> propres = names(context); // noms propres du fil
      for (JSONObject p : arr) {
        String title = p.optString("title");
        String ext = p.optString("extract").replaceAll("\\s+", " ").trim();
        if (ext.isEmpty()) continue;
        String excerpt = ext.substring(0, Math.min(400, ext.length()));
        // Rejet applicatif : la page doit partager une ancre ET un nom propre du fil.
        if (!relevant(title + " " + excerpt, anchors) || !relevant(title + " " + excerpt, propres)) continue;
        String url = p.optString("fullurl");
        if (!url.startsWith("https://" + DOMAIN + "/")) url = ""; // jamais de lien non-domaine
        out.add(new JSONObject().put("title", title).put("extract", excerpt).put("url", url));
        if (out.size() == 3) break;
      }
      return out;
    } finally {
      c.disconnect();
    }
  }

  /** Bloc compact et numéroté pour le prompt. */
  static String block(List<JSONObject> results) {
    final int MAX = 520;
    if (results.isEmpty()) return "### Résultats\nAucun résultat pertinent.\n\n";
    StringBuilder sb = new StringBuilder("### Résultats\n");
    int used = 0;
    for (int i = 0; i < results.size(); i++) {
      String ex = results.get(i).optString("extract");
      // Each pass removes only innermost parentheses: "a (b (c)) d" becomes "a (b) d", then "a d".
      // A third level survives.
      for (int pass = 0; pass < 2; pass++) ex = ex.replaceAll("\\s*\\([^()]*\\)", ""); // retire les parenthèses, jusqu'à deux niveaux d'imbrication
      // Removes the space left before punctuation once parentheses are gone.
      ex = ex.replaceAll("\\s+([,.;:])", "$1").trim();
      if (ex.length() > 260) {
        String cut = ex.substring(0, 260);
        int lastSpace = cut.lastIndexOf(' ');
        ex = (lastSpace > 0 ? cut.substring(0, lastSpace) : cut) + "…";
      }
      String one = "[" + (i + 1) + "] " + results.get(i).optString("title") + " — " + ex + " (" + DOMAIN + ")";
      // The used > 0 test means the first entry is always kept, even past 520. Later entries stop
      // at the first one that would exceed it.
      if (used + one.length() > MAX && used > 0) break;
      sb.append(one).append('\n');
      used += one.length();
    }
    return sb.append('\n').toString();
  }
}
