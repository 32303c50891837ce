package vip.ntools.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        JSONObject args = new JSONObject().put("base64", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), 0))
                .put("mime", "text/plain").put("category", category);
        if (filename != null) {
            args.put("filename", filename);
        }
        return page.call("saveBase64File", args);
    }

    private File saved(String category, String name) {
        return new File(Environment.getExternalStorageDirectory(), "N-Tools/" + category + "/" + name);
    }

    @Test
    public void savesIntoTheCategoryFolderAndReplaces() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        JSONObject data = save(page, "first", "notes.txt", "Export").getJSONObject("data");
        File file = saved("Export", "notes.txt");
        assertEquals("saved", data.getString("status"));
        assertEquals("notes.txt", data.getString("filename"));
        assertEquals(file.getAbsolutePath(), data.getString("path"));
        assertEquals("file://" + file.getAbsolutePath(), data.getString("uri"));
        assertEquals("已保存到 " + file.getAbsolutePath(), data.getString("message"));
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));

        save(page, "second", "notes.txt", "Export");
        assertEquals("second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unknownCategoriesSaveUnderDownload() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        save(page, "x", "a.log", " Logs ");
        assertTrue(saved("Logs", "a.log").isFile());
        save(page, "x", "b.txt", "Secret");
        assertTrue(saved("Download", "b.txt").isFile());
        save(page, "x", "c.txt", "");
        assertTrue(saved("Download", "c.txt").isFile());
    }

    @Test
    public void namesAreCleaned() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Page page = new Page();
        assertEquals("_a_b.txt", save(page, "x", "../a:b.txt.", "Export").getJSONObject("data").getString("filename"));
        assertEquals("ab_c_d_e.txt", save(page, "x", "a\u0001b*c?d|e.txt", "Export").getJSONObject("data").getString("filename"));
        String longName = save(page, "x", "n".repeat(200), "Export").getJSONObject("data").getString("filename");
        assertEquals("n".repeat(120), longName);
        assertEquals("download", save(page, "x", " ... ", "Export").getJSONObject("data").getString("filename"));
        assertEquals("download", save(page, "x", null, "Export").getJSONObject("data").getString("filename"));
        assertTrue(saved("Export", "_a_b.txt").isFile());
    }

    @Test
    public void emptyUndecodableAndUngrantedSavesFail() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        Page page = new Page();
        JSONObject reply = save(page, "x", "a.txt", "Export");
        assertEquals("STORAGE_PERMISSION_REQUIRED", reply.getString("code"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:vip.ntools.app", settings.getDataString());

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("FILE_EMPTY", page.call("saveBase64File", new JSONObject().put("base64", " ")).getString("code"));
        assertEquals("FILE_SAVE_FAILED", page.call("saveBase64File", new JSONObject().put("base64", "QUJD=A")).getString("code"));
    }
}
