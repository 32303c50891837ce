package vip.ntools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    private volatile Headers seenHeaders;
    private volatile String seenMethod;
    private volatile String seenBody;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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

    private JSONObject request(Page page, JSONObject args) throws Exception {
        return page.call("httpRequest", args);
    }

    @Test
    public void getSendsThePageHeadersButNotTheReservedOrEmptyOnes() throws Exception {
        JSONObject headers = new JSONObject().put("X-Token", "abc").put("X-Empty", "")
                .put("Host", "evil.example").put("Content-Length", "99").put("Connection", "close")
                .put("Accept-Encoding", "br");
        JSONObject reply = request(new Page(), new JSONObject().put("url", " " + base + "/get ").put("headers", headers));
        JSONObject data = reply.getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        assertTrue(data.getBoolean("ok"));
        assertEquals("echo /get", data.getString("body"));
        assertEquals("text/plain; charset=utf-8", data.getString("contentType"));
        assertTrue(data.getLong("ms") >= 0);
        assertEquals("GET", seenMethod);
        assertEquals("abc", seenHeaders.getFirst("X-Token"));
        assertFalse(seenHeaders.containsKey("X-Empty"));
        assertNotEquals("evil.example", seenHeaders.getFirst("Host"));
        assertNull(seenHeaders.getFirst("Content-Length"));
        assertNotEquals("close", seenHeaders.getFirst("Connection"));
        assertNotEquals("br", seenHeaders.getFirst("Accept-Encoding"));
    }

    @Test
    public void postMethodsSendTheBodyWithTheirContentTypes() throws Exception {
        Page page = new Page();
        request(page, new JSONObject().put("url", base + "/post").put("method", "post").put("body", "a=1")
                .put("headers", new JSONObject().put("Content-Type", "text/plain; charset=UTF-8")));
        assertEquals("POST", seenMethod);
        assertEquals("a=1", seenBody);
        assertEquals("text/plain; charset=UTF-8", seenHeaders.getFirst("Content-Type"));

        request(page, new JSONObject().put("url", base + "/post").put("method", "POST").put("body", "{}"));
        assertEquals("application/json; charset=UTF-8", seenHeaders.getFirst("Content-Type"));
        assertEquals("{}", seenBody);

        request(page, new JSONObject().put("url", base + "/post").put("method", "POST_JSON").put("body", "[1]"));
        assertEquals("POST", seenMethod);
        assertEquals("application/json; charset=UTF-8", seenHeaders.getFirst("Content-Type"));

        request(page, new JSONObject().put("url", base + "/post").put("method", "POST_FORM").put("body", "b=2"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", seenHeaders.getFirst("Content-Type"));
        assertEquals("b=2", seenBody);
    }

    @Test
    public void failuresAnswerWithTheirCodes() throws Exception {
        Page page = new Page();
        JSONObject missing = request(page, new JSONObject().put("url", base + "/missing")).getJSONObject("data");
        assertEquals(404, missing.getInt("status"));
        assertFalse(missing.getBoolean("ok"));

        assertEquals("NATIVE_HTTP_URL", request(page, new JSONObject().put("url", "ftp://127.0.0.1/x")).getString("code"));

        long start = System.currentTimeMillis();
        JSONObject slow = request(page, new JSONObject().put("url", base + "/slow").put("timeoutMs", 100));
        assertEquals("NATIVE_HTTP_TIMEOUT", slow.getString("code"));
        assertTrue(System.currentTimeMillis() - start >= 2000);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject closed = request(page, new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/"));
        assertEquals("NATIVE_HTTP_CONNECT", closed.getString("code"));
    }
}
