/*
 * Saves a base64 payload sent over the activity's JSON bridge as a file on shared storage, and
 * replies through the activity's sendSuccess or sendError under the request's callbackId.
 * saveBase64File cleans the filename, picks the MIME type and a category folder, and checks
 * storage access. It then decodes the bytes and hands them to writeDownload. On API 30 and later,
 * and below API 29, writeDownload writes straight into a category folder under the external
 * storage root. On API 29 it inserts a pending MediaStore Downloads entry and streams into it.
 */
package app.bridge;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import vip.ntools.app.MainActivity;

public abstract class FileSaverKt {
    /**
     * Categories are matched exactly and case-sensitively after trimming; any other value,
     * including an empty one, falls back to "Download".
     */
    public static final Set SUPPORTED_CATEGORIES = SetsKt.setOf(new String[]{"Download", "Export", "Website", "APK", "Logs"});

    public static final void saveBase64File(MainActivity activity, JSONObject request, String callbackId) throws IOException {
        String base64 = request.optString("base64");
        // optString gives an empty string when the key is missing, so a missing or whitespace-only
        // payload ends here with an error reply.
        if (StringsKt.isBlank(base64)) {
            activity.sendError(callbackId, "FILE_EMPTY", "文件内容为空");
            return;
        }
        String rawName = request.optString("filename", "download");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawName.length(); i++) {
            char c = rawName.charAt(i);
            // Drops every character below the space, such as tab, newline and other control codes,
            // before the name reaches the file system.
            if (c >= ' ') {
                sb.append(c);
            }
        }
        String printableName = sb.toString();
        // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c.txt" turns into "a_b_c.txt".
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
        String safeName = pattern.matcher(printableName).replaceAll("_");
        String trimmedName = StringsKt.trim(safeName).toString();
        // Strip leading and trailing dots.
        char[] trimChars = {'.'};
        // First start moves right past leading dots until a non-dot is found, then end moves left
        // past trailing dots. For "..report.pdf.." start stops at 2 and end at 11, giving
        // "report.pdf"; a name made only of dots ends with start past end and becomes empty.
        int end = trimmedName.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            char ch = trimmedName.charAt(!startFound ? start : end);
            // Linear search of the one-element trimChars array; matchIndex is left at -1 when the
            // character is not a dot.
            int matchIndex = 0;
            while (true) {
                if (matchIndex >= 1) {
                    matchIndex = -1;
                    break;
                } else if (ch == trimChars[matchIndex]) {
                    break;
                } else {
                    matchIndex++;
                }
            }
            boolean matches = matchIndex >= 0;
            if (startFound) {
                if (!matches) {
                    break;
                } else {
                    end--;
                }
            } else if (matches) {
                start++;
            } else {
                startFound = true;
            }
        }
        // Keeps at most the first 120 characters, which can cut off the extension; an empty result
        // falls back to "download".
        String fileName = StringsKt.take(trimmedName.subSequence(start, end + 1).toString(), 120);
        if (StringsKt.isBlank(fileName)) {
            fileName = "download";
        }
        String mime = request.optString("mime");
        String mimeType = !StringsKt.isBlank(mime) ? mime : "application/octet-stream";
        String rawCategory = request.optString("category");
        String category = StringsKt.trim(rawCategory).toString();
        String folder = SUPPORTED_CATEGORIES.contains(category) ? category : "Download";
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 30+ all-files access is required. On API 29 access counts as granted because
        // writeDownload goes through MediaStore there. Below that, the runtime
        // WRITE_EXTERNAL_STORAGE permission is checked.
        boolean hasStorageAccess = sdkInt >= Build.VERSION_CODES.R ? Environment.isExternalStorageManager() : sdkInt == Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStorageAccess) {
            // Opens the all-files access screen for this package, or the permission dialog on
            // older levels, and falls back to the general settings screen if launching fails. The
            // error is sent without waiting for the user's choice, so the save must be retried
            // after granting.
            try {
                if (sdkInt >= Build.VERSION_CODES.R) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
                }
            } catch (Exception e) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (Exception ignored) {
                }
            }
            activity.sendError(callbackId, "STORAGE_PERMISSION_REQUIRED", "请允许 N-Tools 访问存储，授权后重新点击保存");
            return;
        }
        SavedFile savedFile;
        try {
            // Invalid base64 throws here and is reported as FILE_SAVE_FAILED, using the exception
            // message when there is one.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            savedFile = writeDownload(activity, folder, fileName, mimeType, bytes);
        } catch (Exception e) {
            String message = e.getMessage();
            activity.sendError(callbackId, "FILE_SAVE_FAILED", message == null ? "保存失败" : message);
            return;
        }
        String path = savedFile.path;
        try {
            // The reply carries the cleaned name, not the requested one; building the JSON or
            // sending it can throw, which is reported like a save failure.
            JSONObject result = new JSONObject().put("status", "saved").put("filename", fileName).put("path", path).put("uri", savedFile.uri.toString()).put("message", "已保存到 " + path);
            activity.sendSuccess(result, callbackId);
        } catch (Exception e) {
            String message = e.getMessage();
            activity.sendError(callbackId, "FILE_SAVE_FAILED", message == null ? "保存失败" : message);
        }
    }

    /**
     * category becomes a folder name and fileName the entry name. On the direct-file branches,
     * FileOutputStream truncates any existing file of the same name.
     */
    public static final SavedFile writeDownload(MainActivity activity, String category, String fileName, String mimeType, byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = new File(new File(Environment.getExternalStorageDirectory(), "N-Tools"), category);
            // exists() is checked first because mkdirs() also returns false when the folder is
            // already there.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("无法创建目录 " + dir.getAbsolutePath());
            }
            File target = new File(dir, fileName);
            FileOutputStream stream = new FileOutputStream(target);
            try {
                // closeFinally closes the stream; if the write failed, a close failure is attached
                // to that error, which is rethrown.
                stream.write(bytes);
            } catch (Throwable e) {
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
            String absolutePath = target.getAbsolutePath();
            Uri uri = Uri.fromFile(target);
            return new SavedFile(uri, absolutePath);
        }
        // Below API 29 the same direct write as the API 30+ branch is used, relying on the legacy
        // storage permission checked by the caller.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            File dir = new File(new File(Environment.getExternalStorageDirectory(), "N-Tools"), category);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("无法创建目录 " + dir.getAbsolutePath());
            }
            File target = new File(dir, fileName);
            FileOutputStream stream = new FileOutputStream(target);
            try {
                stream.write(bytes);
            } catch (Throwable e) {
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
            String absolutePath = target.getAbsolutePath();
            Uri uri = Uri.fromFile(target);
            return new SavedFile(uri, absolutePath);
        } else {
            ContentResolver contentResolver = activity.getContentResolver();
            String relativePath = Environment.DIRECTORY_DOWNLOADS + "/N-Tools/" + category;
            ContentValues values = new ContentValues();
            values.put(MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are written
            // and the flag is reset to 0 below.
            values.put(MediaColumns.IS_PENDING, 1);
            // insert returns null when the provider cannot create the entry.
            Uri itemUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (itemUri == null) {
                throw new IllegalStateException("无法创建下载文件");
            }
            try {
                OutputStream stream = contentResolver.openOutputStream(itemUri);
                if (stream == null) {
                    throw new IllegalStateException("无法写入下载文件");
                }
                try {
                    stream.write(bytes);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                CloseableKt.closeFinally(stream, null);
                values.clear();
                values.put(MediaColumns.IS_PENDING, 0);
                contentResolver.update(itemUri, values, null, null);
                // Unlike the other branches, the returned path is relative to the storage root
                // rather than absolute.
                return new SavedFile(itemUri, "Download/N-Tools/" + category + "/" + fileName);
            } catch (Exception e) {
                // Any failure after the insert removes the half-written pending entry before the
                // error is passed on.
                contentResolver.delete(itemUri, null, null);
                throw e;
            }
        }
    }
}
