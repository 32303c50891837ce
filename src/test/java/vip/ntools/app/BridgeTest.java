package vip.ntools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void appVersionFromCallAndGetters() throws Exception {
        Page page = new Page();
        JSONObject reply = page.call("getAppVersion", new JSONObject());
        assertTrue(reply.getBoolean("ok"));
        assertEquals("2.7.1", reply.getJSONObject("data").getString("versionName"));
        assertEquals(270100, reply.getJSONObject("data").getInt("versionCode"));
        assertEquals("2.7.1", page.host.getAppVersionName());
        assertEquals(270100, page.host.getAppVersionCode());
    }

    @Test
    public void deviceIdIsOneUuidKeptAcrossActivities() throws Exception {
        Page page = new Page();
        String id = page.call("getDeviceId", new JSONObject()).getJSONObject("data").getString("deviceId");
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, page.host.getDeviceId());
        assertEquals(id, page.call("getDeviceId", new JSONObject()).getJSONObject("data").getString("deviceId"));
        page.controller.pause().stop().destroy();
        assertEquals(id, new Page().host.getDeviceId());
    }

    @Test
    public void exitAppAnswersThenFinishes() throws Exception {
        Page page = new Page();
        JSONObject reply = page.call("exitApp", new JSONObject());
        assertTrue(reply.getJSONObject("data").getBoolean("ok"));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void openExternalUrlStartsAViewIntentUnlessBlank() throws Exception {
        Page page = new Page();
        JSONObject reply = page.call("openExternalUrl", new JSONObject().put("url", "https://other.example/x"));
        assertTrue(reply.getJSONObject("data").getBoolean("opened"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/x", intent.getDataString());

        reply = page.call("openExternalUrl", new JSONObject().put("url", "  "));
        assertTrue(reply.getJSONObject("data").getBoolean("opened"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void unknownActionAndMalformedMessage() throws Exception {
        Page page = new Page();
        JSONObject reply = page.call("fly", new JSONObject());
        assertFalse(reply.getBoolean("ok"));
        assertEquals("UNKNOWN_ACTION", reply.getString("code"));
        assertEquals("未知的原生操作：fly", reply.getString("error"));

        Page fresh = new Page();
        fresh.host.postMessage("not json");
        Page.waitFor(() -> true);
        assertNull(fresh.script());
        assertFalse(fresh.activity.isFinishing());
    }
}
