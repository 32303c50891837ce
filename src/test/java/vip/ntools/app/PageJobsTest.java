package vip.ntools.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebViewClient client(Page page) {
        return page.webView.getWebViewClient();
    }

    private static WebResourceResponse serve(Page page, String url) {
        return client(page).shouldInterceptRequest(page.activity.getWebView(), request(url, true));
    }

    @Test
    public void localFilesAreServedFromTheAssetFolderOnly() throws Exception {
        File web = folder.newFolder("web");
        Files.write(new File(web, "index.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(web, "app.js").toPath(), "go()".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(web, "data.xyz").toPath(), new byte[]{1, 2});
        new File(web, "sub").mkdir();
        Files.write(folder.newFile("secret.txt").toPath(), new byte[]{9});
        Page page = new Page();
        page.activity.assetLoader = new AssetLoader(web);

        WebResourceResponse index = serve(page, "https://webapp.example/app-local/index.html?v=1#top");
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        assertArrayEquals("<p>hi</p>".getBytes(StandardCharsets.UTF_8), index.getData().readAllBytes());
        WebResourceResponse script = serve(page, "https://webapp.example/app-local/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
        WebResourceResponse data = serve(page, "https://webapp.example/app-local/data.xyz");
        assertEquals("application/octet-stream", data.getMimeType());
        assertNull(data.getEncoding());

        assertNull(serve(page, "https://other.example/app-local/index.html"));
        assertNull(serve(page, "https://webapp.example/app/index.html"));
        assertNull(serve(page, "https://webapp.example/app-local/?v=1"));
        assertNull(serve(page, "https://webapp.example/app-local/../secret.txt"));
        assertNull(serve(page, "https://webapp.example/app-local/sub"));
        assertNull(serve(page, "https://webapp.example/app-local/missing.html"));
        page.activity.assetLoader = null;
        assertNull(serve(page, "https://webapp.example/app-local/index.html"));
    }

    @Test
    public void pageEventsHideOverlaysAndInjectNativeInfo() throws Exception {
        Page page = new Page();
        String deviceId = page.host.getDeviceId();
        page.activity.loadingOverlay.setVisibility(View.VISIBLE);
        page.activity.errorOverlay.setVisibility(View.VISIBLE);
        client(page).onPageStarted(page.activity.getWebView(), "https://webapp.example/app/", null);
        assertEquals(View.GONE, page.activity.loadingOverlay.getVisibility());
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());
        assertEquals("window.__NTOOLS_DEVICE_ID__=" + JSONObject.quote(deviceId)
                + ";window.__NTOOLS_APP_VERSION__=\"2.7.1\";window.__NTOOLS_VERSION_CODE__=270100;", page.script());

        page.activity.loadingOverlay.setVisibility(View.VISIBLE);
        client(page).onPageFinished(page.activity.getWebView(), "https://webapp.example/app/");
        assertEquals(View.GONE, page.activity.loadingOverlay.getVisibility());
        List<String> scripts = page.webView.scripts;
        assertEquals(scripts.get(scripts.size() - 3), scripts.get(scripts.size() - 2));
        assertEquals("window.NToolsNativeReady=true;", page.script());
    }

    @Test
    public void mainFrameErrorsShowTheErrorScreenAndRetryReloads() {
        Page page = new Page();
        WebViewClient client = client(page);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        WebResourceResponse noContent = new WebResourceResponse("text/html", "UTF-8", 204, "No Content",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));

        client.onReceivedError(page.activity.getWebView(), request("https://webapp.example/a.png", false), error);
        client.onReceivedHttpError(page.activity.getWebView(), request("https://webapp.example/a.png", false), notFound);
        client.onReceivedHttpError(page.activity.getWebView(), request("https://webapp.example/app/", true), noContent);
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());

        client.onReceivedError(page.activity.getWebView(), request("https://webapp.example/app/", true), error);
        assertEquals(View.VISIBLE, page.activity.errorOverlay.getVisibility());
        assertTrue(page.activity.errorText.getText().toString().startsWith("页面加载失败（-2）"));
        client.onReceivedHttpError(page.activity.getWebView(), request("https://webapp.example/app/", true), notFound);
        assertTrue(page.activity.errorText.getText().toString().startsWith("服务器返回 404"));

        page.activity.getWebView().loadUrl("about:blank");
        page.activity.findViewById(2131231048).performClick();
        assertEquals(View.GONE, page.activity.errorOverlay.getVisibility());
        assertEquals("https://webapp.example/app/", page.webView.getLastLoadedUrl());
    }

    @Test
    public void linksToOwnHostsStayAndOthersOpenOutside() {
        Page page = new Page();
        WebViewClient client = client(page);
        ShadowActivity activity = shadowOf(page.activity);
        for (String url : new String[]{"https://webapp.example/x", "https://cdn.webapp.example/x", "http://localhost:8080/",
                "http://127.0.0.1/", "https://appassets.androidplatform.net/a", "ftp://files.example/x"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(page.activity.getWebView(), request(url, true)));
            assertFalse(url, client.shouldOverrideUrlLoading(page.activity.getWebView(), url));
            assertNull(url, activity.getNextStartedActivity());
        }
        for (String url : new String[]{"https://other.example/x", "tel:10086", "mailto:a@b.example", "weixin://dl/x"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(page.activity.getWebView(), request(url, true)));
            Intent intent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue(url, client.shouldOverrideUrlLoading(page.activity.getWebView(), url));
            assertEquals(url, activity.getNextStartedActivity().getDataString());
        }

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.activity.getWebView(), "tel:10086"));
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadsOpenAsViewIntents() {
        Page page = new Page();
        page.webView.getDownloadListener().onDownloadStart("https://webapp.example/f.zip", "ua", "", "application/zip", 10);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://webapp.example/f.zip", intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.webView.getDownloadListener().onDownloadStart("https://webapp.example/f.zip", "ua", "", "application/zip", 10);
        assertEquals("无法打开下载链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersThePageCallback() {
        Page page = new Page();
        WebChromeClient chrome = page.webView.getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        List<Uri[]> third = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(page.activity.getWebView(), first::add, params));
        ShadowActivity.IntentForResult launched = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        Uri picked = Uri.parse("content://media/1");
        shadowOf(page.activity).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, first.get(0));

        chrome.onShowFileChooser(page.activity.getWebView(), second::add, params);
        chrome.onShowFileChooser(page.activity.getWebView(), third::add, params);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        launched = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
    }

    @Test
    public void pagePermissionRequestsAreDenied() {
        Page page = new Page();
        boolean[] denied = {false};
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
        Page page = new Page();
        page.webView.setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.webView.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.webView.setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.webView.getGoBackInvocations());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void rootIsPaddedBySystemBars() {
        Page page = new Page();
        View root = page.activity.findViewById(2131231054);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(1, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(48, root.getPaddingBottom());
    }
}
