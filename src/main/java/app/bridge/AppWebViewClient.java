/*
 * Drives page loading for the activity's web view. Page start and finish hide the overlays and
 * push native info into the page, main-frame network or HTTP errors become a user message through
 * the activity, and navigation decisions are delegated to the activity. Requests to the app's
 * virtual host under the local prefix are served from the asset loader's directory on disk. Before
 * serving, the path is cleaned, confined to the asset root and given a MIME type from its
 * extension. Any other request returns null, so the web view loads it normally.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import storage.AssetLoader;
import kotlin.text.StringsKt;
import vip.ntools.app.MainActivity;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Both overlays are hidden as soon as a load begins, so an error shown for a previous page
        // does not stay over the new one.
        this.activity.loadingOverlay.setVisibility(View.GONE);
        this.activity.errorOverlay.setVisibility(View.GONE);
        MainActivity.injectNativeInfo(this.activity);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        this.activity.loadingOverlay.setVisibility(View.GONE);
        MainActivity.injectNativeInfo(this.activity);
        // Setting the ready flag only after the second injection gives page scripts one signal
        // that the native info is in place.
        webView.evaluateJavascript("window.NToolsNativeReady=true;", null);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are reported; a failed image or script leaves the page showing.
        if (request.isForMainFrame()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff08");
            sb.append(error.getErrorCode());
            sb.append("\uff09\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002");
            MainActivity.showError(this.activity, sb.toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Codes below 400 are ignored, and only the top document counts. A 404 on the page itself
        // shows the message, but a 404 on an image does not.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u670d\u52a1\u5668\u8fd4\u56de ");
            sb.append(errorResponse.getStatusCode());
            sb.append("\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            MainActivity.showError(this.activity, sb.toString());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        try {
            boolean isLocalPath;
            boolean isJavascript;
            boolean isJson;
            boolean isInsideRoot;
            Uri url = request.getUrl();
            String path = url.getPath();
            String mimeType;
            // A URL with no path cannot map to a file, so it is left to the web view.
            if (path == null) {
                return null;
            }
            // Only the virtual host is intercepted; other hosts, and paths without the local
            // prefix, fall through to the final null.
            if (Objects.equals(url.getHost(), "webapp.example")) {
                isLocalPath = StringsKt.startsWith(path, "/app-local/", false);
                if (isLocalPath) {
                    // The prefix was just checked, so the fallback argument is never used and this
                    // is the text after the prefix.
                    String relativePath = StringsKt.substringAfter(path, "/app-local/", path);
                    AssetLoader assetLoader = this.activity.assetLoader;
                    // Without an asset loader there is no directory to serve from, so the request
                    // is left to the web view.
                    if (assetLoader == null) {
                        return null;
                    }
                    // Strip query and fragment, then any leading slashes.
                    String beforeQuery = StringsKt.substringBefore(relativePath, '?', relativePath);
                    // For example, '/app-local//js/a.js?v=2#top' gives the relative part
                    // '/js/a.js?v=2#top', then '/js/a.js', then 'js/a.js'.
                    String localPath = StringsKt.substringBefore(beforeQuery, '#', beforeQuery).replaceAll("^/+", "");
                    // A path such as '/app-local/' alone, or one that is only a query, leaves
                    // nothing to name a file.
                    if (StringsKt.isBlank(localPath)) {
                        return null;
                    }
                    // Canonicalising resolves '..' segments and symbolic links, so 'a/../../x' is
                    // judged by where it really lands.
                    File canonicalFile = new File(assetLoader.dir, localPath).getCanonicalFile();
                    // Only serve files that resolve inside the asset root.
                    if (!Objects.equals(canonicalFile.getPath(), assetLoader.rootPath)) {
                        // Appending the separator stops a sibling directory whose name merely
                        // starts with the root's name from passing as inside it.
                        isInsideRoot = StringsKt.startsWith(canonicalFile.getPath(), assetLoader.rootPath + File.separator, false);
                        if (!isInsideRoot) {
                            return null;
                        }
                    }
                    // Directories, including the root itself, and missing files are not served.
                    if (!canonicalFile.isFile()) {
                        return null;
                    }
                    String name = canonicalFile.getName();
                    // The extension is taken after the last dot and lowercased, so 'App.MIN.JS'
                    // maps to 'js'. A name with no dot gets an empty extension and falls to the
                    // default type.
                    String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                    switch (extension) {
                        case "js":
                            mimeType = "application/javascript";
                            break;
                        case "css":
                            mimeType = "text/css";
                            break;
                        case "gif":
                            mimeType = "image/gif";
                            break;
                        case "htm":
                            mimeType = "text/html";
                            break;
                        case "ico":
                            mimeType = "image/x-icon";
                            break;
                        case "jpg":
                            mimeType = "image/jpeg";
                            break;
                        case "map":
                            mimeType = "application/json";
                            break;
                        case "mjs":
                            mimeType = "application/javascript";
                            break;
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                        case "mp4":
                            mimeType = "video/mp4";
                            break;
                        case "otf":
                            mimeType = "font/otf";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        case "svg":
                            mimeType = "image/svg+xml";
                            break;
                        case "ttf":
                            mimeType = "font/ttf";
                            break;
                        case "txt":
                            mimeType = "text/plain";
                            break;
                        case "html":
                            mimeType = "text/html";
                            break;
                        case "jpeg":
                            mimeType = "image/jpeg";
                            break;
                        case "json":
                            mimeType = "application/json";
                            break;
                        case "webm":
                            mimeType = "video/webm";
                            break;
                        case "webp":
                            mimeType = "image/webp";
                            break;
                        case "woff":
                            mimeType = "font/woff";
                            break;
                        case "woff2":
                            mimeType = "font/woff2";
                            break;
                        default:
                            mimeType = "application/octet-stream";
                            break;
                    }
                    // Text, JavaScript and JSON types are sent with UTF-8 as their encoding. Every
                    // other type, for example image/png, gets a null encoding.
                    if (!StringsKt.startsWith(mimeType, "text/", false)) {
                        isJavascript = StringsKt.contains(mimeType, "javascript", false);
                        if (!isJavascript) {
                            isJson = StringsKt.contains(mimeType, "json", false);
                            if (!isJson) {
                                return new WebResourceResponse(mimeType, null, new FileInputStream(canonicalFile));
                            }
                        }
                    }
                    return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(canonicalFile));
                }
            }
            return null;
        } catch (IOException e) {
            // A failed canonicalisation or file open escapes as an unchecked throw rather than a
            // null response.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning true means the web view does not load the URL itself; the activity decides.
        return MainActivity.interceptNavigation(this.activity, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        // The string overload is parsed to a Uri and routed through the same check as the request
        // overload.
        return MainActivity.interceptNavigation(this.activity, uri);
    }

    // Lets a checked exception propagate from an override that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler does not require the
        // checked exception to be declared. The return type only lets the caller write throw.
        throw (T) thrown;
    }
}
