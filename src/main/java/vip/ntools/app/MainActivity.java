/*
 * Shows the app's single WebView screen. On create it unpacks an encrypted web bundle from the
 * assets into private storage, then configures the WebView and loads either that local copy or the
 * remote start page. Navigation, chrome events, downloads and back presses are handled by bridge
 * helpers that call back into the static helpers here. Page requests arrive through NToolsHost,
 * and replies return through sendSuccess or sendError into dispatchToWeb. The QQ auth and update
 * managers are built lazily and share this activity as their context.
 */
package vip.ntools.app;

import storage.AssetLoader;

import app.bridge.AppWebChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.ChooserResultHandler;
import app.bridge.ClickHandler;
import app.bridge.ConvertFunction;
import app.bridge.DownloadStartListener;
import app.bridge.EventHub;
import app.bridge.ManagerFactory;
import app.bridge.WindowInsetsHandler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE;
    public WebView webView;
    public View loadingOverlay;
    public View errorOverlay;
    public TextView errorText;
    public ValueCallback uploadCallback;
    public long lastEventTime = 0;
    /**
     * Non-null only when the bundle was unpacked or reused without error; loadHomePage uses it to
     * choose the local or the remote start URL.
     */
    public File localWebDir;
    /**
     * Stays null when unpacking failed, so anything reading it must handle null.
     */
    public AssetLoader assetLoader;
    /**
     * Callers resolve it with getValue and cast it to QQAuthManager; the lazy holder builds the
     * manager on first use, not in the constructor.
     */
    public final Lazy qqAuthManagerLazy;
    public final Lazy updateManagerLazy;
    public final ActivityResultLauncher resultLauncher;

    static {
        DEFAULT_STATE = 0;
    }

    public MainActivity() {
        ManagerFactory qqFactory = new ManagerFactory(0, this);
        qqAuthManagerLazy = LazyKt.lazy(qqFactory);
        ManagerFactory updateFactory = new ManagerFactory(1, this);
        updateManagerLazy = LazyKt.lazy(updateFactory);

        // 注册 Activity 结果回调
        ChooserResultHandler callback = new ChooserResultHandler(this);
        // Registration happens in the constructor because androidx requires launchers to be
        // registered before the activity reaches STARTED.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
    }

    // 站内链接返回 false 交给 WebView，其余 http(s) 与白名单协议交给外部应用
    public static final boolean interceptNavigation(MainActivity activity, Uri uri) {
        String scheme = uri.getScheme();
        boolean handled = false;
        if (scheme != null) {
            // Locale.ROOT keeps lowercasing independent of the device language.
            Locale locale = Locale.ROOT;
            String lowerScheme = scheme.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
            if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
                if (!SetsKt.setOf(new String[]{"tencent", "mqq", "mqqapi", "mqqopensdkapi", "mqqwpa", "mqqbrowser", "mqqgame",
                        "weixin", "alipays", "alipay", "mailto", "tel", "intent"}).contains(lowerScheme)) {
                    return handled;
                }
                activity.openExternal(uri);
            } else {
                String host = uri.getHost();
                String lowerHost;
                if (host != null) {
                    lowerHost = host.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
                } else {
                    // A missing host becomes the empty string, so it matches none of the in-app
                    // hosts and the URI is opened externally.
                    lowerHost = "";
                }
                if (lowerHost.equals("webapp.example") || lowerHost.endsWith(".webapp.example") || lowerHost.equals("127.0.0.1")
                        || lowerHost.equals("localhost") || lowerHost.equals("appassets.androidplatform.net")) {
                    return handled;
                }
                activity.openExternal(uri);
            }
            // Reached only after openExternal in either branch.
            handled = true;
        }
        return handled;
    }

    public static final void injectNativeInfo(MainActivity activity) {
        // JSONObject.quote turns each value into an escaped JavaScript string literal. These
        // version values repeat the ones in NToolsHost and in the user agent, so all three must
        // change together.
        String script = "window.__NTOOLS_DEVICE_ID__=" + JSONObject.quote(activity.getNativeDeviceId()) + ";window.__NTOOLS_APP_VERSION__="
                + JSONObject.quote("2.7.1") + ";window.__NTOOLS_VERSION_CODE__=270100;";
        activity.getWebView().evaluateJavascript(script, null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars; the insets listener set on the root view below
        // is what keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.parseColor("#2C2E43"));
        getWindow().setNavigationBarColor(Color.parseColor("#111318"));
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);
        WindowInsetsHandler listener = new WindowInsetsHandler(0);
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        this.webView = findViewById(R.id.webView);
        this.loadingOverlay = findViewById(R.id.loadingOverlay);
        this.errorOverlay = findViewById(R.id.errorOverlay);
        this.errorText = findViewById(R.id.errorText);
        findViewById(R.id.retryButton).setOnClickListener(new ClickHandler(0, this));
        File webDir = new File(getFilesDir(), "web");
        // Holds the text of the bundle hash from the last unpack and is compared on every launch.
        File versionFile = new File(webDir, ".bundle_version");
        // 解密并解压内置网页包；摘要与已解压版本一致时直接沿用
        try {
            // The whole encrypted bundle is read into memory, and the hash is taken over these
            // encrypted bytes, so decryption only runs when the asset itself changed.
            InputStream input = getAssets().open("web.bundle");
            byte[] bundleBytes;
            try {
                Intrinsics.checkNotNull(input);
                // The buffer starts at 8192 bytes or the stream's available estimate, whichever is
                // larger.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, input.available()));
                ByteStreamsKt.copyTo(input, byteArrayOutputStream, 8192);
                bundleBytes = byteArrayOutputStream.toByteArray();
                Intrinsics.checkNotNullExpressionValue(bundleBytes, "toByteArray(...)");
            } catch (Throwable th) {
                // closeFinally closes the stream and keeps the original failure as the one
                // rethrown.
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            CloseableKt.closeFinally(input, null);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bundleBytes);
            Intrinsics.checkNotNull(digest);
            // The digest bytes are joined with no separator, prefix or suffix and no length limit
            // (-1), each byte formatted by ConvertFunction.
            String bundleHash = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ConvertFunction(0));
            // Every part must hold: the directory, its index.html, and a version file whose
            // trimmed text equals the new hash. Any missing part forces a fresh unpack; the trim
            // tolerates a trailing newline.
            boolean upToDate = webDir.isDirectory() && new File(webDir, "index.html").isFile() && versionFile.isFile()
                    && Intrinsics.areEqual(StringsKt.trim(FilesKt.readText(versionFile, Charsets.UTF_8)).toString(), bundleHash);
            if (!upToDate) {
                byte[] decrypted = WebBundle.decrypt(bundleBytes);
                // Extraction goes into web.tmp first, and the live web directory is deleted only
                // after the temporary tree proves to contain index.html. A bad bundle therefore
                // never replaces a working copy.
                File tmpDir = new File(getFilesDir(), "web.tmp");
                // Clears a temporary tree left behind by an interrupted earlier run.
                if (tmpDir.exists()) {
                    FilesKt.deleteRecursively(tmpDir);
                }
                if (!tmpDir.mkdirs()) {
                    throw new IllegalStateException("无法创建网页缓存目录");
                }
                WebBundle.unzip(decrypted, tmpDir);
                if (!new File(tmpDir, "index.html").isFile()) {
                    throw new IllegalStateException("网页包缺少 index.html");
                }
                if (webDir.exists()) {
                    FilesKt.deleteRecursively(webDir);
                }
                // If the rename fails, the tree is copied and then the temporary copy is deleted.
                // Copy errors are rethrown through sneakyThrow so they reach the outer catch.
                if (!tmpDir.renameTo(webDir)) {
                    FilesKt.copyRecursively(tmpDir, webDir, false, (file, error) -> { throw sneakyThrow(error); });
                    FilesKt.deleteRecursively(tmpDir);
                }
                // The hash is written last, so an interruption at any earlier step leaves no
                // matching version file and the next launch unpacks again.
                File newVersionFile = new File(webDir, ".bundle_version");
                Charset charset = Charsets.UTF_8;
                Intrinsics.checkNotNullParameter(charset, "charset");
                FileOutputStream out = new FileOutputStream(newVersionFile);
                try {
                    out.write(bundleHash.getBytes(charset));
                } catch (Throwable th) {
                    CloseableKt.closeFinally(out, th);
                    throw th;
                }
                CloseableKt.closeFinally(out, null);
            }
        } catch (Exception e) {
            // Any failure while reading, hashing, decrypting, unzipping or writing leaves webDir
            // null, which means no AssetLoader and the remote start page.
            Log.e("NToolsWebBundle", "网页包解密/解压失败", e);
            webDir = null;
        }
        this.localWebDir = webDir;
        if (webDir != null) {
            this.assetLoader = new AssetLoader(webDir);
        }
        WebSettings settings = getWebView().getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs are disabled; loadHomePage uses an https URL even for the unpacked
        // copy.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        // The appended token carries the same version string as injectNativeInfo and NToolsHost.
        settings.setUserAgentString(settings.getUserAgentString() + " NToolsNative/2.7.1");
        // setForceDark exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        WebView.setWebContentsDebuggingEnabled(false);
        getWebView().setBackgroundColor(Color.parseColor("#111318"));
        // The name must match the one removed in onDestroy and the object the page calls.
        getWebView().addJavascriptInterface(new NToolsHost(this), "NToolsNative");
        getWebView().setWebViewClient(new AppWebViewClient(this));
        getWebView().setWebChromeClient(new AppWebChromeClient(this));
        getWebView().setDownloadListener(new DownloadStartListener(this));
        getOnBackPressedDispatcher().addCallback(this, new EventHub(this));
        // Runs only after the bundle step, so localWebDir already decides which URL loads.
        loadHomePage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((UpdateManager) this.updateManagerLazy.getValue()).onResume();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String dataString;
        // The logged value is the data string, else the intent action, else the literal "null".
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
            if (callbackData == null || !StringsKt.contains(callbackData, "tencent", false)) {
                return;
            }
        }
        ((QQAuthManager) this.qqAuthManagerLazy.getValue()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        Uri data = intent.getData();
        Log.i("NToolsQQ", "onNewIntent action=" + intent.getAction() + " data=" + data);
        boolean isQqCallback = true;
        String scheme;
        // Only a scheme starting with "tencent", case-sensitive, counts as the QQ callback. It is
        // replayed as request 10001 with RESULT_OK, so QQAuthManager treats it the same as
        // onActivityResult.
        if (data == null || (scheme = data.getScheme()) == null || !StringsKt.startsWith(scheme, "tencent", false)) {
            isQqCallback = false;
        }
        if (isQqCallback) {
            Toast.makeText(this, "QQ 回调已到 MainActivity", Toast.LENGTH_SHORT).show();
            ((QQAuthManager) this.qqAuthManagerLazy.getValue()).onActivityResult(10001, RESULT_OK, intent);
        }
    }

    @Override
    public final void onDestroy() {
        ((UpdateManager) this.updateManagerLazy.getValue()).destroy();
        // The bridge is removed and the page blanked before destroy, and all of it runs before
        // super.onDestroy.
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
        // Throws when called before onCreate assigned the view.
        Intrinsics.throwUninitializedPropertyAccessException("webView");
        throw null;
    }

    public final String getNativeDeviceId() {
        String deviceId;
        SharedPreferences sharedPreferences = getSharedPreferences("ntools_native", MODE_PRIVATE);
        String saved = sharedPreferences.getString("device_id", null);
        // A missing or blank stored ID is treated as absent.
        if (saved == null || StringsKt.isBlank(saved)) {
            deviceId = null;
        } else {
            deviceId = saved;
        }
        if (deviceId != null) {
            return deviceId;
        }
        // A new random UUID is stored with apply, which writes asynchronously, and later calls
        // read it back from preferences.
        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
        sharedPreferences.edit().putString("device_id", uuid).apply();
        return uuid;
    }

    public final void dispatchToWeb(JSONObject payload) {
        // The payload is serialized and then quoted, so the page receives {data: "<json text>"}
        // and must parse the string itself. The && chain makes the script do nothing when the page
        // has not defined onmessage.
        String quoted = JSONObject.quote(payload.toString());
        final String script = "window.NToolsHost&&window.NToolsHost.onmessage&&window.NToolsHost.onmessage({data:" + quoted + "});";
        // Posted to the UI thread because evaluateJavascript must run there; this lets callers on
        // any thread use dispatchToWeb.
        runOnUiThread(() -> getWebView().evaluateJavascript(script, null));
    }

    public final void openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is added so the target app opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URI, a toast is shown and the exception does not
            // propagate.
            Toast.makeText(this, "未找到可打开该链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public final void sendError(String id, String code, String message) {
        try {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(message, "message");
            // Reply shape is {id, ok:false, code, error}. org.json's put drops the key when code
            // is null.
            JSONObject reply = new JSONObject().put("id", id).put("ok", false).put("code", code).put("error", message);
            Intrinsics.checkNotNullExpressionValue(reply, "put(...)");
            dispatchToWeb(reply);
        } catch (Throwable th) {
            // JSONException 不在签名中声明，原样抛出
            throw sneakyThrow(th);
        }
    }

    public final void sendSuccess(JSONObject data, String id) throws JSONException {
        Intrinsics.checkNotNullParameter(id, "id");
        // Reply shape is {id, ok:true, data}; the id pairs the reply with the page's request.
        JSONObject reply = new JSONObject().put("id", id).put("ok", true).put("data", data);
        Intrinsics.checkNotNullExpressionValue(reply, "put(...)");
        dispatchToWeb(reply);
    }

    public static final void showError(MainActivity activity, String message) {
        // Each view field must have been set in onCreate; a null field throws instead of being
        // skipped.
        View loadingOverlay = activity.loadingOverlay;
        if (loadingOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
            throw null;
        }
        loadingOverlay.setVisibility(View.GONE);
        View errorOverlay = activity.errorOverlay;
        if (errorOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
            throw null;
        }
        errorOverlay.setVisibility(View.VISIBLE);
        TextView errorText = activity.errorText;
        if (errorText != null) {
            errorText.setText(message);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("errorText");
            throw null;
        }
    }

    public final void loadHomePage() {
        // Hiding the error overlay first lets the retry path call this same method to clear a
        // previous failure.
        View errorOverlay = this.errorOverlay;
        if (errorOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
            throw null;
        }
        errorOverlay.setVisibility(View.GONE);
        View loadingOverlay = this.loadingOverlay;
        if (loadingOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
            throw null;
        }
        loadingOverlay.setVisibility(View.VISIBLE);
        // The local path is chosen only when localWebDir was set by a successful unpack.
        getWebView().loadUrl(this.localWebDir != null ? "https://webapp.example/app-local/index.html" : "https://webapp.example/app/");
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is rethrown unchanged without
     * being declared. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)"; the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
