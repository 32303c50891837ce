/*
 * Bridge tests run through Page. Each test sends an action as the page would, then checks the
 * reply's data or how the activity reacts. They cover version info, the persisted device id, exit,
 * external links and bad input.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vip.ntools.app.Page.assertError;
import static vip.ntools.app.Page.json;

import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Page page = new Page();

    /**
     * Returns only the reply's data object and fails if the reply has none.
     */
    private JSONObject data(String action, Object... args) throws Exception {
        return page.call(action, json(args)).getJSONObject("data");
    }

    @Test
    public void appVersionFromCallAndGetters() throws Exception {
        assertEquals(json("versionName", "2.7.1", "versionCode", 270100).toString(), data("getAppVersion").toString());
        assertEquals("2.7.1", page.host.getAppVersionName());
        assertEquals(270100, page.host.getAppVersionCode());
    }

    @Test
    public void deviceIdIsOneUuidKeptAcrossActivities() throws Exception {
        String id = data("getDeviceId").getString("deviceId");
        // Round-tripping through UUID checks that the id is in canonical UUID text form.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, page.host.getDeviceId());
        assertEquals(id, data("getDeviceId").getString("deviceId"));
        page.controller.pause().stop().destroy();
        // A fresh Page, created after the first activity is destroyed, still reads the same id, so
        // the id outlives the activity.
        assertEquals(id, new Page().host.getDeviceId());
    }

    @Test
    public void exitAppAnswersThenFinishes() throws Exception {
        assertTrue(data("exitApp").getBoolean("ok"));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void openExternalUrlStartsAViewIntentUnlessBlank() throws Exception {
        assertTrue(data("openExternalUrl", "url", "https://other.example/x").getBoolean("opened"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/x", intent.getDataString());

        // A blank url still answers opened true but starts nothing.
        assertTrue(data("openExternalUrl", "url", "  ").getBoolean("opened"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void unknownActionAndMalformedMessage() throws Exception {
        page.host.postMessage("not json");
        // A check that always answers runs the main looper once, which flushes whatever the bad
        // message posted.
        Page.waitFor(() -> true);
        // No script was evaluated, so malformed input gets no reply at all.
        assertNull(page.script());
        assertFalse(page.activity.isFinishing());

        JSONObject reply = page.call("fly", new JSONObject());
        assertFalse(reply.getBoolean("ok"));
        assertError("UNKNOWN_ACTION", "未知的原生操作：fly", reply);
    }
}
