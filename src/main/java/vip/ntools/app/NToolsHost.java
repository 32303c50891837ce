package vip.ntools.app;

import B.n_2;

import app.bridge.BackgroundTask;
import app.bridge.FileSaverKt;
import app.bridge.HttpClientHolder;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import b1.f_2;

import i1.d;

import java.util.Set;

import org.json.JSONObject;

import p1.t_2;

public final class NToolsHost {
    private final MainActivity activity;

    public NToolsHost(MainActivity activity) {
        f_2.e("activity", activity);
        this.activity = activity;
    }

    public static void handleMessage(NToolsHost host, String raw) {
        processMessage(host, raw);
    }

    @JavascriptInterface
    public final String getDeviceId() {
        return this.activity.getDeviceId();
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
        f_2.e("raw", raw);
        this.activity.runOnUiThread(new n_2(this, 2, raw));
    }

    private static final void processMessage(NToolsHost host, String raw) {
        String command;
        f_2.e("raw", raw);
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
                        f_2.b(id);
                        JSONObject put = new JSONObject().put("ok", true);
                        f_2.d("put(...)", put);
                        host.activity.sendSuccess(put, id);
                        host.activity.finish();
                        return;
                    case "getAppVersion":
                        f_2.b(id);
                        JSONObject put2 = new JSONObject().put("versionName", "2.7.1").put("versionCode", 270100);
                        f_2.d("put(...)", put2);
                        host.activity.sendSuccess(put2, id);
                        return;
                    case "getDeviceId":
                        f_2.b(id);
                        JSONObject put3 = new JSONObject().put("deviceId", host.activity.getDeviceId());
                        f_2.d("put(...)", put3);
                        host.activity.sendSuccess(put3, id);
                        return;
                    case "httpRequest":
                        t_2 t_2Var = HttpClientHolder.CLIENT;
                        f_2.b(id);
                        new Thread(new BackgroundTask(optJSONObject, host.activity, id, 0)).start();
                        return;
                    case "openExternalUrl":
                        String optString = optJSONObject.optString("url");
                        f_2.b(optString);
                        if (!d.N(optString)) {
                            Uri parse = Uri.parse(optString);
                            f_2.d("parse(...)", parse);
                            host.activity.openExternal(parse);
                        }
                        f_2.b(id);
                        JSONObject put4 = new JSONObject().put("opened", true);
                        f_2.d("put(...)", put4);
                        host.activity.sendSuccess(put4, id);
                        return;
                    case "qqLogin":
                        QQAuthManager qQAuthManager = (QQAuthManager) host.activity.qqAuthManagerLazy.a();
                        f_2.b(id);
                        qQAuthManager.login(optJSONObject, id);
                        return;
                    case "saveBase64File":
                        Set allowedTypes = FileSaverKt.ALLOWED_TYPES;
                        f_2.b(id);
                        FileSaverKt.saveBase64File(host.activity, optJSONObject, id);
                        return;
                    case "updateApk":
                        UpdateManager updateManager = (UpdateManager) host.activity.updateManagerLazy.a();
                        f_2.b(id);
                        updateManager.downloadAndInstall(optJSONObject, id);
                        return;
                    default:
                        command = "未知的原生操作：" + action;
                        f_2.b(id);
                        host.activity.sendError(id, "UNKNOWN_ACTION", command);
                        return;
                }
            }
            command = "未知的原生操作：" + action;
            f_2.b(id);
            host.activity.sendError(id, "UNKNOWN_ACTION", command);
        } catch (Exception unused) {
        }
    }
}
