package vip.ntools.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.bridge.DownloadTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.PendingDownloads.class)
public class UpdateTest {
    /** Robolectric's download entries start with status 0; Android's start pending. */
    @Implements(DownloadManager.class)
    public static class PendingDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Page page;
    private PackageManager packageManager;
    private DownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, while each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        page = new Page();
        packageManager = page.activity.getPackageManager();
        downloads = page.activity.getSystemService(DownloadManager.class);
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        shadowOf(packageManager).getInternalMutablePackageInfo("vip.ntools.app").signingInfo = signers("0a0b");
    }

    private static SigningInfo signers(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    /** An archive that the build's aapt packs from a manifest alone. */
    private File archive(String packageName, int versionCode) throws Exception {
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "update.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private File copy(String version) {
        return new File(page.activity.getFilesDir(), "updates/N-Tools-" + version + ".apk");
    }

    /**
     * Robolectric's parser reads package and version from the archive but no signers, so these
     * are added to what it read, for the copy that the download will become.
     */
    private byte[] readable(File apk, String version, String signer) throws Exception {
        PackageInfo parsed = packageManager.getPackageArchiveInfo(apk.getPath(), 0);
        parsed.signingInfo = signers(signer);
        shadowOf(packageManager).setPackageArchiveInfo(copy(version).getAbsolutePath(), parsed);
        return Files.readAllBytes(apk.toPath());
    }

    private long update(String version, String sha256) throws Exception {
        JSONObject reply = page.call("updateApk", new JSONObject().put("url", "https://webapp.example/app.apk")
                .put("version", version).put("sha256", sha256));
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        return reply.getJSONObject("data").getLong("downloadId");
    }

    private ShadowDownloadManager.ShadowRequest entry(long id) {
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    private void complete(long id, byte[] bytes) {
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), () -> new ByteArrayInputStream(bytes));
        entry(id).setTotalSize(bytes.length);
        entry(id).setBytesSoFar(bytes.length);
        entry(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private static String progress(int percent, String status) {
        return "window.onNToolsUpdateProgress&&window.onNToolsUpdateProgress(" + percent + ", " + JSONObject.quote(status) + ");";
    }

    private static String error(String message) {
        return "window.onNToolsUpdateError&&window.onNToolsUpdateError(" + JSONObject.quote(message) + ");";
    }

    /** Waits for the page's next update callback that is not progress along the way. */
    private void expect(String script) throws Exception {
        assertEquals(script, page.next(next -> next.startsWith("window.onNToolsUpdate") && !next.contains("正在")));
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void downloadsChecksAndOpensTheInstaller() throws Exception {
        byte[] apk = readable(archive("vip.ntools.app", 270200), "2.8.0", "0a0b");
        long id = update("2.8.0", sha256(apk).toUpperCase(Locale.ROOT));
        File destination = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "N-Tools-2.8.0.apk");
        assertEquals(Uri.fromFile(destination), entry(id).getDestination());

        entry(id).setTotalSize(200);
        entry(id).setBytesSoFar(100);
        entry(id).setStatus(DownloadManager.STATUS_RUNNING);
        page.next(progress(50, "正在下载")::equals);

        complete(id, apk);
        expect(progress(100, "已打开系统安装界面"));
        assertArrayEquals(apk, Files.readAllBytes(copy("2.8.0").toPath()));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://vip.ntools.app.fileprovider/updates/N-Tools-2.8.0.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void refusedRequestsEnqueueNothing() throws Exception {
        assertEquals("UPDATE_URL_MISSING", page.call("updateApk", new JSONObject().put("url", " ")).getString("code"));
        assertEquals("UPDATE_URL_INSECURE", page.call("updateApk", new JSONObject().put("url", "http://webapp.example/a.apk")).getString("code"));
        shadowOf(packageManager).setCanRequestPackageInstalls(false);
        assertEquals("INSTALL_PERMISSION_REQUIRED", page.call("updateApk", new JSONObject().put("url", "https://webapp.example/a.apk")).getString("code"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:vip.ntools.app", settings.getDataString());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void failedOrVanishedDownloadsFail() throws Exception {
        long id = update("2.8.0", "");
        entry(id).setStatus(DownloadManager.STATUS_FAILED);
        expect(error("下载失败"));

        id = update(" ", "");
        assertTrue(entry(id).getDestination().getPath().endsWith("/N-Tools-latest.apk"));
        downloads.remove(id);
        expect(error("下载失败"));
    }

    @Test
    public void archiveChecksDeleteTheCopyOnFailure() throws Exception {
        byte[] good = readable(archive("vip.ntools.app", 270200), "sha", "0a0b");
        complete(update("sha", sha256(new byte[]{1})), good);
        expect(error("安装包校验失败"));
        assertFalse(copy("sha").exists());

        complete(update("junk", ""), new byte[]{1, 2, 3});
        expect(error("无法读取安装包信息"));
        assertFalse(copy("junk").exists());

        complete(update("other", ""), readable(archive("com.other.app", 270200), "other", "0a0b"));
        expect(error("安装包包名不一致：com.other.app"));
        assertFalse(copy("other").exists());

        complete(update("old", ""), readable(archive("vip.ntools.app", 270100), "old", "0a0b"));
        expect(error("安装包版本不高于当前版本"));
        assertFalse(copy("old").exists());

        complete(update("signer", ""), readable(archive("vip.ntools.app", 270200), "signer", "0c0d"));
        expect(error("安装包签名与当前应用不一致"));
        assertFalse(copy("signer").exists());
    }

    @Test
    public void installWaitsForPermissionThenResumes() throws Exception {
        byte[] apk = readable(archive("vip.ntools.app", 270200), "2.8.0", "0a0b");
        long id = update("2.8.0", "");
        shadowOf(packageManager).setCanRequestPackageInstalls(false);
        complete(id, apk);
        expect(error("请允许安装未知应用后重试"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).getNextStartedActivity().getAction());
        assertTrue(copy("2.8.0").exists());

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        page.controller.pause().resume();
        expect(progress(100, "已打开系统安装界面"));
        assertEquals("application/vnd.android.package-archive", shadowOf(page.activity).getNextStartedActivity().getType());
    }

    @Test
    public void downloadTaskPollsReportsAndChecks() throws Exception {
        UpdateManager manager = (UpdateManager) page.activity.updateManagerLazy.getValue();
        long running = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://webapp.example/a.apk")));
        entry(running).setTotalSize(4);
        entry(running).setBytesSoFar(1);
        entry(running).setStatus(DownloadManager.STATUS_RUNNING);
        Thread poller = new Thread(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, done) -> new DownloadTask(manager, running, "task.apk", "", "vip.ntools.app").invoke(done));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        poller.start();
        page.next(progress(25, "正在下载 25%")::equals);
        entry(running).setStatus(DownloadManager.STATUS_FAILED);
        poller.join(10000);
        expect(error("下载失败（0）"));

        long done = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://webapp.example/a.apk")));
        complete(done, new byte[]{1});
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new DownloadTask(manager, done, "task.apk", "00", "vip.ntools.app").invoke(cont));
        expect(error("安装包校验失败，请重试"));
        assertFalse(new File(page.activity.getFilesDir(), "updates/task.apk").exists());
    }
}
