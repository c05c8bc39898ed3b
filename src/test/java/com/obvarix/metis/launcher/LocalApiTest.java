package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class LocalApiTest extends ServiceHost {
    String bearer() {
        return "Authorization: Bearer " + service.store.prefs.getString("api_key", "") + "\r\n";
    }

    /** Sends one raw HTTP request to the local API and returns the whole response. */
    static String call(String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 17864)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads until the stream ends, so each call depends on the server closing
            // the connection after one response.
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    String post(String headers, String body) throws Exception {
        int length = body.getBytes(StandardCharsets.UTF_8).length;
        // Content-Length counts UTF-8 bytes rather than characters, so "é" counts as 2.
        return call("POST /v1/chat/completions HTTP/1.1\r\n" + headers + "Content-Length: " + length + "\r\n\r\n" + body);
    }

    static int code(String response) {
        // "HTTP/1.1 200 OK" splits on spaces into "HTTP/1.1", "200", "OK", so index 1 is the code.
        return Integer.parseInt(response.split(" ")[1]);
    }

    static String body(String response) {
        // The body starts after the first blank line; the +4 skips the "\r\n\r\n".
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void apiListsModelsAndAnswersPlainAndStreamed() throws Exception {
        installed("petit", "1.0.0");
        ModelStore.Model gone = installed("grand", "1.0.0");
        installed("petit", "1.1.0");
        // grand's file is deleted and petit has two versions, so the list holds a single "petit":
        // only models with a file are listed, each id once.
        assertTrue(new File(service.store.root, gone.file()).delete());
        service.api(true);
        assertEquals("API locale active sur 127.0.0.1:17864", LauncherService.status);

        String models = call("GET /v1/models HTTP/1.1\r\n" + bearer() + "\r\n");
        assertEquals(200, code(models));
        assertEquals("{\"object\":\"list\",\"data\":[{\"id\":\"petit\",\"object\":\"model\",\"owned_by\":\"local\"}]}", body(models));

        String messages = "\"messages\":[{\"role\":\"user\",\"content\":\"Bonjour\"}]";
        JSONObject plain = new JSONObject(body(post(bearer(), "{\"model\":\"petit\"," + messages + "}")));
        assertEquals("chat.completion", plain.getString("object"));
        assertEquals("Tu as écrit : Bonjour", plain.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));

        finish();
        String stream = body(post(bearer(), "{\"stream\":true," + messages + "}"));
        // Streaming sends one "data:" event with the whole reply, then "data: [DONE]".
        assertTrue(stream.startsWith("data: {") && stream.endsWith("\n\ndata: [DONE]\n\n"));
        // Skips the six characters of "data: " and reads up to the event's blank line.
        JSONObject chunk = new JSONObject(stream.substring(6, stream.indexOf("\n\n")));
        assertEquals("Tu as écrit : Bonjour", chunk.getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"));

        service.api(false);
        assertTrue(refused());
    }

    /** A connection racing the close may still be served once, so this retries for a while. */
    static boolean refused() throws Exception {
        for (int attempt = 0; attempt < 50; attempt++) {
            try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 17864)) {
                // Fifty attempts 20 ms apart give the server about a second to close the port.
                Thread.sleep(20);
            } catch (ConnectException expected) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void takenPortTurnsTheApiOff() throws Exception {
        // The port is held while api(true) runs, so the API fails to start, reports it in status
        // and stores api=false.
        try (ServerSocket taken = new ServerSocket(17864, 1, InetAddress.getByName("127.0.0.1"))) {
            service.api(true);
        }
        assertTrue(LauncherService.status.startsWith("API indisponible : "));
        assertFalse(service.store.prefs.getBoolean("api", true));
    }

    @Test
    public void apiRefusals() throws Exception {
        installed("petit", "1.0.0");
        service.api(true);
        String user = "\"messages\":[{\"role\":\"user\",\"content\":\"Bonjour\"}]";
        // An Origin header is refused with 403 even with a valid key.
        assertEquals(403, code(call("GET /v1/models HTTP/1.1\r\nOrigin: http://localhost\r\n" + bearer() + "\r\n")));
        assertEquals(401, code(call("GET /v1/models HTTP/1.1\r\nAuthorization: Bearer faux\r\n\r\n")));
        assertEquals(404, code(call("GET /v1/autre HTTP/1.1\r\n" + bearer() + "\r\n")));
        // A POST without Content-Length and one announcing 70000 bytes both get 413.
        assertEquals(413, code(call("POST /v1/chat/completions HTTP/1.1\r\n" + bearer() + "\r\n")));
        assertEquals(413, code(call("POST /v1/chat/completions HTTP/1.1\r\n" + bearer() + "Content-Length: 70000\r\n\r\n")));
        assertEquals(400, code(post(bearer(), "{pas du json")));
        assertEquals(400, code(post(bearer(), "{\"model\":\"autre\"," + user + "}")));
        assertEquals(400, code(post(bearer(), "{\"messages\":[{\"role\":\"tool\",\"content\":\"x\"}]}")));
        assertEquals(400, code(post(bearer(), "{\"max_tokens\":0," + user + "}")));
        // max_tokens values 0 and 513 are both refused with 400.
        assertEquals(400, code(post(bearer(), "{\"max_tokens\":513," + user + "}")));

        LauncherService.listener = () -> { };
        service.send("Cherche Paris");
        ServiceHost.until(() -> !LauncherService.searchRequest.isEmpty());
        // A completion while a chat reply waits for search consent is refused with 409.
        assertEquals(409, code(post(bearer(), "{" + user + "}")));
    }
}
