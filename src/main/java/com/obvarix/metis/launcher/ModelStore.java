/*
 * Keeps downloadable model files in the app's private models directory and tracks them in the
 * launcher preferences under catalog, installed and selected, the last holding a Model.file name.
 * Every network address goes through checkedUrl, which pins one HTTPS host and path prefix.
 * install calls download, which resumes a .part file with a Range request and checks size and
 * SHA-256 before moving it into place, then records and selects the model under the object lock.
 * cancel may be called from another thread to stop a transfer.
 */
package com.obvarix.metis.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModelStore {
    static final class Model {
        final String id;
        final String name;
        final String version;
        final String description;
        final String sha;
        final String url;
        final long size;
        final int context;

        /**
         * Rejects an entry unless the id is 1 to 71 lower-case letters, digits or hyphens not
         * starting with a hyphen, the version has three numeric parts, sha256 is 64 lower-case hex
         * digits, size is 1 to 2,000,000,000 and contextLength, 1024 when absent, lies in 256 to
         * 4096; the url must pass checkedUrl. A missing required key throws.
         */
        Model(JSONObject object) throws Exception {
            id = object.getString("id");
            name = object.optString("name", id);
            version = object.getString("version");
            description = object.optString("description");
            sha = object.getString("sha256");
            url = object.getString("url");
            size = object.getLong("size");
            context = object.optInt("contextLength", 1024);
            if (!id.matches("[a-z0-9][a-z0-9-]{0,70}") || !version.matches("\\d+\\.\\d+\\.\\d+")
                    || !sha.matches("[a-f0-9]{64}") || size < 1 || size > 2_000_000_000L
                    || context < 256 || context > 4096) {
                throw new IOException("Modèle incompatible ou catalogue invalide");
            }
            checkedUrl(url);
        }

        /**
         * Version and hash in the name keep two builds of one id apart; selected stores this same
         * string.
         */
        String file() {
            return id + "-" + version + "-" + sha + ".gguf";
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("version", version)
                    .put("description", description)
                    .put("sha256", sha)
                    .put("url", url)
                    .put("size", size)
                    .put("contextLength", context);
        }

        /**
         * Shows mebibytes with a French decimal comma: 1,572,864 bytes prints as 1,5 Mio.
         */
        @Override
        public String toString() {
            return name + " · " + version + " · " + String.format(Locale.FRANCE, "%.1f Mio", size / 1_048_576d);
        }
    }

    /**
     * download calls update before each read with bytes written so far and the expected total.
     */
    interface Progress { void update(long done, long total); }
    interface Connector { HttpURLConnection connect(URL url) throws IOException; }

    static final String ORIGIN = "https://downloads.example";
    static final String BASE = "/downloads/metis/";
    private final Connector connector;
    final Context context;
    final SharedPreferences prefs;
    final File root;
    /**
     * Set by cancel and read by the download loop; install clears it, so a cancel issued before
     * install starts has no effect.
     */
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    ModelStore(Context context) {
        this(context, ModelStore::open);
    }

    ModelStore(Context context, Connector connector) {
        this.connector = connector;
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        root = new File(context.getFilesDir(), "models");
        root.mkdirs();
        // The api_key is created once, two random UUIDs joined into 72 characters, and kept
        // afterwards.
        if (!prefs.contains("api_key")) {
            prefs.edit()
                    .putString("api_key", UUID.randomUUID().toString() + UUID.randomUUID())
                    .apply();
        }
        // If reading the asset (64 KiB at most) fails, nothing is written, so the next
        // construction tries again.
        if (!prefs.contains("catalog")) {
            try (InputStream input = context.getAssets().open("catalog.json")) {
                JSONObject bundled = new JSONObject(new String(bounded(input, 65_536),
                        StandardCharsets.UTF_8));
                prefs.edit().putString("catalog", bundled.getJSONArray("models").toString())
                        .commit();
            } catch (Exception ignored) {
                // The bundled catalogue is optional.
            }
        }
    }

    /**
     * Resolves a path starting with / against ORIGIN, then accepts only https on
     * downloads.example, port 443 or default, with no user info, query or fragment, under BASE and
     * without ..; /downloads/metis/catalog.json passes, /downloads/other/x is refused.
     */
    static URL checkedUrl(String value) throws Exception {
        URI uri = URI.create(value.startsWith("/") ? ORIGIN + value : value);
        if (!"https".equals(uri.getScheme()) || !"downloads.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().startsWith(BASE) || uri.getPath().contains("..")) {
            throw new IOException("Adresse de téléchargement non autorisée");
        }
        return uri.toURL();
    }

    /**
     * Redirects are not followed, so a 3xx arrives as a status code that fetch and download
     * reject, and a request cannot leave the checked host.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent",
                "Metis-Android/" + BuildConfig.VERSION_NAME
                        + " (+https://downloads.example/metis/telecharger)");
        return connection;
    }

    /**
     * Throws as soon as the total would pass limit; a body of exactly limit bytes is accepted.
     */
    static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("Réponse trop volumineuse");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Any status but 200 throws; the body may be at most 1 MiB, and the connection is closed on
     * every path.
     */
    JSONObject fetch(String path) throws Exception {
        HttpURLConnection connection = connector.connect(checkedUrl(path));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Serveur indisponible (" + connection.getResponseCode() + ")");
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(bounded(input, 1_048_576), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    synchronized List<Model> catalog() {
        List<Model> models = parse(prefs.getString("catalog", "[]"));
        models.sort(Comparator.comparingLong(m -> m.size));
        return models;
    }

    /**
     * Reads at most the first 32 entries; bad JSON or an invalid entry ends parsing without
     * failing the call.
     */
    static List<Model> parse(String value) {
        List<Model> models = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int index = 0; index < Math.min(array.length(), 32); index++) {
                models.add(new Model(array.getJSONObject(index)));
            }
        } catch (Exception ignored) {
            // Keep the models parsed before the first invalid entry.
        }
        return models;
    }

    synchronized List<Model> installed() {
        return parse(prefs.getString("installed", "[]"));
    }

    /**
     * Building every entry first means one invalid model rejects the whole catalogue before
     * anything is stored; the result is read back sorted by size.
     */
    List<Model> refresh() throws Exception {
        JSONObject catalog = fetch(BASE + "catalog.json");
        if (!"metis.distribution/1".equals(catalog.optString("schema"))) {
            throw new IOException("Catalogue incompatible");
        }
        JSONArray array = catalog.getJSONArray("models");
        if (array.length() > 32) {
            throw new IOException("Catalogue trop grand");
        }
        for (int index = 0; index < array.length(); index++) {
            new Model(array.getJSONObject(index));
        }
        prefs.edit().putString("catalog", array.toString()).commit();
        return catalog();
    }

    /**
     * Returns null unless an installed model has the selected file name and its file is present at
     * the right size.
     */
    synchronized Model selected() {
        String selected = prefs.getString("selected", "");
        for (Model model : installed()) {
            if (model.file().equals(selected) && present(model)) return model;
        }
        return null;
    }

    /**
     * Checks only existence and exact length; verified also hashes the file.
     */
    boolean present(Model model) {
        File file = new File(root, model.file());
        return file.isFile() && file.length() == model.size;
    }

    synchronized void select(Model model) throws Exception {
        if (!present(model)) throw new IOException("Télécharge ce modèle avant de l'activer");
        prefs.edit().putString("selected", model.file()).commit();
    }

    /**
     * & 255 stops sign extension, so byte -1 becomes ff.
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return value.toString();
    }

    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1_048_576];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    boolean verified(Model model) throws Exception {
        return present(model) && digest(new File(root, model.file())).equals(model.sha);
    }

    /**
     * Copies the field before the null check because download clears it in its finally block; the
     * native call also stops a running generation.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) connection.disconnect();
        NativeBridge.cancel();
    }

    /**
     * A file that already matches size and hash skips the download. Under the lock, an entry with
     * the same file name is replaced; select re-checks the file and throws if it is gone.
     */
    void install(Model model, Progress progress) throws Exception {
        cancelled = false;
        File part = new File(root, model.file() + ".part");
        File destination = new File(root, model.file());
        if (!verified(model)) {
            download(model.url, part, destination, model.size, model.sha, progress);
        }
        synchronized (this) {
            List<Model> models = installed();
            models.removeIf(candidate -> candidate.file().equals(model.file()));
            models.add(model);
            JSONArray array = new JSONArray();
            for (Model item : models) array.put(item.json());
            prefs.edit().putString("installed", array.toString()).commit();
            select(model);
        }
    }

    void download(String source, File part, File destination, long expectedSize,
                  String expectedSha, Progress progress) throws Exception {
        if (expectedSize < 1 || expectedSize > 2_000_000_000L
                || !expectedSha.matches("[a-f0-9]{64}")) {
            throw new IOException("Manifeste invalide");
        }
        // A .part left by an earlier attempt gives the resume offset; one longer than expected
        // cannot be a prefix and is deleted.
        long done = part.isFile() ? part.length() : 0;
        if (done > expectedSize) {
            Files.delete(part.toPath());
            done = 0;
        }
        // Remaining bytes plus a 32 MiB margin: 500 MiB expected with 200 MiB on disk needs 332
        // MiB free. A complete part skips the request and goes straight to the checks.
        long needed = (expectedSize - done) + 32L * 1024 * 1024;
        if (destination.getParentFile().getUsableSpace() < needed) {
            throw new IOException("Espace libre insuffisant");
        }
        if (done < expectedSize) {
            HttpURLConnection active = connector.connect(checkedUrl(source));
            connection = active;
            if (done > 0) active.setRequestProperty("Range", "bytes=" + done + "-");
            try {
                int status = active.getResponseCode();
                String contentRange = active.getHeaderField("Content-Range");
                // A 200 means the whole file was sent, so writing restarts at zero and the part is
                // overwritten. A 206 is accepted only when resuming with a Content-Range starting
                // at done and ending at the total, e.g. bytes 1000-4999/5000 for done 1000 and
                // size 5000.
                if (status == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (status != HttpURLConnection.HTTP_PARTIAL || done == 0
                        || contentRange == null
                        || !contentRange.startsWith("bytes " + done + "-")
                        || !contentRange.endsWith("/" + expectedSize)) {
                    throw new IOException("Téléchargement refusé (" + status + ")");
                }
                try (InputStream input = active.getInputStream();
                     FileOutputStream output = new FileOutputStream(part, done > 0)) {
                    byte[] buffer = new byte[131_072];
                    int count;
                    while (true) {
                        progress.update(done, expectedSize);
                        count = input.read(buffer);
                        if (count == -1) break;
                        // The bytes just read are dropped, so the part holds only whole writes and
                        // can be resumed.
                        if (cancelled) {
                            throw new InterruptedIOException("Téléchargement interrompu, reprise possible");
                        }
                        done += count;
                        if (done > expectedSize) throw new IOException("Taille du fichier inattendue");
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                }
            } finally {
                connection = null;
                active.disconnect();
            }
        }
        // A disconnect from cancel may end the stream like a normal end of input, so the flag is
        // checked again.
        if (cancelled) throw new InterruptedIOException("Téléchargement interrompu");
        // A short part is kept so a later install can resume it.
        if (part.length() != expectedSize) {
            throw new IOException("Téléchargement incomplet, reprise possible");
        }
        // A part with the wrong hash is deleted, since resuming it could not produce the expected
        // file.
        if (!digest(part).equals(expectedSha)) {
            Files.delete(part.toPath());
            throw new IOException("Empreinte incorrecte : fichier refusé");
        }
        // The final name appears only after the size and hash checks, replacing any older file of
        // that name.
        Files.move(part.toPath(), destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The selected model cannot be removed; a .part file for the model is left in place.
     */
    synchronized void remove(Model model) throws Exception {
        if (model.file().equals(prefs.getString("selected", ""))) {
            throw new IOException("Active un autre modèle avant de supprimer celui-ci");
        }
        Files.deleteIfExists(new File(root, model.file()).toPath());
        List<Model> models = installed();
        models.removeIf(candidate -> candidate.file().equals(model.file()));
        JSONArray array = new JSONArray();
        for (Model item : models) array.put(item.json());
        prefs.edit().putString("installed", array.toString()).commit();
    }

    /**
     * Compares the first three numeric parts, so 1.10.0 is newer than 1.9.3; fewer than three
     * numeric parts throws.
     */
    static int compare(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int index = 0; index < 3; index++) {
            int value = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (value != 0) return value;
        }
        return 0;
    }

    JSONObject appUpdate() throws Exception {
        JSONObject update = fetch(BASE + "android.json");
        if (!update.getString("version").matches("\\d+\\.\\d+\\.\\d+")) {
            throw new IOException("Version invalide");
        }
        checkedUrl(update.getString("url"));
        return update;
    }
}
