/*
 * Exposes an object to page script under the name NToolsNative. Three getters answer
 * synchronously. postMessage takes a JSON request {id, action, args}, handles it on the UI thread,
 * and answers later through MainActivity.sendSuccess or sendError. Slow actions are handed to a
 * new thread or to the lazily built auth, file and update helpers, which reply later with the same
 * id.
 */
package vip.ntools.app;

import app.bridge.BackgroundTask;
import app.bridge.FileSaverKt;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class NToolsHost {
    private final MainActivity activity;

    public NToolsHost(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    /**
     * Static entry point used by the lambda posted from postMessage.
     */
    public static void handleMessage(NToolsHost host, String raw) {
        processMessage(host, raw);
    }

    @JavascriptInterface
    public final String getDeviceId() {
        return this.activity.getNativeDeviceId();
    }

    @JavascriptInterface
    public final String getAppVersionName() {
        return "2.7.1";
    }

    @JavascriptInterface
    public final int getAppVersionCode() {
        return 270100;
    }

    @JavascriptInterface
    public final void postMessage(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        // Bridge methods are called off the UI thread, so the work is posted and the call returns
        // immediately. The answer arrives later through dispatchToWeb.
        this.activity.runOnUiThread(() -> handleMessage(this, raw));
    }

    private static final void processMessage(NToolsHost host, String raw) {
        String error;
        Intrinsics.checkNotNullParameter(raw, "raw");
        try {
            JSONObject message = new JSONObject(raw);
            // optString returns "" for a missing key. A message without an action falls to the
            // default branch, and a missing id is echoed back as "".
            String id = message.optString("id");
            String action = message.optString("action");
            JSONObject args = message.optJSONObject("args");
            // An empty args object lets every handler call optString without null checks.
            if (args == null) {
                args = new JSONObject();
            }
            if (action != null) {
                switch (action) {
                    case "exitApp":
                        Intrinsics.checkNotNull(id);
                        JSONObject exited = new JSONObject().put("ok", true);
                        Intrinsics.checkNotNullExpressionValue(exited, "put(...)");
                        // The reply is sent first, then the activity finishes.
                        host.activity.sendSuccess(exited, id);
                        host.activity.finish();
                        return;
                    case "getAppVersion":
                        Intrinsics.checkNotNull(id);
                        JSONObject version = new JSONObject().put("versionName", "2.7.1").put("versionCode", 270100);
                        Intrinsics.checkNotNullExpressionValue(version, "put(...)");
                        host.activity.sendSuccess(version, id);
                        return;
                    case "getDeviceId":
                        Intrinsics.checkNotNull(id);
                        JSONObject deviceId = new JSONObject().put("deviceId", host.activity.getNativeDeviceId());
                        Intrinsics.checkNotNullExpressionValue(deviceId, "put(...)");
                        host.activity.sendSuccess(deviceId, id);
                        return;
                    case "httpRequest":
                        Intrinsics.checkNotNull(id);
                        // Runs on a new thread; BackgroundTask sends the reply itself.
                        new Thread(new BackgroundTask(args, host.activity, id, 0)).start();
                        return;
                    case "openExternalUrl":
                        String url = args.optString("url");
                        Intrinsics.checkNotNull(url);
                        // A blank URL is not opened, but the success reply below is still sent.
                        // The reply is also sent when openExternal finds no app.
                        if (!StringsKt.isBlank(url)) {
                            Uri uri = Uri.parse(url);
                            Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                            host.activity.openExternal(uri);
                        }
                        Intrinsics.checkNotNull(id);
                        JSONObject opened = new JSONObject().put("opened", true);
                        Intrinsics.checkNotNullExpressionValue(opened, "put(...)");
                        host.activity.sendSuccess(opened, id);
                        return;
                    case "qqLogin":
                        QQAuthManager qqAuthManager = (QQAuthManager) host.activity.qqAuthManagerLazy.getValue();
                        Intrinsics.checkNotNull(id);
                        // Only starts login; the reply comes later from the manager or its
                        // listener.
                        qqAuthManager.login(args, id);
                        return;
                    case "saveBase64File":
                        Intrinsics.checkNotNull(id);
                        FileSaverKt.saveBase64File(host.activity, args, id);
                        return;
                    case "updateApk":
                        UpdateManager updateManager = (UpdateManager) host.activity.updateManagerLazy.getValue();
                        Intrinsics.checkNotNull(id);
                        updateManager.downloadAndInstall(args, id);
                        return;
                    default:
                        // Any unlisted action gets an UNKNOWN_ACTION error that names it.
                        error = "未知的原生操作：" + action;
                        Intrinsics.checkNotNull(id);
                        host.activity.sendError(id, "UNKNOWN_ACTION", error);
                        return;
                }
            }
            error = "未知的原生操作：" + action;
            Intrinsics.checkNotNull(id);
            host.activity.sendError(id, "UNKNOWN_ACTION", error);
        } catch (Exception ignored) {
        }
    }
}
