/*
 * Handles the web view's browser-level requests for the activity. Every page permission request is
 * refused. File-chooser requests go to the activity's result launcher, and the pending callback is
 * parked on the activity so its result handler can answer it later.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import vip.ntools.app.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams params) {
        // Release any chooser that is still waiting for a result.
        ValueCallback previousCallback = this.activity.uploadCallback;
        if (previousCallback != null) {
            // Passing null ends the earlier chooser so its page is not left waiting, since the
            // activity holds only one callback at a time.
            previousCallback.onReceiveValue(null);
        }
        this.activity.uploadCallback = callback;
        boolean launched = false;
        try {
            this.activity.resultLauncher.launch(params.createIntent());
            launched = true;
            return true;
        } catch (ActivityNotFoundException e) {
            // Clearing the callback on failure keeps a later result from reaching this request.
            this.activity.uploadCallback = null;
            return launched;
        }
    }
}
