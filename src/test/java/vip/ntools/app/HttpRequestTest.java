/*
 * Runs httpRequest against a local JDK HttpServer. The server records the last request's method,
 * headers and body and answers "echo <path>". Each test then checks both the reply the page got
 * and what actually went over the wire, covering header filtering, POST content types and each
 * failure code.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static vip.ntools.app.Page.json;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    /**
     * volatile because the handler writes these on server threads while tests read them on the
     * test thread.
     */
    private volatile Headers seenHeaders;
    private volatile String seenMethod;
    private volatile String seenBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port that was assigned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so the 3 s sleep on /slow holds only its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            seenHeaders = exchange.getRequestHeaders();
            seenMethod = exchange.getRequestMethod();
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = ("echo " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private final Page page = new Page();

    private JSONObject request(Object... args) throws Exception {
        return page.call("httpRequest", json(args));
    }

    @Test
    public void getSendsThePageHeadersButNotTheReservedOrEmptyOnes() throws Exception {
        // The url is padded with spaces, so the call must trim it. The headers mix one normal
        // header, one empty one, and four the client must not let the page set.
        JSONObject data = request("url", " " + base + "/get ", "headers", json("X-Token", "abc", "X-Empty", "",
                "Host", "evil.example", "Content-Length", "99", "Connection", "close", "Accept-Encoding", "br")).getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        assertTrue(data.getBoolean("ok"));
        assertEquals("echo /get", data.getString("body"));
        assertEquals("text/plain; charset=utf-8", data.getString("contentType"));
        assertTrue(data.getLong("ms") >= 0);
        assertEquals("GET", seenMethod);
        assertEquals("abc", seenHeaders.getFirst("X-Token"));
        assertFalse(seenHeaders.containsKey("X-Empty"));
        // Reserved headers are checked only for not carrying the page's values, since the client
        // sets its own.
        assertNotEquals("evil.example", seenHeaders.getFirst("Host"));
        assertNull(seenHeaders.getFirst("Content-Length"));
        assertNotEquals("close", seenHeaders.getFirst("Connection"));
        assertNotEquals("br", seenHeaders.getFirst("Accept-Encoding"));
    }

    private void assertPosted(String body, String contentType) {
        assertEquals("POST", seenMethod);
        assertEquals(body, seenBody);
        assertEquals(contentType, seenHeaders.getFirst("Content-Type"));
    }

    @Test
    public void postMethodsSendTheBodyWithTheirContentTypes() throws Exception {
        String url = base + "/post";
        // Lowercase "post" is accepted, and an explicit Content-Type from the page takes
        // precedence over the default.
        request("url", url, "method", "post", "body", "a=1", "headers", json("Content-Type", "text/plain; charset=UTF-8"));
        assertPosted("a=1", "text/plain; charset=UTF-8");
        // Plain POST defaults to JSON, the same as POST_JSON.
        request("url", url, "method", "POST", "body", "{}");
        assertPosted("{}", "application/json; charset=UTF-8");
        request("url", url, "method", "POST_JSON", "body", "[1]");
        assertPosted("[1]", "application/json; charset=UTF-8");
        request("url", url, "method", "POST_FORM", "body", "b=2");
        assertPosted("b=2", "application/x-www-form-urlencoded; charset=UTF-8");
    }

    @Test
    public void failuresAnswerWithTheirCodes() throws Exception {
        JSONObject missing = request("url", base + "/missing").getJSONObject("data");
        assertEquals(404, missing.getInt("status"));
        // A 404 still comes back as a data reply with ok false, not as an error code.
        assertFalse(missing.getBoolean("ok"));
        assertEquals("NATIVE_HTTP_URL", request("url", "ftp://127.0.0.1/x").getString("code"));

        long start = System.currentTimeMillis();
        assertEquals("NATIVE_HTTP_TIMEOUT", request("url", base + "/slow", "timeoutMs", 100).getString("code"));
        // The 100 ms requested is not used as given: the timeout takes at least 2 s, yet still
        // fires before the 3 s reply from /slow.
        assertTrue(System.currentTimeMillis() - start >= 2000);

        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("NATIVE_HTTP_CONNECT", request("url", "http://127.0.0.1:" + closedPort + "/").getString("code"));
    }
}
