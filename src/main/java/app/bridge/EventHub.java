/*
 * Back-press callback, enabled from construction, that moves the WebView one page back in its
 * history and finishes the activity once there is no history left.
 */
package app.bridge;

import androidx.activity.OnBackPressedCallback;

import vip.ntools.app.MainActivity;

public final class EventHub extends OnBackPressedCallback {
    public int mode;
    public Object owner;

    public EventHub(boolean enabled) {
        super(enabled);
    }

    public EventHub(MainActivity activity) {
        this(true);
        this.mode = 0;
        this.owner = activity;
    }

    // 网页有历史时后退，否则结束 Activity
    @Override
    public void handleOnBackPressed() {
        MainActivity activity = (MainActivity) this.owner;
        if (activity.getWebView().canGoBack()) {
            activity.getWebView().goBack();
        } else {
            activity.finish();
        }
    }
}
