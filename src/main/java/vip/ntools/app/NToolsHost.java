package vip.ntools.app;

import app.bridge.BackgroundTask;
import app.bridge.FileSaverKt;
import app.bridge.HttpClientHolder;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Set;

import org.json.JSONObject;

import okhttp3.OkHttpClient;

public final class NToolsHost {
    private final MainActivity activity;

    public NToolsHost(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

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
        this.activity.runOnUiThread(() -> handleMessage(this, raw));
    }

    private static final void processMessage(NToolsHost host, String raw) {
        String command;
        Intrinsics.checkNotNullParameter(raw, "raw");
        try {
            JSONObject jSONObject = new JSONObject(raw);
            String id = jSONObject.optString("id");
            String action = jSONObject.optString("action");
            JSONObject optJSONObject = jSONObject.optJSONObject("args");
            if (optJSONObject == null) {
                optJSONObject = new JSONObject();
            }
            if (action != null) {
                switch (action) {
                    case "exitApp":
                        Intrinsics.checkNotNull(id);
                        JSONObject put = new JSONObject().put("ok", true);
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        host.activity.sendSuccess(put, id);
                        host.activity.finish();
                        return;
                    case "getAppVersion":
                        Intrinsics.checkNotNull(id);
                        JSONObject put2 = new JSONObject().put("versionName", "2.7.1").put("versionCode", 270100);
                        Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                        host.activity.sendSuccess(put2, id);
                        return;
                    case "getDeviceId":
                        Intrinsics.checkNotNull(id);
                        JSONObject put3 = new JSONObject().put("deviceId", host.activity.getNativeDeviceId());
                        Intrinsics.checkNotNullExpressionValue(put3, "put(...)");
                        host.activity.sendSuccess(put3, id);
                        return;
                    case "httpRequest":
                        OkHttpClient client = HttpClientHolder.CLIENT;
                        Intrinsics.checkNotNull(id);
                        new Thread(new BackgroundTask(optJSONObject, host.activity, id, 0)).start();
                        return;
                    case "openExternalUrl":
                        String optString = optJSONObject.optString("url");
                        Intrinsics.checkNotNull(optString);
                        if (!StringsKt.isBlank(optString)) {
                            Uri parse = Uri.parse(optString);
                            Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
                            host.activity.openExternal(parse);
                        }
                        Intrinsics.checkNotNull(id);
                        JSONObject put4 = new JSONObject().put("opened", true);
                        Intrinsics.checkNotNullExpressionValue(put4, "put(...)");
                        host.activity.sendSuccess(put4, id);
                        return;
                    case "qqLogin":
                        QQAuthManager qQAuthManager = (QQAuthManager) host.activity.qqAuthManagerLazy.getValue();
                        Intrinsics.checkNotNull(id);
                        qQAuthManager.login(optJSONObject, id);
                        return;
                    case "saveBase64File":
                        Set allowedTypes = FileSaverKt.SUPPORTED_CATEGORIES;
                        Intrinsics.checkNotNull(id);
                        FileSaverKt.saveBase64File(host.activity, optJSONObject, id);
                        return;
                    case "updateApk":
                        UpdateManager updateManager = (UpdateManager) host.activity.updateManagerLazy.getValue();
                        Intrinsics.checkNotNull(id);
                        updateManager.downloadAndInstall(optJSONObject, id);
                        return;
                    default:
                        command = "未知的原生操作：" + action;
                        Intrinsics.checkNotNull(id);
                        host.activity.sendError(id, "UNKNOWN_ACTION", command);
                        return;
                }
            }
            command = "未知的原生操作：" + action;
            Intrinsics.checkNotNull(id);
            host.activity.sendError(id, "UNKNOWN_ACTION", command);
        } catch (Exception unused) {
        }
    }
}
