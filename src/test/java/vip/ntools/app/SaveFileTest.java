package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vip.ntools.app.Page.json;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
    @Before
    public void addExternalStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private static void setAllFilesAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    private static JSONObject save(Page page, String text, String filename, String category) throws Exception {
        return page.call("saveBase64File", json("base64", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), 0),
                "filename", filename, "mime", "text/plain", "category", category));
    }

    private static String savedName(Page page, String filename) throws Exception {
        return save(page, "x", filename, "Export").getJSONObject("data").getString("filename");
    }

    private File saved(String category, String name) {
        return new File(Environment.getExternalStorageDirectory(), "N-Tools/" + category + "/" + name);
    }

    @Test
    public void savesIntoTheCategoryFolderAndReplaces() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        JSONObject data = save(page, "first", "notes.txt", "Export").getJSONObject("data");
        String path = saved("Export", "notes.txt").getAbsolutePath();
        assertEquals(json("status", "saved", "filename", "notes.txt", "path", path, "uri", "file://" + path,
                "message", "已保存到 " + path).toString(), data.toString());
        assertEquals("first", Files.readString(Path.of(path)));
        save(page, "second", "notes.txt", "Export");
        assertEquals("second", Files.readString(Path.of(path)));
    }

    @Test
    public void unknownCategoriesSaveUnderDownload() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        save(page, "x", "a.log", " Logs ");
        assertTrue(saved("Logs", "a.log").isFile());
        save(page, "x", "b.txt", "Secret");
        assertTrue(saved("Download", "b.txt").isFile());
    }

    @Test
    public void namesAreCleaned() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        assertEquals("_a_b.txt", savedName(page, "../a:b.txt."));
        assertTrue(saved("Export", "_a_b.txt").isFile());
        assertEquals("ab_c_d_e.txt", savedName(page, "a\u0001b*c?d|e.txt"));
        assertEquals("n".repeat(120), savedName(page, "n".repeat(200)));
        assertEquals("download", savedName(page, " ... "));
        assertEquals("download", savedName(page, null));
    }

    @Test
    public void emptyUndecodableAndUngrantedSavesFail() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        Page page = new Page();
        assertEquals("STORAGE_PERMISSION_REQUIRED", save(page, "x", "a.txt", "Export").getString("code"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:vip.ntools.app", settings.getDataString());

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("FILE_EMPTY", page.call("saveBase64File", json("base64", " ")).getString("code"));
        assertEquals("FILE_SAVE_FAILED", page.call("saveBase64File", json("base64", "QUJD=A")).getString("code"));
    }
}
