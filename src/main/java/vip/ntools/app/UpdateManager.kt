/*
 * Downloads an app update APK over HTTPS with the system DownloadManager, checks it, and hands it
 * to the system installer, reporting back to the page in the WebView. downloadAndInstall validates
 * the request, enqueues the download and answers the caller's id at once. startPolling then
 * watches the download on a background coroutine, copies the finished file into private storage,
 * compares its SHA-256 and passes it to verifyAndInstall on the main thread. Later outcomes reach
 * the page only through progress and fail, which call global JavaScript callbacks rather than
 * replying to the id. pollJob and pendingInstallFile carry state between these calls, and onResume
 * finishes an install that was waiting for the unknown-sources permission.
 */
package vip.ntools.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale

class UpdateManager(private val activity: MainActivity) {

    /**
     * Created on first use, so the system service is looked up only when a download or query
     * actually runs.
     */
    val downloadManager by lazy {
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * Set only by installApk when the install permission is missing; onResume clears it and
     * installs once the permission has been granted.
     */
    private var pendingInstallFile: File? = null

    /**
     * Holds the single active polling coroutine; starting a new download cancels the previous one,
     * and destroy cancels it when the owner goes away.
     */
    private var pollJob: Job? = null

    fun destroy() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Replies to id only about starting the download. A missing or non-HTTPS url, or a missing
     * install permission, is reported with an error code and nothing is enqueued. Checking the
     * permission before downloading sends the user to settings early, so the tap can be repeated
     * afterwards.
     */
    fun downloadAndInstall(args: JSONObject, id: String) {
        val rawUrl = args.optString("url").trim()
        val version = args.optString("version").trim()
        val expectedSha256 = args.optString("sha256").trim()

        if (rawUrl.isBlank()) {
            activity.sendError(id, "UPDATE_URL_MISSING", "更新地址为空")
            return
        }

        val uri = Uri.parse(rawUrl)
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") {
            activity.sendError(id, "UPDATE_URL_INSECURE", "更新地址必须使用 HTTPS")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            openInstallPermissionSettings()
            activity.sendError(
                id,
                "INSTALL_PERMISSION_REQUIRED",
                "请允许 N-Tools 安装未知应用，然后重新点击更新"
            )
            return
        }

        // A blank version becomes "latest", giving "N-Tools-latest.apk"; the notification
        // description still uses the raw, possibly empty, version.
        val safeVersion = version.ifBlank { "latest" }
        val fileName = "N-Tools-$safeVersion.apk"

        val request = DownloadManager.Request(uri)
            .setTitle("N-Tools 更新")
            .setDescription("正在下载 v$version")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)

        try {
            val downloadId = downloadManager.enqueue(request)

            // Success is sent right after enqueueing and carries the download id; completion,
            // checksum and install results follow later through progress and fail.
            activity.sendSuccess(
                JSONObject()
                    .put("downloadId", downloadId)
                    .put("started", true),
                id
            )
            startPolling(downloadId, version, expectedSha256, fileName)
        } catch (error: Exception) {
            activity.sendError(
                id,
                "UPDATE_DOWNLOAD_FAILED",
                error.message ?: "无法开始下载"
            )
        }
    }

    /**
     * Polls every 500 ms on the IO dispatcher until the download succeeds or fails; each result
     * path returns from the coroutine, so polling stops after a result.
     */
    private fun startPolling(downloadId: Long, version: String, expectedSha256: String, fileName: String) {
        pollJob?.cancel()
        pollJob = activity.lifecycleScope.launch(Dispatchers.IO) {
            // 轮询下载状态，完成后校验并安装。
            while (isActive) {
                val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                if (cursor == null) {
                    fail("下载失败")
                    return@launch
                }
                // Status stays 0 when the cursor has no row for this id, such as a download
                // removed from the queue, and the when below treats that as a failure.
                var status = 0
                var percent = 0
                cursor.use {
                    if (it.moveToFirst()) {
                        status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val downloaded = it.getLong(
                            it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        )
                        val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // A total that is not positive leaves percent at 0. With 2,500,000 of
                        // 10,000,000 bytes, 2,500,000 × 100 / 10,000,000 gives 25; multiplying
                        // before dividing keeps the integer result from truncating to 0.
                        if (total > 0) {
                            percent = (downloaded * 100 / total).toInt()
                        }
                    }
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val downloadedUri = downloadManager.getUriForDownloadedFile(downloadId)
                        // The download sits in the app's external files directory, so it is copied
                        // into filesDir before being checked and installed.
                        val file = downloadedUri?.let { copyToInternal(it, fileName) }
                        if (file == null) {
                            fail("下载失败")
                            return@launch
                        }
                        // A blank sha256 argument skips the checksum entirely. Otherwise the
                        // lowercase hex digest is compared case-insensitively, and a mismatched
                        // copy is deleted.
                        if (expectedSha256.isNotBlank() &&
                            !sha256(file).equals(expectedSha256, ignoreCase = true)
                        ) {
                            file.delete()
                            fail("安装包校验失败")
                            return@launch
                        }
                        // Package checks and the start of the installer activity run on the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            verifyAndInstall(file, version)
                        }
                        return@launch
                    }
                    // Pending, running and paused statuses fall through to else and report
                    // progress.
                    DownloadManager.STATUS_FAILED, 0 -> {
                        fail("下载失败")
                        return@launch
                    }
                    else -> progress(percent, "正在下载")
                }
                delay(500)
            }
        }
    }

    /**
     * Retries the install once the user returns with the permission granted; if it is still
     * missing, the file stays pending for the next resume.
     */
    fun onResume() {
        val file = pendingInstallFile ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingInstallFile = null
            installApk(file)
        }
    }

    /**
     * Opens the per-app unknown-sources page and falls back to the general security settings if
     * that intent cannot be started. Below Android O it does nothing.
     */
    private fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
        } catch (exception: Exception) {
            try {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Returns null when the content resolver gives no stream or any step throws; a file with the
     * same name under updates is overwritten.
     */
    fun copyToInternal(downloadedUri: Uri, fileName: String): File? {
        return try {
            val targetDirectory = File(activity.filesDir, "updates").apply { mkdirs() }
            val targetFile = File(targetDirectory, fileName)

            val input = activity.contentResolver.openInputStream(downloadedUri) ?: return null
            input.use { source ->
                FileOutputStream(targetFile).use { target ->
                    source.copyTo(target, bufferSize = 8192)
                }
            }

            targetFile
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Reads the file in 8 KB chunks and returns the digest as 64 lowercase hex characters, two per
     * byte.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val size = input.read(buffer)
                if (size <= 0) break
                digest.update(buffer, 0, size)
            }
        }
        return digest.digest().joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Checks run in order: readable archive, same package name, strictly higher version code,
     * matching signer. Each failure deletes the file and reports through fail, so only an APK that
     * passes all four is copied out and installed.
     */
    fun verifyAndInstall(file: File, version: String) {
        val archivePackage = packageArchiveInfo(file)
            ?: run {
                file.delete()
                fail("无法读取安装包信息")
                return
            }

        if (archivePackage.packageName != activity.packageName) {
            file.delete()
            fail("安装包包名不一致：${archivePackage.packageName}")
            return
        }

        // If the installed package info cannot be read, the current version is taken as 0, so any
        // positive archive version passes the check below.
        val currentVersion = try {
            val currentPackage = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentPackage.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                currentPackage.versionCode.toLong()
            }
        } catch (exception: Exception) {
            0L
        }

        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archivePackage.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archivePackage.versionCode.toLong()
        }

        // Equal versions are rejected too: with installed 41, archive 41 fails and archive 42
        // passes.
        if (archiveVersion <= currentVersion) {
            file.delete()
            fail("安装包版本不高于当前版本")
            return
        }

        if (!sameSignature(archivePackage)) {
            file.delete()
            fail("安装包签名与当前应用不一致")
            return
        }

        archiveApk(file, version)
        installApk(file)
    }

    /**
     * Requests signing data along with the package info so sameSignature can compare certificates;
     * any exception yields null, which the caller treats as unreadable.
     */
    private fun packageArchiveInfo(file: File): PackageInfo? {
        return try {
            val packageManager = activity.packageManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_SIGNATURES
                )
            }
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * True when at least one signer of the installed app has a byte-identical encoding to a signer
     * of the archive. Missing signer data on either side, or any exception, gives false.
     */
    private fun sameSignature(archivePackage: PackageInfo): Boolean {
        return try {
            val packageManager = activity.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val installedPackage = packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val installed = installedPackage?.signingInfo?.apkContentsSigners
                val archive = archivePackage.signingInfo?.apkContentsSigners
                installed != null &&
                    archive != null &&
                    installed.any { left ->
                        archive.any { right ->
                            left.toByteArray().contentEquals(right.toByteArray())
                        }
                    }
            } else {
                @Suppress("DEPRECATION")
                val installedPackage = packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                val installed = installedPackage?.signatures
                @Suppress("DEPRECATION")
                val archive = archivePackage.signatures
                installed != null &&
                    archive != null &&
                    installed.any { left ->
                        archive.any { right ->
                            left.toByteArray().contentEquals(right.toByteArray())
                        }
                    }
            }
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Keeps a best-effort copy of the APK under N-Tools/APK in external storage. On Android R and
     * later it is skipped unless the app has all-files access, and it is also skipped when the
     * directory cannot be created.
     */
    private fun archiveApk(file: File, version: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Environment.isExternalStorageManager()
            ) {
                return
            }

            val targetDirectory = File(
                Environment.getExternalStorageDirectory(),
                "N-Tools/APK"
            )
            if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
                return
            }

            val fileName = "N-Tools-${version.ifBlank { "latest" }}.apk"
            file.copyTo(
                File(targetDirectory, fileName),
                overwrite = true
            )
        } catch (ignored: Exception) {
            // 备份失败不影响正式安装。
        }
    }

    /**
     * Checks the permission again because onResume can call this directly. When it is missing, the
     * file is kept for onResume and the user is sent to settings.
     */
    private fun installApk(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingInstallFile = file
            openInstallPermissionSettings()
            fail("请允许安装未知应用后重试")
            return
        }

        try {
            // getUriForFile throws if no provider with this authority covers the file, and the
            // catch below reports that through fail.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )
                // NEW_TASK lets the installer start as its own task, and the read grant lets it
                // open the private file through the content URI.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            activity.startActivity(intent)
            progress(100, "已打开系统安装界面")
        } catch (exception: Exception) {
            fail("无法打开安装界面：${exception.message}")
        }
    }

    /**
     * Posts to the UI thread because polling calls this from the IO dispatcher. JSONObject.quote
     * turns the status into an escaped JavaScript string literal, and the && guard makes a missing
     * page callback a no-op.
     */
    fun progress(value: Int, status: String) {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "window.onNToolsUpdateProgress&&window.onNToolsUpdateProgress(" +
                    "$value, ${JSONObject.quote(status)});",
                null
            )
        }
    }

    /**
     * Delivered like progress but to the error callback, so it can be called from any thread.
     */
    fun fail(message: String) {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "window.onNToolsUpdateError&&window.onNToolsUpdateError(" +
                    "${JSONObject.quote(message)});",
                null
            )
        }
    }
}
