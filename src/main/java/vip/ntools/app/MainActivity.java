package vip.ntools.app;

import A0.r_2;

import B.n_2;

import C.b_2;

import app.bridge.AppWebChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.ChooserResultHandler;
import app.bridge.ClickHandler;
import app.bridge.ConvertFunction;
import app.bridge.DownloadStartListener;
import app.bridge.EventHub;
import app.bridge.ManagerFactory;
import app.bridge.WindowInsetsHandler;

import K.E_2;
import K.P_2;
import K.u0_2;
import K.v0_2;
import K.w0;

import P0.g_2;

import X.D_2;

import a.k_2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.m_2;
import androidx.lifecycle.v_2;

import b1.f_2;

import c.c_2;
import c.e_2;

import g.h;
import g.i;

import i1.a_2;
import i1.d;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import x1.l_2;

public final class MainActivity extends i {
    public static final int DEFAULT_STATE;
    public WebView webView;
    public View loadingOverlay;
    public View errorOverlay;
    public TextView errorText;
    public ValueCallback uploadCallback;
    public long lastEventTime = 0;
    public File localWebDir;
    public r_2 assetLoader;
    public final g_2 qqAuthManagerLazy;
    public final g_2 updateManagerLazy;
    public final c.g_2 resultLauncher;

    static {
        DEFAULT_STATE = 0;
    }

    public MainActivity() {
        d_3.b.e("androidx:appcompat", new g.g_2(this));
        h(new h(this));
        ManagerFactory qqFactory = new ManagerFactory(0, this);
        qqAuthManagerLazy = new g_2(qqFactory);
        ManagerFactory updateFactory = new ManagerFactory(1, this);
        updateManagerLazy = new g_2(updateFactory);

        // 注册 Activity 结果回调
        D_2 contract = new D_2(2);
        ChooserResultHandler callback = new ChooserResultHandler(this);
        k_2 registry = i;
        f_2.e("registry", registry);
        String key = "activity_rq#" + h_2.getAndIncrement();
        f_2.e("key", key);
        v_2 lifecycle = a;
        if (lifecycle.d.compareTo(m_2.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is "
                    + lifecycle.d + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message.toString());
        }
        registry.d(key);
        LinkedHashMap containers = registry.c;
        e_2 container = (e_2) containers.get(key);
        if (container == null) {
            container = new e_2(lifecycle);
        }
        c_2 observer = new c_2(registry, key, callback, contract);
        container.a.a(observer);
        container.b.add(observer);
        containers.put(key, container);
        resultLauncher = new c.g_2(registry, key, contract, 0);
    }

    // 站内链接返回 false 交给 WebView，其余 http(s) 与白名单协议交给外部应用
    public static final boolean interceptNavigation(MainActivity activity, Uri uri) {
        String scheme = uri.getScheme();
        boolean handled = false;
        if (scheme != null) {
            Locale locale = Locale.ROOT;
            String lowerScheme = scheme.toLowerCase(locale);
            f_2.d("toLowerCase(...)", lowerScheme);
            if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
                if (!l_2.j0(new String[]{"tencent", "mqq", "mqqapi", "mqqopensdkapi", "mqqwpa", "mqqbrowser", "mqqgame",
                        "weixin", "alipays", "alipay", "mailto", "tel", "intent"}).contains(lowerScheme)) {
                    return handled;
                }
                activity.openExternal(uri);
            } else {
                String host = uri.getHost();
                String lowerHost;
                if (host != null) {
                    lowerHost = host.toLowerCase(locale);
                    f_2.d("toLowerCase(...)", lowerHost);
                } else {
                    lowerHost = "";
                }
                if (lowerHost.equals("webapp.example") || lowerHost.endsWith(".webapp.example") || lowerHost.equals("127.0.0.1")
                        || lowerHost.equals("localhost") || lowerHost.equals("appassets.androidplatform.net")) {
                    return handled;
                }
                activity.openExternal(uri);
            }
            handled = true;
        }
        return handled;
    }

    public static final void injectNativeInfo(MainActivity activity) {
        String script = "window.__NTOOLS_DEVICE_ID__=" + JSONObject.quote(activity.getDeviceId()) + ";window.__NTOOLS_APP_VERSION__="
                + JSONObject.quote("2.7.1") + ";window.__NTOOLS_VERSION_CODE__=270100;";
        activity.getWebView().evaluateJavascript(script, null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l_2.h0(getWindow(), false);
        getWindow().setStatusBarColor(Color.parseColor("#2C2E43"));
        getWindow().setNavigationBarColor(Color.parseColor("#111318"));
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        G0.e_2 e_2Var = new G0.e_2(decorView);
        int sdk = Build.VERSION.SDK_INT;
        l_2 w0Var;
        if (sdk >= 30) {
            w0 w0Var1 = new w0(window.getInsetsController(), e_2Var);
            w0Var = w0Var1;
            w0Var1.f = window;
        } else {
            w0Var = sdk >= 26 ? new v0_2(window, e_2Var) : new u0_2(window, e_2Var);
        }
        w0Var.g0(false);
        Window window2 = getWindow();
        View decorView2 = getWindow().getDecorView();
        G0.e_2 e_2Var2 = new G0.e_2(decorView2);
        int i = Build.VERSION.SDK_INT;
        l_2 w0Var2;
        if (i >= 30) {
            w0 w0Var3 = new w0(window2.getInsetsController(), e_2Var2);
            w0Var2 = w0Var3;
            w0Var3.f = window2;
        } else {
            w0Var2 = i >= 26 ? new v0_2(window2, e_2Var2) : new u0_2(window2, e_2Var2);
        }
        w0Var2.f0(false);
        setContentView(2131427356);
        View findViewById = findViewById(2131231054);
        WindowInsetsHandler listener = new WindowInsetsHandler(0);
        WeakHashMap weakHashMap = P_2.a;
        E_2.u(findViewById, listener);
        this.webView = (WebView) findViewById(2131231173);
        this.loadingOverlay = findViewById(2131230935);
        this.errorOverlay = findViewById(2131230876);
        this.errorText = (TextView) findViewById(2131230877);
        ((Button) findViewById(2131231048)).setOnClickListener(new ClickHandler(0, this));
        File webDir = new File(getFilesDir(), "web");
        File versionFile = new File(webDir, ".bundle_version");
        // 解密并解压内置网页包；摘要与已解压版本一致时直接沿用
        try {
            InputStream open = getAssets().open("web.bundle");
            byte[] byteArray;
            try {
                f_2.b(open);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, open.available()));
                l_2.k(open, byteArrayOutputStream, 8192);
                byteArray = byteArrayOutputStream.toByteArray();
                f_2.d("toByteArray(...)", byteArray);
            } catch (Throwable th) {
                x1.d.p(open, th);
                throw th;
            }
            x1.d.p(open, null);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
            f_2.b(digest);
            String bundleHash = Q0.h.p0(digest, new ConvertFunction(0));
            boolean upToDate = webDir.isDirectory() && new File(webDir, "index.html").isFile() && versionFile.isFile()
                    && f_2.a(d.W(Y0.l_2.w0(versionFile)).toString(), bundleHash);
            if (!upToDate) {
                byte[] decrypted = x1.d.y(byteArray);
                File tmpDir = new File(getFilesDir(), "web.tmp");
                if (tmpDir.exists()) {
                    Y0.l_2.u0(tmpDir);
                }
                if (!tmpDir.mkdirs()) {
                    throw new IllegalStateException("无法创建网页缓存目录");
                }
                x1.d.i0(decrypted, tmpDir);
                if (!new File(tmpDir, "index.html").isFile()) {
                    throw new IllegalStateException("网页包缺少 index.html");
                }
                if (webDir.exists()) {
                    Y0.l_2.u0(webDir);
                }
                if (!tmpDir.renameTo(webDir)) {
                    Y0.l_2.s0(tmpDir, webDir);
                    Y0.l_2.u0(tmpDir);
                }
                File newVersionFile = new File(webDir, ".bundle_version");
                Charset charset = a_2.a;
                f_2.e("charset", charset);
                FileOutputStream out = new FileOutputStream(newVersionFile);
                try {
                    Y0.l_2.y0(out, bundleHash, charset);
                } catch (Throwable th) {
                    x1.d.p(out, th);
                    throw th;
                }
                x1.d.p(out, null);
            }
        } catch (Exception e) {
            Log.e("NToolsWebBundle", "网页包解密/解压失败", e);
            webDir = null;
        }
        this.localWebDir = webDir;
        if (webDir != null) {
            this.assetLoader = new r_2(webDir);
        }
        WebSettings settings = getWebView().getSettings();
        f_2.d("getSettings(...)", settings);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(1);
        settings.setCacheMode(-1);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setUserAgentString(settings.getUserAgentString() + " NToolsNative/2.6.0");
        if (Build.VERSION.SDK_INT >= 29) {
            b_2.o(settings);
        }
        WebView.setWebContentsDebuggingEnabled(false);
        getWebView().setBackgroundColor(Color.parseColor("#111318"));
        getWebView().addJavascriptInterface(new NToolsHost(this), "NToolsNative");
        getWebView().setWebViewClient(new AppWebViewClient(this));
        getWebView().setWebChromeClient(new AppWebChromeClient(this));
        getWebView().setDownloadListener(new DownloadStartListener(this));
        i().a(this, new EventHub(this));
        loadHomePage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((UpdateManager) this.updateManagerLazy.a()).onResume();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String dataString;
        if (data == null || (dataString = data.getDataString()) == null) {
            dataString = data != null ? data.getAction() : null;
            if (dataString == null) {
                dataString = "null";
            }
        }
        Log.i("NToolsQQ", "MainActivity.onActivityResult request=" + requestCode + " result=" + resultCode + " data=" + dataString);
        if (requestCode != 10001) {
            if (data == null) {
                return;
            }
            String callbackData = data.getDataString();
            if (callbackData == null || !d.G(callbackData, "tencent", false)) {
                return;
            }
        }
        ((QQAuthManager) this.qqAuthManagerLazy.a()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        f_2.e("intent", intent);
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = intent.getData();
        Log.i("NToolsQQ", "onNewIntent action=" + intent.getAction() + " data=" + data);
        boolean z = true;
        String scheme;
        if (data == null || (scheme = data.getScheme()) == null || !i1.l_2.F(scheme, "tencent", false)) {
            z = false;
        }
        if (z) {
            Toast.makeText(this, "QQ 回调已到 MainActivity", 0).show();
            ((QQAuthManager) this.qqAuthManagerLazy.a()).onActivityResult(10001, -1, intent);
        }
    }

    @Override
    public final void onDestroy() {
        ((UpdateManager) this.updateManagerLazy.a()).destroy();
        getWebView().removeJavascriptInterface("NToolsNative");
        getWebView().loadUrl("about:blank");
        getWebView().destroy();
        super.onDestroy();
    }

    public final WebView getWebView() {
        WebView webView = this.webView;
        if (webView != null) {
            return webView;
        }
        f_2.h("webView");
        throw null;
    }

    public final String getDeviceId() {
        String str;
        SharedPreferences sharedPreferences = getSharedPreferences("ntools_native", 0);
        String string = sharedPreferences.getString("device_id", null);
        if (string == null || d.N(string)) {
            str = null;
        } else {
            str = string;
        }
        if (str != null) {
            return str;
        }
        String uuid = UUID.randomUUID().toString();
        f_2.d("toString(...)", uuid);
        sharedPreferences.edit().putString("device_id", uuid).apply();
        return uuid;
    }

    public final void dispatchToWeb(JSONObject payload) {
        String quote = JSONObject.quote(payload.toString());
        final String str = "window.NToolsHost&&window.NToolsHost.onmessage&&window.NToolsHost.onmessage({data:" + quote + "});";
        runOnUiThread(new n_2(this, 1, str));
    }

    public final void openExternal(Uri uri) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addFlags(268435456);
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(this, "未找到可打开该链接的应用", 0).show();
        }
    }

    public final void sendError(String id, String code, String message) {
        try {
            f_2.e("id", id);
            f_2.e("message", message);
            JSONObject put = new JSONObject().put("id", id).put("ok", false).put("code", code).put("error", message);
            f_2.d("put(...)", put);
            dispatchToWeb(put);
        } catch (Throwable th) {
            // JSONException 不在签名中声明，原样抛出
            throw sneakyThrow(th);
        }
    }

    public final void sendSuccess(JSONObject data, String id) throws JSONException {
        f_2.e("id", id);
        JSONObject put = new JSONObject().put("id", id).put("ok", true).put("data", data);
        f_2.d("put(...)", put);
        dispatchToWeb(put);
    }

    public static final void showError(MainActivity activity, String message) {
        View view = activity.loadingOverlay;
        if (view == null) {
            f_2.h("loadingOverlay");
            throw null;
        }
        view.setVisibility(8);
        View view2 = activity.errorOverlay;
        if (view2 == null) {
            f_2.h("errorOverlay");
            throw null;
        }
        view2.setVisibility(0);
        TextView textView = activity.errorText;
        if (textView != null) {
            textView.setText(message);
        } else {
            f_2.h("errorText");
            throw null;
        }
    }

    public final void loadHomePage() {
        View view = this.errorOverlay;
        if (view == null) {
            f_2.h("errorOverlay");
            throw null;
        }
        view.setVisibility(8);
        View view2 = this.loadingOverlay;
        if (view2 == null) {
            f_2.h("loadingOverlay");
            throw null;
        }
        view2.setVisibility(8);
        getWebView().loadUrl(this.localWebDir != null ? "https://webapp.example/app-local/index.html" : "https://webapp.example/app/");
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
