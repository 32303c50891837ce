/*
 * Test driver shared by the app tests. It sets up MainActivity, gets its NToolsHost and the
 * recording WebView shadow, posts bridge messages as the page would, and reads replies from the
 * scripts evaluated in the WebView. Replies are matched by call id, and waitFor pumps the main
 * looper while polling.
 */
package vip.ntools.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Drives MainActivity as its page does: bridge calls in, the scripts the page is sent out. */
final class Page {
    /**
     * Every reply is sent as a call to this handler, with the message passed as a JSON string
     * literal.
     */
    private static final String REPLY = "window.NToolsHost.onmessage({data:";
    /**
     * Static, so ids stay unique across all Pages in the same JVM.
     */
    private static int nextId;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView view = activity.getWebView();
    final RecordingWebView webView = Shadow.extract(view);
    final NToolsHost host = (NToolsHost) webView.getJavascriptInterface("NToolsNative");
    private final List<String> scripts = webView.scripts;
    private int taken;

    /** Posts {"id","action","args"} and waits for the reply with that id. */
    JSONObject call(String action, JSONObject args) throws Exception {
        String id = "call-" + (++nextId);
        host.postMessage(json("id", id, "action", action, "args", args).toString());
        // Scripts before the matching one, including replies to other ids, fall behind taken and
        // are not offered again.
        return message(next(script -> script.contains(REPLY) && id.equals(message(script).optString("id"))));
    }

    /** Waits for the first script, after those already taken, that check accepts, and takes it. */
    String next(Predicate<String> check) throws Exception {
        return waitFor(() -> {
            for (int i = taken; i < scripts.size(); i++) {
                if (check.test(scripts.get(i))) {
                    taken = i + 1;
                    return scripts.get(i);
                }
            }
            return null;
        });
    }

    /** The last message sent to window.NToolsHost.onmessage, or null when none was sent. */
    JSONObject reply() {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(REPLY)) {
                return message(scripts.get(i));
            }
        }
        return null;
    }

    private static JSONObject message(String script) {
        try {
            // Cuts out the argument between the prefix and the last "});". That argument is a JSON
            // string, which JSONTokener decodes once before it is parsed as the object.
            String quoted = script.substring(script.indexOf(REPLY) + REPLY.length(), script.lastIndexOf("});"));
            return new JSONObject((String) new JSONTokener(quoted).nextValue());
        } catch (Exception e) {
            // A script of any unexpected shape fails the test, with the script as the message.
            throw new AssertionError(script, e);
        }
    }

    /** A JSON object of the given names and values, in turn. */
    static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        // Names and values alternate; an odd count fails on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static void assertError(String code, String message, JSONObject reply) throws Exception {
        // Joining the code and the message makes a failure show both at once.
        Assert.assertEquals(code + ": " + message, reply.getString("code") + ": " + reply.getString("error"));
    }

    String script() {
        return webView.getLastEvaluatedJavascript();
    }

    /** Runs the main looper until check answers, for up to 20 seconds. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets work posted to the main thread, such as replies, run before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            // A short pause so work on other threads, such as HTTP calls, can finish.
            Thread.sleep(10);
        }
    }
}
