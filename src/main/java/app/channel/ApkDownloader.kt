/*
 * Downloads an update package over HTTPS into the app cache, hashing it with SHA-256 as it is
 * written, then checks the hash, the release signature and the package through the activity. On
 * success it removes other files in the updates folder and posts a UiTask with the file to the UI
 * thread. On any exception it deletes the partial file and posts an ErrorReporter to answer the
 * Flutter result. Calling invoke does blocking network and file I/O on the calling thread.
 */
package app.channel

import com.qi.qi_qwx_client.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * 下载升级包 APK → 校验 SHA-256 → 交由 MainActivity 继续处理并安装。
 */
internal class ApkDownloader(
    private val activity: MainActivity,
    private val versionCode: Int,
    private val url: String,
    private val expectedSha256: String,
    private val signature: String,
    private val expectedVersionName: String,
    private val result: MethodChannel.Result,
) : () -> Unit {
    override fun invoke() {
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        // The name depends only on versionCode, so a retry for the same version overwrites the
        // earlier file.
        val apk = File(dir, "qi-qwx-$versionCode.apk")
        try {
            val target = URL(url)
            // This is checked before any connection opens, so an http URL goes straight to the
            // catch block.
            if (target.protocol.lowercase(Locale.ROOT) != "https") {
                throw IOException("更新地址必须使用 HTTPS")
            }
            val connection = target.openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 180_000
            connection.sslSocketFactory = activity.createCloudSslContext().socketFactory

            val code = connection.responseCode
            if (code != HttpsURLConnection.HTTP_OK) {
                connection.disconnect()
                throw IOException("下载更新失败 HTTP $code")
            }
            // 服务端返回了 Content-Length 时先预判；没有则边写边限额
            val declaredLength = connection.contentLengthLong
            // The length is -1 when the server does not send it, so this passes and the loop's
            // running total enforces the same 512 MiB (536,870,912 bytes) cap.
            if (declaredLength > 512L * 1024 * 1024) {
                connection.disconnect()
                throw IOException("更新安装包过大")
            }

            val digest = MessageDigest.getInstance("SHA-256")
            BufferedInputStream(connection.inputStream).use { input ->
                FileOutputStream(apk).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is checked before hashing or writing, so the chunk that crosses
                        // it is never stored.
                        if (total > 512L * 1024 * 1024) {
                            throw IOException("更新安装包过大")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            connection.disconnect()

            val actualSha256 = digest.digest().joinToString("", transform = HexFormatter(1))
            // This is an exact string comparison, so expectedSha256 must match the joined text
            // exactly, including letter case.
            if (actualSha256 != expectedSha256) {
                throw IOException("更新安装包哈希校验失败")
            }
            activity.verifyReleaseSignature(actualSha256, signature)
            activity.verifyUpdatePackage(apk, expectedVersionName)
            // Old packages are cleared only after every check passes, so a failed download leaves
            // them in place.
            dir.listFiles()?.forEach { file ->
                if (file != apk) file.delete()
            }
            activity.runOnUiThread(UiTask(activity, result, apk, 0))
        } catch (error: Exception) {
            // The delete is wrapped so that a cleanup failure cannot replace the original error.
            try {
                apk.delete()
            } catch (_: Exception) {
            }
            activity.runOnUiThread(ErrorReporter(result, error, 2))
        }
    }
}
