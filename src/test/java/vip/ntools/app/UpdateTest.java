/*
 * Robolectric tests of the page's "updateApk" call. The app enqueues a DownloadManager request and
 * reports progress and errors through window.onNToolsUpdate* scripts. It then copies the finished
 * download into files/updates, checks its hash, package name, version and signer against the
 * running app, and opens the installer through a FileProvider URI. Tests move the shadow download
 * entries by hand: entry sets status and byte counts, and complete also serves the bytes under the
 * download's content URI. archive builds a real APK with aapt, and the last test runs DownloadTask
 * directly against the app's UpdateManager.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vip.ntools.app.Page.json;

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
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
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
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // Set after super.enqueue, since only then does the request have an entry to change.
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance per test, so each test gets its own page, package manager and
     * download manager.
     */
    private final Page page = new Page();
    private final PackageManager packageManager = page.activity.getPackageManager();
    private final DownloadManager downloads = page.activity.getSystemService(DownloadManager.class);

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, while each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Tests start with install permission granted; the refusal and waiting tests turn it off
        // themselves.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // The running app is signed with 0a0b, so archives given 0a0b pass the signer check and
        // 0c0d fails it.
        shadowOf(packageManager).getInternalMutablePackageInfo("vip.ntools.app").signingInfo = signers("0a0b");
    }

    private static SigningInfo signers(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    private File copy(String version) {
        // Where the app keeps the checked copy of a download; the same path keys the archive info
        // that archive registers.
        return new File(page.activity.getFilesDir(), "updates/N-Tools-" + version + ".apk");
    }

    /**
     * An archive that the build's aapt packs from a manifest. Robolectric's parser reads no
     * signers, so they are added to what it read, for the copy this version's download becomes.
     */
    private byte[] archive(String packageName, int versionCode, String version, String signer) throws Exception {
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        File apk = new File(dir, "update.apk");
        // Needs aapt on the PATH and framework-res at this path; asserting exit code 0 makes a
        // missing tool fail here, not later.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        PackageInfo parsed = packageManager.getPackageArchiveInfo(apk.getPath(), 0);
        parsed.signingInfo = signers(signer);
        // Registered under the copy's path, not the temporary APK's, because the app reads the
        // archive info of its copy.
        shadowOf(packageManager).setPackageArchiveInfo(copy(version).getAbsolutePath(), parsed);
        return Files.readAllBytes(apk.toPath());
    }

    private long update(String version, String sha256) throws Exception {
        JSONObject reply = page.call("updateApk", json("url", "https://webapp.example/app.apk", "version", version, "sha256", sha256));
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        // This is the DownloadManager id that entry and complete look up.
        return reply.getJSONObject("data").getLong("downloadId");
    }

    private ShadowDownloadManager.ShadowRequest entry(long id, int status, long bytes, long total) {
        ShadowDownloadManager.ShadowRequest entry = shadowOf(shadowOf(downloads).getRequest(id));
        entry.setTotalSize(total);
        entry.setBytesSoFar(bytes);
        entry.setStatus(status);
        return entry;
    }

    private void complete(long id, byte[] bytes) {
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), () -> new ByteArrayInputStream(bytes));
        // Bytes so far equal the total, so progress reads 100%.
        entry(id, DownloadManager.STATUS_SUCCESSFUL, bytes.length, bytes.length);
    }

    private static String progress(int percent, String status) {
        // For example, progress(50, "正在下载") gives
        // window.onNToolsUpdateProgress&&window.onNToolsUpdateProgress(50, "正在下载");
        return "window.onNToolsUpdateProgress&&window.onNToolsUpdateProgress(" + percent + ", " + JSONObject.quote(status) + ");";
    }

    private static String error(String message) {
        return "window.onNToolsUpdateError&&window.onNToolsUpdateError(" + JSONObject.quote(message) + ");";
    }

    /** Waits for the page's next update callback that is not progress along the way. */
    private void expect(String script) throws Exception {
        // Skips any update script whose text contains 正在 (the in-progress wording); errors and the
        // final progress, 已打开系统安装界面, still pass.
        assertEquals(script, page.next(next -> next.startsWith("window.onNToolsUpdate") && !next.contains("正在")));
    }

    private void rejected(String version, byte[] bytes, String sha256, String message) throws Exception {
        complete(update(version, sha256), bytes);
        expect(error(message));
        // A rejected download must not leave its copy behind.
        assertFalse(copy(version).exists());
    }

    @Test
    public void downloadsChecksAndOpensTheInstaller() throws Exception {
        byte[] apk = archive("vip.ntools.app", 270200, "2.8.0", "0a0b");
        // SHA-256 as 64 uppercase hex digits, left-padded with zeros so leading zero bytes are
        // kept.
        String sha256 = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        long id = update("2.8.0", sha256);
        File destination = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "N-Tools-2.8.0.apk");
        // 100 of 200 bytes is the 50% the page is then expected to show.
        assertEquals(Uri.fromFile(destination), entry(id, DownloadManager.STATUS_RUNNING, 100, 200).getDestination());
        page.next(progress(50, "正在下载")::equals);

        complete(id, apk);
        expect(progress(100, "已打开系统安装界面"));
        // The copy holds exactly the downloaded bytes.
        assertArrayEquals(apk, Files.readAllBytes(copy("2.8.0").toPath()));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The FileProvider root "updates" maps to files/updates, so the copy's name follows it in
        // the URI.
        assertEquals(Uri.parse("content://vip.ntools.app.fileprovider/updates/N-Tools-2.8.0.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void refusedRequestsEnqueueNothing() throws Exception {
        assertEquals("UPDATE_URL_MISSING", page.call("updateApk", json("url", " ")).getString("code"));
        assertEquals("UPDATE_URL_INSECURE", page.call("updateApk", json("url", "http://webapp.example/a")).getString("code"));
        shadowOf(packageManager).setCanRequestPackageInstalls(false);
        assertEquals("INSTALL_PERMISSION_REQUIRED", page.call("updateApk", json("url", "https://webapp.example/a")).getString("code"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:vip.ntools.app", settings.getDataString());
        // Each refusal happens before enqueueing, so no request was made.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void failedOrVanishedDownloadsFail() throws Exception {
        entry(update("2.8.0", ""), DownloadManager.STATUS_FAILED, 0, 0);
        expect(error("下载失败"));

        // A blank version names the file N-Tools-latest.apk.
        long id = update(" ", "");
        assertTrue(entry(id, DownloadManager.STATUS_PENDING, 0, 0).getDestination().getPath().endsWith("/N-Tools-latest.apk"));
        // Once the entry is removed, the app finds nothing for the id, and this also reports a
        // failed download.
        downloads.remove(id);
        expect(error("下载失败"));
    }

    @Test
    public void archiveChecksDeleteTheCopyOnFailure() throws Exception {
        // A hash of 00 cannot match, so the checksum check fails.
        rejected("sha", archive("vip.ntools.app", 270200, "sha", "0a0b"), "00", "安装包校验失败");
        // Three bytes are no archive and have no registered info; an empty sha256 skips the hash
        // check, so the unreadable archive is what fails.
        rejected("junk", new byte[]{1, 2, 3}, "", "无法读取安装包信息");
        rejected("other", archive("com.other.app", 270200, "other", "0a0b"), "", "安装包包名不一致：com.other.app");
        // 270200 passes and 270100 fails, so the running version code is at least 270100 and below
        // 270200.
        rejected("old", archive("vip.ntools.app", 270100, "old", "0a0b"), "", "安装包版本不高于当前版本");
        rejected("signer", archive("vip.ntools.app", 270200, "signer", "0c0d"), "", "安装包签名与当前应用不一致");
    }

    @Test
    public void installWaitsForPermissionThenResumes() throws Exception {
        byte[] apk = archive("vip.ntools.app", 270200, "2.8.0", "0a0b");
        long id = update("2.8.0", "");
        // Permission is withdrawn after the download starts, so the check fails only when the
        // install is about to open.
        shadowOf(packageManager).setCanRequestPackageInstalls(false);
        complete(id, apk);
        expect(error("请允许安装未知应用后重试"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).getNextStartedActivity().getAction());
        // The checked copy is kept, so the install can go ahead later without a new download.
        assertTrue(copy("2.8.0").exists());

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity is what makes the app retry the waiting install, now
        // that permission is granted.
        page.controller.pause().resume();
        expect(progress(100, "已打开系统安装界面"));
        assertEquals("application/vnd.android.package-archive", shadowOf(page.activity).getNextStartedActivity().getType());
    }

    private void runTask(long id, String sha256) throws Exception {
        UpdateManager manager = (UpdateManager) page.activity.updateManagerLazy.getValue();
        // Runs the suspending task to its end on the test thread; the task gets the manager, the
        // download id, the copy's file name, the hash and the package name.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> new DownloadTask(manager, id, "task.apk", sha256, "vip.ntools.app").invoke(done));
    }

    @Test
    public void downloadTaskPollsReportsAndChecks() throws Exception {
        // Enqueued directly, not through the page, so only the task reports on this id.
        long failed = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://webapp.example/a.apk")));
        // 1 of 4 bytes is the 25% reported before the failure.
        entry(failed, DownloadManager.STATUS_FAILED, 1, 4);
        runTask(failed, "");
        page.next(progress(25, "正在下载 25%")::equals);
        expect(error("下载失败（0）"));

        long mismatched = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://webapp.example/a.apk")));
        complete(mismatched, new byte[]{1});
        runTask(mismatched, "00");
        expect(error("安装包校验失败，请重试"));
        // A hash mismatch deletes the task's copy in files/updates.
        assertFalse(new File(page.activity.getFilesDir(), "updates/task.apk").exists());
    }
}
