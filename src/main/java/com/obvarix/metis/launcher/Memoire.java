/*
 * Chooses which chat messages go into a prompt of limited token size. build always keeps the
 * system message, fills the remaining room with the newest messages verbatim, and adds older user
 * statements as facts under a separate cap, dropping the least informative first. Fact cost
 * shrinks the room for recent messages, which changes which messages count as older, so build
 * repeats the selection up to eight times until the fact list stops changing. Every count goes
 * through the caller's Counter.
 */
package com.obvarix.metis.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Memoire {
    /**
     * Only the roles "user" and "assistant" get their own headers in piece; any other role is
     * rendered as System.
     */
    static final class Msg {
        final String role;
        final String content;

        Msg(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }

    /**
     * shown holds the system message, then the kept facts in their original order, then the recent
     * tail; kept is the number of facts.
     */
    static final class Rendu {
        final List<Msg> shown;
        final int kept;

        Rendu(List<Msg> shown, int kept) {
            this.shown = shown;
            this.kept = kept;
        }
    }

    interface Counter {
        int count(String text) throws Exception;
    }

    /**
     * Cap on the tokens spent on facts.
     */
    static final int BUDGET = 280;

    // Use Unicode character classes when the platform supports the flag.
    private static final int UNICODE = unicodeFlag();
    /**
     * Matches leading and trailing runs of whitespace or Unicode separators, so strip trims both
     * ends and leaves inner spacing alone.
     */
    private static final Pattern EDGES =
            Pattern.compile("^[\\s\\p{Z}]+|[\\s\\p{Z}]+$", UNICODE);
    private static final Pattern DIGIT = Pattern.compile("\\d", UNICODE);
    private static final Pattern WORD = Pattern.compile("[\\w\\u2019'-]+", UNICODE);
    /**
     * Matches a word opening with a capital and an apostrophe, such as L'eau, so information does
     * not score it as a name.
     */
    private static final Pattern ELISION = Pattern.compile("^[A-Z]['\\u2019]");
    private static final Pattern FIRST_PERSON = Pattern.compile(
            "\\b(mon|ma|mes|notre|nos)\\b"
                    + "|m['\\u2019]appelle"
                    + "|\\bj['\\u2019]habite\\b"
                    + "|\\bje suis\\b",
            UNICODE | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    private static int unicodeFlag() {
        try {
            Pattern.compile("\\w", Pattern.UNICODE_CHARACTER_CLASS);
            return Pattern.UNICODE_CHARACTER_CLASS;
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    static String strip(String text) {
        return EDGES.matcher(text).replaceAll("");
    }

    static String piece(Msg message) {
        String role = message.role.equals("user") ? "User"
                : message.role.equals("assistant") ? "Assistant" : "System";
        return "### " + role + "\n" + strip(message.content) + "\n\n";
    }

    static boolean declarative(String text) {
        String stripped = strip(text);
        return !stripped.isEmpty() && !stripped.endsWith("?");
    }

    /**
     * Scores 2 for any digit, 1 for each capitalised word after the first, and 1 for a
     * first-person phrase. For example "Je suis né à Lyon en 1990" gets 2 for the digits, 1 for
     * Lyon and 1 for je suis, so 4.
     */
    static int information(String text) {
        String stripped = strip(text);
        int score = DIGIT.matcher(stripped).find() ? 2 : 0;
        Matcher words = WORD.matcher(stripped);
        int word = 0;
        while (words.find()) {
            String value = words.group();
            if (word++ > 0
                    && Character.isUpperCase(value.codePointAt(0))
                    && !ELISION.matcher(value).find()) {
                score++;
            }
        }
        return FIRST_PERSON.matcher(stripped).find() ? score + 1 : score;
    }

    static Rendu build(Msg system, List<Msg> messages, String draft, Counter count,
                       int contextLength, int maxTokens) throws Exception {
        // Caches counts by exact string for this call only, because every iteration re-counts the
        // same pieces; a count that throws is not cached.
        Map<String, Integer> memo = new HashMap<>();
        Counter counter = value -> {
            Integer cached = memo.get(value);
            if (cached == null) {
                cached = count.count(value);
                memo.put(value, cached);
            }
            return cached;
        };
        // Room for system message, facts and history after reserving the reply and the assistant
        // header with the draft, plus one. With context 1024, maxTokens 256 and a 9-token header:
        // 1024 - 256 - 10 = 758.
        int budget = contextLength - maxTokens
                - (counter.count("### Assistant\n" + draft) + 1);
        // Facts get at most half of what the system message leaves, capped at BUDGET; floorDiv
        // rounds a negative leftover down.
        int bucketLimit = Math.min(BUDGET,
                Math.floorDiv(budget - counter.count(piece(system)), 2));
        List<Integer> facts = new ArrayList<>();
        int oldest = messages.size();
        for (int iteration = 0; iteration < 8; iteration++) {
            int factCost = 0;
            for (int fact : facts) factCost += counter.count(piece(messages.get(fact)));
            int verbatim = budget - counter.count(piece(system)) - factCost;
            int cost = 0;
            oldest = messages.size();
            // The newest message is always taken even if it alone exceeds verbatim; the first
            // older message that would overflow ends the walk and is left out.
            for (int index = messages.size() - 1; index >= 0; index--) {
                cost += counter.count(piece(messages.get(index)));
                if (cost > verbatim && oldest < messages.size()) break;
                oldest = index;
            }
            List<Integer> candidates = new ArrayList<>();
            for (int index = 0; index < oldest; index++) {
                if (messages.get(index).role.equals("user")
                        && declarative(messages.get(index).content)) {
                    candidates.add(index);
                }
            }
            // Drop the lowest-information fact (the oldest on ties) until the facts fit.
            while (!candidates.isEmpty() && cost(candidates, messages, counter) > bucketLimit) {
                int weakest = 0;
                for (int index = 1; index < candidates.size(); index++) {
                    if (information(messages.get(candidates.get(index)).content)
                            < information(messages.get(candidates.get(weakest)).content)) {
                        weakest = index;
                    }
                }
                candidates.remove(weakest);
            }
            // Breaking before the assignment keeps facts equal to the list whose cost fixed this
            // pass's oldest.
            if (candidates.equals(facts) || iteration == 7) break;
            facts = candidates;
        }
        List<Msg> shown = new ArrayList<>();
        shown.add(system);
        for (int index : facts) shown.add(messages.get(index));
        shown.addAll(messages.subList(oldest, messages.size()));
        return new Rendu(shown, facts.size());
    }

    private static int cost(List<Integer> facts, List<Msg> messages, Counter count)
            throws Exception {
        int total = 0;
        for (int fact : facts) total += count.count("- " + strip(messages.get(fact).content) + "\n");
        return total;
    }
}
