/*
 * Stand-in for the two servers that the app reaches, downloads.example and fr.wikipedia.org: one
 * small HTTPS server on 127.0.0.1:443, run by the build with `java stubs/Servers.java stubs`.
 * The JVM finds both host names through stubs/hosts and trusts the certificate that keytool makes
 * during the build (javax.net.ssl.keyStore here, javax.net.ssl.trustStore in the app's JVM).
 * - downloads.example: the files under stubs/downloads as they are, with "Range: bytes=N-".
 * - fr.wikipedia.org: /w/api.php searches the pages of stubs/wikipedia.txt (a title, a tab, the
 *   text) for the words of gsrsearch and answers in the query.pages shape, with index, title,
 *   extract and fullurl.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class Servers {
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]).toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/downloads/", exchange -> handle(exchange, "downloads.example", Servers::download));
        server.createContext("/w/api.php", exchange -> handle(exchange, "fr.wikipedia.org", Servers::search));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in servers on https://127.0.0.1:443");
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static void handle(HttpExchange exchange, String host, Handler handler) throws IOException {
        try (exchange) {
            String asked = exchange.getRequestHeaders().getFirst("Host");
            if (asked == null || !asked.replaceFirst(":443$", "").equals(host)) send(exchange, 404, "text/plain", new byte[0]);
            else handler.handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** A file under stubs/downloads, whole or from the offset that "Range: bytes=N-" gives. */
    static void download(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root.resolve("downloads")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        if (!from.matches()) {
            send(exchange, 200, type, data);
        } else if (Long.parseLong(from.group(1)) >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, type, new byte[0]);
        } else {
            int start = Integer.parseInt(from.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - start];
            System.arraycopy(data, start, rest, 0, rest.length);
            send(exchange, 206, type, rest);
        }
    }

    static String fold(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
    }

    static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        Matcher matcher = Pattern.compile("[\\p{L}\\p{N}]+").matcher(fold(text));
        while (matcher.find()) words.add(matcher.group());
        return words;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A page of stubs/wikipedia.txt and how many of the asked words it holds. */
    record Hit(String title, String text, int shared) {
    }

    /** The pages that share most words with gsrsearch, best first, at most gsrlimit of them. */
    static void search(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Set<String> asked = words(query.getOrDefault("gsrsearch", ""));
        int limit = Integer.parseInt(query.getOrDefault("gsrlimit", "10"));
        int sentences = Integer.parseInt(query.getOrDefault("exsentences", "3"));
        List<Hit> found = new ArrayList<>();
        for (String line : Files.readAllLines(root.resolve("wikipedia.txt"))) {
            String[] page = line.split("\t", 2);
            Set<String> shared = words(line);
            shared.retainAll(asked);
            if (page.length == 2 && !shared.isEmpty()) found.add(new Hit(page[0], page[1], shared.size()));
        }
        // The sort is stable, so pages with as many shared words keep the file's order.
        found.sort(Comparator.comparingInt(Hit::shared).reversed());
        StringBuilder pages = new StringBuilder();
        for (int index = 0; index < Math.min(limit, found.size()); index++) {
            Hit hit = found.get(index);
            String[] parts = hit.text().split("(?<=[.!?])\\s+");
            String extract = String.join(" ", List.of(parts).subList(0, Math.min(sentences, parts.length)))
                    .replace("\\", "\\\\").replace("\"", "\\\"");
            if (pages.length() > 0) pages.append(',');
            pages.append(String.format("\"%d\":{\"pageid\":%d,\"ns\":0,\"title\":\"%s\",\"index\":%d,\"extract\":\"%s\",\"fullurl\":\"https://fr.wikipedia.org/wiki/%s\"}",
                    1000 + index, 1000 + index, hit.title(), index + 1, extract, hit.title().replace(' ', '_')));
        }
        send(exchange, 200, "application/json; charset=utf-8",
                ("{\"batchcomplete\":\"\",\"query\":{\"pages\":{" + pages + "}}}").getBytes(StandardCharsets.UTF_8));
    }
}
