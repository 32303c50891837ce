package vip.ntools.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity as its page does: bridge calls in, the page's last script out. */
final class Page {
    private static final String REPLY = "window.NToolsHost.onmessage({data:";
    private static int nextId;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ShadowWebView webView = shadowOf(activity.getWebView());
    final NToolsHost host = (NToolsHost) webView.getJavascriptInterface("NToolsNative");

    /** Posts {"id","action","args"} and waits for the reply with that id. */
    JSONObject call(String action, JSONObject args) throws Exception {
        String id = "call-" + (++nextId);
        host.postMessage(new JSONObject().put("id", id).put("action", action).put("args", args).toString());
        return waitFor(() -> {
            JSONObject reply = reply();
            return reply != null && id.equals(reply.optString("id")) ? reply : null;
        });
    }

    /** The last message sent to window.NToolsHost.onmessage, or null when the last script was another. */
    JSONObject reply() throws Exception {
        String script = script();
        if (script == null || !script.contains(REPLY)) {
            return null;
        }
        String quoted = script.substring(script.indexOf(REPLY) + REPLY.length(), script.lastIndexOf("});"));
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    String script() {
        return webView.getLastEvaluatedJavascript();
    }

    interface Check<T> {
        T get() throws Exception;
    }

    /** Runs the main looper until check answers, for up to 20 seconds. */
    static <T> T waitFor(Check<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            Thread.sleep(10);
        }
    }
}
