/*
 * Tests the WebView clients of MainActivity through Page. Areas covered: local files served from
 * the asset folder, overlays and script injection on page events, error screens and retry, which
 * links leave the app, downloads, the file chooser, permission requests, back handling and
 * system-bar padding. Callbacks are invoked directly on the clients taken from the recording
 * WebView shadow. Outcomes are read from views, toasts and the activity's started intents.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import storage.AssetLoader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class PageJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Page page = new Page();
    /**
     * Read once; each test gets a new Page and therefore a new client.
     */
    private final WebViewClient client = page.webView.getWebViewClient();

    /**
     * A minimal request in which only the URL and the main-frame flag vary; everything else is a
     * fixed value.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Always a main-frame request on the app's own host, so only the path decides the answer.
     */
    private WebResourceResponse serve(String path) {
        return client.shouldInterceptRequest(page.view, request("https://webapp.example" + path, true));
    }

    @Test
    public void localFilesAreServedFromTheAssetFolderOnly() throws Exception {
        File web = folder.newFolder("web");
        Files.write(new File(web, "index.html").toPath(), new byte[]{1});
        Files.write(new File(web, "app.js").toPath(), new byte[]{2});
        Files.write(new File(web, "data.xyz").toPath(), new byte[]{3});
        new File(web, "sub").mkdir();
        // secret.txt sits beside the web folder, outside the root, as the target of the .. path
        // below.
        folder.newFile("secret.txt");
        // Set directly so the test controls which folder is served.
        page.activity.assetLoader = new AssetLoader(web);

        // The query and fragment are dropped before the file lookup, so index.html is served.
        WebResourceResponse index = serve("/app-local/index.html?v=1#top");
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        assertArrayEquals(new byte[]{1}, index.getData().readAllBytes());
        WebResourceResponse script = serve("/app-local/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
        // An unknown extension falls back to application/octet-stream with no encoding, unlike the
        // text types above.
        WebResourceResponse data = serve("/app-local/data.xyz");
        assertEquals("application/octet-stream", data.getMimeType());
        assertNull(data.getEncoding());

        // The same path on another host is not intercepted.
        assertNull(client.shouldInterceptRequest(page.view, request("https://other.example/app-local/index.html", true)));
        // Each of these paths must miss: one outside /app-local/, one with no file name once the
        // query is dropped, one escaping the root through .., a directory, and a missing file.
        for (String path : new String[]{"/app/index.html", "/app-local/?v=1", "/app-local/../secret.txt", "/app-local/sub",
                "/app-local/missing.html"}) {
            assertNull(path, serve(path));
        }
        // With no loader, nothing is served, even for a file that exists.
        page.activity.assetLoader = null;
        assertNull(serve("/app-local/index.html"));
    }

    @Test
    public void pageEventsHideOverlaysAndInjectNativeInfo() {
        page.activity.loadingOverlay.setVisibility(View.VISIBLE);
        page.activity.errorOverlay.setVisibility(View.VISIBLE);
        // onPageStarted hides both overlays and injects the device id, version name and version
        // code as globals.
        client.onPageStarted(page.view, "https://webapp.example/app/", null);
        assertEquals(View.GONE, page.activity.loadingOverlay.getVisibility());
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());
        String injected = page.script();
        // The id goes through JSONObject.quote, the name is a JSON string, and the code is a bare
        // number.
        assertEquals("window.__NTOOLS_DEVICE_ID__=" + JSONObject.quote(page.host.getDeviceId())
                + ";window.__NTOOLS_APP_VERSION__=\"2.7.1\";window.__NTOOLS_VERSION_CODE__=270100;", injected);

        page.activity.loadingOverlay.setVisibility(View.VISIBLE);
        client.onPageFinished(page.view, "https://webapp.example/app/");
        assertEquals(View.GONE, page.activity.loadingOverlay.getVisibility());
        List<String> scripts = page.webView.scripts;
        // onPageFinished runs the same injection again and then sets the ready flag last, so these
        // are the last two scripts.
        assertEquals(injected, scripts.get(scripts.size() - 2));
        assertEquals("window.NToolsNativeReady=true;", page.script());
    }

    /**
     * Only the status code matters to these tests; the body is empty.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "x", Map.of(), new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void mainFrameErrorsShowTheErrorScreenAndRetryReloads() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        // Errors on subresources, and a 204 on the main frame, must leave the error screen hidden.
        client.onReceivedError(page.view, request("https://webapp.example/a.png", false), error);
        client.onReceivedHttpError(page.view, request("https://webapp.example/a.png", false), status(404));
        client.onReceivedHttpError(page.view, request("https://webapp.example/app/", true), status(204));
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());

        client.onReceivedError(page.view, request("https://webapp.example/app/", true), error);
        assertEquals(View.VISIBLE, page.activity.errorOverlay.getVisibility());
        // The load error text carries the WebView error code, here -2.
        assertTrue(page.activity.errorText.getText().toString().startsWith("页面加载失败（-2）"));
        client.onReceivedHttpError(page.view, request("https://webapp.example/app/", true), status(404));
        // A later HTTP 404 replaces the text with one carrying the status.
        assertTrue(page.activity.errorText.getText().toString().startsWith("服务器返回 404"));

        // Loading another URL first proves that retry loads the start URL again instead of leaving
        // the last URL unchanged.
        page.view.loadUrl("about:blank");
        page.activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());
        assertEquals(View.VISIBLE, page.activity.loadingOverlay.getVisibility());
        assertEquals("https://webapp.example/app/", page.webView.getLastLoadedUrl());
    }

    /** Both forms of shouldOverrideUrlLoading, which must agree. */
    private boolean leaves(String url) {
        boolean byRequest = client.shouldOverrideUrlLoading(page.view, request(url, true));
        assertEquals(url, byRequest, client.shouldOverrideUrlLoading(page.view, url));
        return byRequest;
    }

    @Test
    public void linksToOwnHostsStayAndOthersOpenOutside() {
        ShadowActivity activity = shadowOf(page.activity);
        // The app's own host and its subdomains, loopback hosts, the WebView asset host, and this
        // ftp link all stay in the WebView, with no intent started.
        for (String url : new String[]{"https://webapp.example/x", "https://cdn.webapp.example/x", "http://localhost:8080/",
                "http://127.0.0.1/", "https://appassets.androidplatform.net/a", "ftp://files.example/x"}) {
            assertFalse(url, leaves(url));
            assertNull(url, activity.getNextStartedActivity());
        }
        // Other hosts and non-web schemes open through ACTION_VIEW in a new task.
        for (String url : new String[]{"https://other.example/x", "tel:10086", "mailto:a@b.example", "weixin://dl/x"}) {
            assertTrue(url, leaves(url));
            Intent intent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // leaves calls both overloads, so each URL starts two intents; this line drains the
            // second one.
            assertEquals(url, activity.getNextStartedActivity().getDataString());
        }
        // Makes startActivity throw when nothing resolves the intent, so the failure path runs:
        // the link still counts as handled, and a toast explains.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.view, "tel:10086"));
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadsOpenAsViewIntents() {
        // The download URL itself becomes the data of a view intent; the user agent, disposition,
        // mime type and length are not checked.
        page.webView.getDownloadListener().onDownloadStart("https://webapp.example/f.zip", "ua", "", "application/zip", 10);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://webapp.example/f.zip", intent.getDataString());

        // With no activity to resolve the intent, a toast is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.webView.getDownloadListener().onDownloadStart("https://webapp.example/f.zip", "ua", "", "application/zip", 10);
        assertEquals("无法打开下载链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersThePageCallback() {
        WebChromeClient chrome = page.webView.getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        List<Uri[]> third = new ArrayList<>();
        ShadowActivity activity = shadowOf(page.activity);

        // The handler returns true and launches the chooser intent that the params build.
        assertTrue(chrome.onShowFileChooser(page.view, first::add, params));
        Intent launched = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, launched.getAction());
        Uri picked = Uri.parse("content://media/1");
        // A RESULT_OK with data delivers the picked Uri as a one-element array.
        activity.receiveResult(launched, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, first.get(0));

        chrome.onShowFileChooser(page.view, second::add, params);
        // Opening the third chooser while the second is pending answers second with a single null.
        chrome.onShowFileChooser(page.view, third::add, params);
        assertArrayEquals(new Object[]{null}, second.toArray());
        // A cancelled result leaves third with a single null.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{null}, third.toArray());
    }

    @Test
    public void pagePermissionRequestsAreDenied() {
        boolean[] denied = {false};
        // grant throws, so the test fails if any resource is granted; camera and microphone are
        // both expected to be denied.
        page.webView.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://webapp.example/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { throw new AssertionError("granted"); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void backGoesBackInThePageThenFinishes() {
        page.webView.setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // While the page can go back, back navigates inside the WebView and the activity stays
        // open.
        assertEquals(1, page.webView.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.webView.setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // No further goBack happens once there is no history; back finishes the activity instead.
        assertEquals(1, page.webView.getGoBackInvocations());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void rootIsPaddedBySystemBars() {
        View root = page.activity.findViewById(R.id.root);
        // A different value for each side shows that each inset maps to its own padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertArrayEquals(new int[]{1, 24, 3, 48},
                new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }
}
