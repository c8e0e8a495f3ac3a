/*
 * Starts one server for the whole class on a free port, serving both ExampleController and
 * FaultyController. Each test sends real requests through HttpURLConnection and checks the status,
 * content type, body and cookies. Between them the tests cover every binding style, the error
 * statuses and the cookie handling. stopServer shuts the server down after the last test.
 */
package io.github.galrodex.httpserver.embeddedserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.github.galrodex.httpserver.annotations.GET;
import io.github.galrodex.httpserver.annotations.POST;
import io.github.galrodex.httpserver.example.ExampleController;
import io.netty.handler.codec.http.FullHttpRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

public class EmbeddedServerTest {

    /**
     * Adds routes that ExampleController lacks: an unsupported response type, exceptions with and
     * without a message, and a body read inside the handler.
     */
    public static class FaultyController implements Controller {
        @GET(value = "/xml", responseType = "application/xml")
        public String xml(FullHttpRequest request) {
            return "<a/>";
        }

        @GET(value = "/boom", responseType = "text/plain")
        public String boom(FullHttpRequest request) {
            throw new IllegalStateException("boom");
        }

        @GET(value = "/silent", responseType = "text/plain")
        public String silent(FullHttpRequest request) {
            throw new IllegalStateException();
        }

        // reads the request on the executor thread
        @POST(value = "/echo", contentType = "text/plain", responseType = "text/plain")
        public String echo(FullHttpRequest request) {
            return request.content().toString(StandardCharsets.UTF_8);
        }
    }

    private static EmbeddedServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed again at once so
        // the server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .add(new ExampleController())
                .add(new FaultyController());
        builder.setMaxEventExecutors(2);
        server = new EmbeddedServer(builder.build());
        server.start(port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Nothing goes over the wire until a body is written or a response is read, so callers can
     * still set headers on the returned connection, as cookiesAreEchoed does.
     */
    private static HttpURLConnection send(String method, String path, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(5000);
        if (contentType != null)
            connection.setRequestProperty("Content-Type", contentType);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // For status 400 and above, getInputStream throws, so those bodies come from the error
        // stream, which can be null when the body is empty.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null)
            return "";
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next().trim() : "";
        }
    }

    @Test
    public void queryParamsAnswerJsonOrText() throws Exception {
        HttpURLConnection connection = send("GET", "/hello?name=ann", null, null);
        assertEquals("application/json", connection.getContentType());
        JsonObject json = JsonParser.parseString(body(connection)).getAsJsonObject();
        assertEquals("Hello, ann", json.get("greeting").getAsString());
        // A missing name query parameter answers 400.
        assertEquals(400, send("GET", "/hello", null, null).getResponseCode());

        connection = send("GET", "/params?tag=a&tag=b", null, null);
        assertEquals("text/plain", connection.getContentType());
        // All values of a repeated key arrive as one list, and text/plain renders the map with its
        // toString.
        assertEquals("{tag=[a, b]}", body(connection));
    }

    @Test
    public void pathVariablesAreConverted() throws Exception {
        // 9000000000 exceeds the int range, so this checks binding to long, and true checks
        // binding to boolean.
        HttpURLConnection connection = send("GET", "/users/7/9000000000/true/ann", null, null);
        assertEquals("user 7 ann since 9000000000 active", body(connection));
        connection = send("DELETE", "/notes/5", null, null);
        assertEquals(5, JsonParser.parseString(body(connection)).getAsJsonObject().get("deleted").getAsLong());
        // a {name} segment matches one path segment only
        assertEquals(400, send("GET", "/users/7/9000000000/true/ann/x", null, null).getResponseCode());
    }

    @Test
    public void formFieldsReachTheMethod() throws Exception {
        HttpURLConnection connection = send("POST", "/login", "application/x-www-form-urlencoded", "user=ann&age=30");
        assertEquals("ann is 30", body(connection));
        // %26 decodes to &, + decodes to a space, and the second = stays inside the value of user.
        connection = send("POST", "/login", "application/x-www-form-urlencoded", "user=a%26b+c=d&age=30");
        assertEquals("a&b c=d is 30", body(connection));
        // Omitting age answers 400.
        assertEquals(400, send("POST", "/login", "application/x-www-form-urlencoded", "user=ann").getResponseCode());
    }

    @Test
    public void rawBodyArrivesAsJsonTypeOrText() throws Exception {
        // The JSON body binds to Note, and the handler uppercases its title.
        HttpURLConnection connection = send("POST", "/notes", "application/json", "{\"title\":\"todo\",\"text\":\"milk\"}");
        JsonObject json = JsonParser.parseString(body(connection)).getAsJsonObject();
        assertEquals("TODO", json.get("title").getAsString());
        assertEquals("milk", json.get("text").getAsString());

        connection = send("PUT", "/notes/3", "text/plain", "hi there");
        assertEquals("note 3: hi there", body(connection));
        // A charset parameter after the media type still selects the text/plain handler.
        connection = send("PUT", "/notes/3", "text/plain; charset=UTF-8", "hi");
        assertEquals("note 3: hi", body(connection));
        connection = send("POST", "/echo", "text/plain", "echo");
        assertEquals("echo", body(connection));
    }

    @Test
    public void errorPaths() throws Exception {
        // Configuration builds route maps only for GET, POST, PUT and DELETE, so HEAD answers 405,
        // while an unknown path under a known method answers 400.
        assertEquals(405, send("HEAD", "/hello", null, null).getResponseCode());
        assertEquals(400, send("GET", "/nothing", null, null).getResponseCode());
        // a content type that no handler takes
        assertEquals(400, send("POST", "/login", "application/json", "{}").getResponseCode());

        HttpURLConnection connection = send("GET", "/xml", null, null);
        assertEquals(500, connection.getResponseCode());
        // The application/xml response type is expected to give a 500 with this fixed text.
        assertEquals("Unsupported response type", body(connection));
    }

    @Test
    public void handlerExceptionAnswers500WithItsMessage() throws Exception {
        HttpURLConnection connection = send("GET", "/boom", null, null);
        assertEquals(500, connection.getResponseCode());
        assertEquals("boom", body(connection));
        connection = send("GET", "/silent", null, null);
        assertEquals(500, connection.getResponseCode());
        // With no message, the body falls back to the exception's class name.
        assertEquals("java.lang.IllegalStateException", body(connection));
    }

    @Test
    public void cookiesAreEchoed() throws Exception {
        HttpURLConnection connection = send("GET", "/hello?name=ann", null, null);
        // The request is still unsent here, so this header goes out with it, and the server's only
        // Set-Cookie echoes it back.
        connection.setRequestProperty("Cookie", "session=abc");
        assertEquals(Arrays.asList("session=abc"), connection.getHeaderFields().get("set-cookie"));

        List<String> cookies = send("GET", "/hello?name=ann", null, null).getHeaderFields().get("set-cookie");
        // Without a Cookie header, two default cookies come back; comparing them as sets ignores
        // their order.
        assertEquals(new HashSet<>(Arrays.asList("key1=value1", "key2=value2")), new HashSet<>(cookies));
    }
}
