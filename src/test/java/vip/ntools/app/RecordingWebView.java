/*
 * Replaces Robolectric's WebView shadow so that every script passed to evaluateJavascript is
 * recorded in order, then handed on unchanged. Tests can then look for one callback script among
 * many.
 */
package vip.ntools.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the app evaluates and not just the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * A copy-on-write list lets readers iterate while new scripts are added, without a
     * ConcurrentModificationException.
     */
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
