/*
 * Polls the system DownloadManager about once a second for one download id and reports each new
 * whole percentage through UpdateManager.progress. On success it copies the downloaded file into
 * internal storage, checks its SHA-256 when a hash is given, then hands it to verifyAndInstall. On
 * failure it reports the DownloadManager reason code.
 */
package app.bridge

import android.app.DownloadManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext
import vip.ntools.app.UpdateManager

/**
 * 下载任务：轮询 [DownloadManager] 进度，下载完成后复制到内部目录、校验、安装。
 * 协程合作式取消：协程被取消时 isActive 为 false，循环自然退出（下载由 DownloadManager 自身托管）。
 */
class DownloadTask(
    private val updateManager: UpdateManager,
    private val downloadId: Long,
    private val destName: String,
    private val expectedSha256: String,
    private val packageName: String,
) {
    suspend operator fun invoke() {
        var lastProgress = -1
        // The loop also runs when the context has no Job, because null != false is true.
        while (coroutineContext[Job]?.isActive != false) {
            val dm = updateManager.downloadManager
            // use closes the cursor on each pass. return@use only leaves this block, so a missing
            // row falls through to the delay and the poll repeats.
            dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                // 尚无记录时继续轮询
                if (!cursor.moveToFirst()) return@use
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                if (total > 0) {
                    // Integer division floors, so done 512 and total 2048 give 25. Starting
                    // lastProgress at -1 means the first value is always reported.
                    val p = ((done * 100) / total).toInt().coerceAtMost(100)
                    if (p != lastProgress) {
                        lastProgress = p
                        updateManager.progress(p, "正在下载 $p%")
                    }
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        updateManager.progress(100, "下载完成，正在校验安装包…")
                        val uri = updateManager.downloadManager.getUriForDownloadedFile(downloadId)
                        if (uri == null) { updateManager.fail("无法读取已下载的安装包"); return }
                        val local = updateManager.copyToInternal(uri, destName)
                        if (local == null) { updateManager.fail("安装包写入失败"); return }
                        // A blank expected hash skips the check. A mismatching copy is deleted
                        // before failing.
                        if (expectedSha256.isNotBlank() && !updateManager.sha256(local).equals(expectedSha256, ignoreCase = true)) {
                            local.delete()
                            updateManager.fail("安装包校验失败，请重试"); return
                        }
                        updateManager.verifyAndInstall(local, packageName)
                        return
                    }
                    // Pending, running and paused statuses match no branch and keep polling.
                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        updateManager.fail("下载失败（$reason）"); return
                    }
                }
            }
            delay(1000)
        }
    }
}
