/*
 * Serves a small OpenAI-style HTTP API on loopback port 17864. Local clients can use it to list
 * downloaded models and to request chat completions from the selected model. A daemon thread
 * accepts one connection at a time, handles its single request and closes the socket. The handler
 * checks header size, refuses Origin-bearing requests and checks the bearer key from preferences.
 * It then validates the body and queues generation on the service, waiting for the result through
 * a CompletableFuture.
 */
package com.obvarix.metis.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalApi implements AutoCloseable {
  final LauncherService service;
  final ServerSocket server;
  /**
   * Written by close on another thread and read by the accept loop before each accept.
   */
  volatile boolean closed;
  LocalApi(LauncherService service) throws Exception {
    this.service = service;
    server = new ServerSocket();
    // Binding the fixed port throws from the constructor if it is already taken; the backlog
    // argument asks for 4 queued pending connections.
    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 17864), 4);
    Thread thread = new Thread(this::listen, "metis-loopback");
    // Daemon, so the listener never keeps the JVM alive on its own.
    thread.setDaemon(true);
    thread.start();
  }
  void listen() {
    while (!closed) {
      // Requests run serially on this one thread; try-with-resources closes each socket after its
      // reply, and any exception, including accept failing once closed, is swallowed before the
      // loop rechecks closed.
      try (Socket socket = server.accept()) {
        // Bounds how long a silent client can block reads on the single handler thread.
        socket.setSoTimeout(5000);
        handle(socket);
      } catch (Exception ignored) {
      }
    }
  }
  void handle(Socket socket) throws Exception {
    InputStream input = socket.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] end = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    // Read the header block byte by byte until the blank line that ends it.
    int matched = 0;
    // matched counts consecutive bytes matching CRLFCRLF; a mismatching '\r' restarts at 1, so
    // "\r\n\r\r\n\r\n" still ends after its final '\n'.
    for (int next; (next = input.read()) != -1; ) {
      out.write(next);
      if (out.size() > 16_384) {
        reply(socket, 413, new JSONObject().put("error", "headers too large"), false);
        return;
      }
      if (next == end[matched]) matched++;
      else matched = next == end[0] ? 1 : 0;
      if (matched == end.length) break;
    }
    // ISO-8859-1 maps each byte to one char, so header bytes decode without errors.
    String[] lines = out.toString(StandardCharsets.ISO_8859_1.name()).split("\r\n");
    // Any query string stays in the path, so "/v1/models?x" falls through to 404.
    String[] requestLine = lines[0].split(" ");
    if (requestLine.length != 3) {
      reply(socket, 400, new JSONObject().put("error", "invalid request"), false);
      return;
    }
    Map<String, String> headers = new HashMap<>();
    for (int i = 1; i < lines.length; i++) {
      // colon > 0 skips lines without a header name; a repeated header keeps its last value.
      int colon = lines[i].indexOf(':');
      if (colon > 0)
        headers.put(
            lines[i].substring(0, colon).toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
    }
    // Browsers attach Origin to cross-origin fetches and to POSTs from web pages, so any request
    // carrying it is refused.
    if (headers.containsKey("origin")) {
      reply(socket, 403, new JSONObject().put("error", "browser origins refused"), false);
      return;
    }
    // Constant-time comparison of the bearer token.
    byte[] expected =
        ("Bearer " + service.store.prefs.getString("api_key", "")).getBytes(StandardCharsets.UTF_8);
    byte[] received = headers.getOrDefault("authorization", "").getBytes(StandardCharsets.UTF_8);
    if (!MessageDigest.isEqual(expected, received)) {
      reply(socket, 401, new JSONObject().put("error", "invalid API key"), false);
      return;
    }
    if (requestLine[0].equals("GET") && requestLine[1].equals("/v1/models")) {
      JSONArray models = new JSONArray();
      Set<String> seen = new HashSet<>();
      // Lists installed models for which store.present holds, each id once.
      for (ModelStore.Model model : service.store.installed())
        if (service.store.present(model) && seen.add(model.id))
          models.put(
              new JSONObject().put("id", model.id).put("object", "model").put("owned_by", "local"));
      reply(socket, 200, new JSONObject().put("object", "list").put("data", models), false);
      return;
    }
    if (!requestLine[0].equals("POST") || !requestLine[1].equals("/v1/chat/completions")) {
      reply(socket, 404, new JSONObject().put("error", "not found"), false);
      return;
    }
    int length = -1;
    try {
      // A missing or unparsable Content-Length leaves -1, which is refused below together with
      // bodies over 64 KiB and any Transfer-Encoding.
      length = Integer.parseInt(headers.getOrDefault("content-length", "-1"));
    } catch (Exception ignored) {
    }
    if (length < 0 || length > 64 * 1024 || headers.containsKey("transfer-encoding")) {
      reply(socket, 413, new JSONObject().put("error", "invalid body size"), false);
      return;
    }
    byte[] body = new byte[length];
    int read = 0;
    for (; read < length; ) {
      // read may return fewer bytes than asked, so it loops until the body is full.
      int count = input.read(body, read, length - read);
      if (count == -1) break;
      read += count;
    }
    // If the stream ends early, no reply is sent and listen closes the socket.
    if (read != length) return;
    JSONObject request;
    try {
      request = new JSONObject(new String(body, StandardCharsets.UTF_8));
    } catch (Exception e) {
      reply(socket, 400, new JSONObject().put("error", "invalid JSON"), false);
      return;
    }
    ModelStore.Model model = service.store.selected();
    // An absent "model" defaults to the selected id, so only a different name is refused.
    if (model == null || !request.optString("model", model.id).equals(model.id)) {
      reply(
          socket,
          400,
          new JSONObject().put("error", "select and download this model in Métis first"),
          false);
      return;
    }
    JSONArray messages = request.optJSONArray("messages");
    // The token budget defaults to 160 and must lie in 1..512.
    int maxTokens = request.optInt("max_tokens", 160);
    if (messages == null
        || messages.length() == 0
        || messages.length() > 100
        || maxTokens < 1
        || maxTokens > 512) {
      reply(socket, 400, new JSONObject().put("error", "invalid messages or token budget"), false);
      return;
    }
    // Each message must be an object with role system, user or assistant and string content;
    // content arrays are refused.
    for (int i = 0; i < messages.length(); i++) {
      JSONObject message = messages.optJSONObject(i);
      String role = message == null ? "" : message.optString("role");
      if (message == null
          || (!role.equals("system")
              && !role.equals("user")
              && !role.equals("assistant"))
          || !(message.opt("content") instanceof String)) {
        reply(
            socket,
            400,
            new JSONObject().put("error", "text system/user/assistant messages required"),
            false);
        return;
      }
    }
    CompletableFuture<JSONObject> result = new CompletableFuture<>();
    // A false return from submit is answered with 409; the task completes the future for this
    // waiting thread and rethrows so the service sees failures too.
    if (!service.submit(
        false,
        () -> {
          try {
            JSONObject generated =
                service.engine.chat(
                    messages,
                    maxTokens,
                    ignored -> service.store.prefs.getBoolean("wikipedia", false));
            result.complete(generated);
            LauncherService.status = "Réponse API terminée";
          } catch (Exception e) {
            result.completeExceptionally(e);
            throw e;
          }
        })) {
      reply(socket, 409, new JSONObject().put("error", "model busy"), false);
      return;
    }
    try {
      // Waits at most 180 seconds; the socket timeout only affects reads.
      JSONObject generated = result.get(180, TimeUnit.SECONDS);
      // With stream set, the whole text goes out as one SSE chunk under "delta", followed by
      // [DONE].
      boolean stream = request.optBoolean("stream");
      JSONObject choice = new JSONObject().put("index", 0).put("finish_reason", "stop");
      choice.put(
          stream ? "delta" : "message",
          new JSONObject().put("role", "assistant").put("content", generated.getString("text")));
      reply(
          socket,
          200,
          new JSONObject()
              .put("id", "chatcmpl-" + UUID.randomUUID())
              .put("object", stream ? "chat.completion.chunk" : "chat.completion")
              .put("model", model.id)
              .put("choices", new JSONArray().put(choice)),
          stream);
    } catch (Exception e) {
      // On timeout the running generation is cancelled; any failure yields 500.
      if (e instanceof TimeoutException) service.cancel();
      reply(socket, 500, new JSONObject().put("error", "local generation failed"), false);
    }
  }
  static void reply(Socket socket, int code, JSONObject payload, boolean sse) throws IOException {
    // The body is encoded first so its byte length can fill Content-Length; the reason phrase is
    // always "Response".
    byte[] bytes =
        (sse ? "data: " + payload + "\n\ndata: [DONE]\n\n" : payload.toString())
            .getBytes(StandardCharsets.UTF_8);
    OutputStream output = socket.getOutputStream();
    output.write(
        ("HTTP/1.1 "
                + code
                + " Response\r\n"
                + "Content-Type: "
                + (sse ? "text/event-stream" : "application/json; charset=utf-8")
                + "\r\n"
                + "Content-Length: "
                + bytes.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
    output.write(bytes);
    output.flush();
  }

  @Override
  public void close() {
    // Set before closing the socket so the accept exception this causes ends the loop.
    closed = true;
    try {
      server.close();
    } catch (Exception ignored) {
    }
  }
}
