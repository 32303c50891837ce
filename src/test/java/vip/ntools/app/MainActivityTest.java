/*
 * Smoke test that a freshly set-up MainActivity loads the remote start page with the loading
 * overlay showing, the error overlay hidden, and an NToolsHost bound as NToolsNative.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheRemotePageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof NToolsApplication);
        ShadowWebView webView = shadowOf(activity.getWebView());
        // The remote URL is expected because WebBundle.decrypt always throws and MainActivity then
        // falls back to it.
        assertEquals("https://webapp.example/app/", webView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertTrue(webView.getJavascriptInterface("NToolsNative") instanceof NToolsHost);
        System.out.println("MainActivity loaded " + webView.getLastLoadedUrl());
    }
}
