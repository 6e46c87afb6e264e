/*
 * Downloads one market item over HTTPS into app storage and replies to a Flutter method call when
 * it finishes. invoke opens the connection through the activity, rejects non-2xx statuses, and
 * builds a sanitized, timestamped file name. The file goes in the plugins, models or downloads
 * directory depending on kind. The body is streamed to disk while progress is posted in stages
 * (connecting, downloading, verifying, installing) and throttled during the download. The code
 * checks that the body is non-empty and matches the advertised length, and installs the file when
 * it is a plugin. Network and file work run on the calling thread, and every reply or failure
 * event is passed to runOnUiThread.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PluginDownloader implements Function0<Unit> {
        public final MainActivity activity;
        /**
         * Progress posts always use this id. Only the "failed" event is skipped when the id is
         * empty.
         */
        public final String taskId;
        public final String url;
        public final String authToken;
        public final String platform;
        public final String version;
        public final int build;
        public final String fileName;
        /**
         * "plugin" and "model" get their own extension rules and directories. Any other value
         * keeps the name as it is and goes to the downloads directory.
         */
        public final String kind;
        /**
         * Receives exactly one reply: success after the file is saved, or a DOWNLOAD error from
         * the catch block.
         */
        public final MethodChannel.Result result;

        public PluginDownloader(MainActivity activity, String taskId, String url, String authToken, String platform,
                String version, int build, String fileName, String kind, MethodChannel.Result result) {
            this.activity = activity;
            this.taskId = taskId;
            this.url = url;
            this.authToken = authToken;
            this.platform = platform;
            this.version = version;
            this.build = build;
            this.fileName = fileName;
            this.kind = kind;
            this.result = result;
        }

        @Override
        public final Unit invoke() {
            MainActivity activity = this.activity;
            final String progressTaskId = this.taskId;
            String url = this.url;
            String authToken = this.authToken;
            String platform = this.platform;
            String version = this.version;
            int build = this.build;
            String fileName = this.fileName;
            String kind = this.kind;
            MethodChannel.Result result = this.result;

            // Declared outside the try so the catch block can delete a partly written file.
            File downloadFile = null;
            try {
                // Posts "connecting" with zero byte counts before any network call.
                MainActivity.postDownloadProgress(activity, progressTaskId, "connecting", 0L, 0L);
                HttpsURLConnection connection = activity.openCloudConnection(url, "GET", authToken, platform, version, build, 180_000);
                int status = connection.getResponseCode();
                // For a non-2xx status, the code reads the error body as UTF-8 text to use in the
                // message, closes it, disconnects, and throws. The catch block then reports the
                // failure like any other. An absent error stream gives an empty detail.
                if (status < 200 || status >= 300) {
                    String message;
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(errorStream, charset), 8 * 1024);
                        try {
                            message = TextStreamsKt.readText(buffer);
                        } catch (Throwable th) {
                            // Closes the reader and rethrows the original throwable. closeFinally
                            // attaches any close failure as suppressed, so the original failure is
                            // not lost.
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(buffer, th);
                            }
                        }
                        CloseableKt.closeFinally(buffer, null);
                    } else {
                        message = null;
                    }
                    String str3 = message == null ? "" : message;
                    connection.disconnect();
                    throw new IOException("下载失败 HTTP " + status + " " + str3);
                }

                // Replaces every character outside letters, digits, dot, underscore and hyphen.
                // For example, "my model?.gguf" becomes "my_model_.gguf". The result is cut to 120
                // characters, and an empty result falls back to "market-item.bin".
                Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
                String safeName = pattern.matcher(fileName).replaceAll("_");
                String truncatedName = StringsKt.take(safeName, 120);
                String name = truncatedName.length() == 0 ? "market-item.bin" : truncatedName;
                if (kind.equals("plugin")) {
                    // The extension test ignores case: "Foo.APK" is kept as it is, while "foo"
                    // becomes "foo.apk".
                    String lowercase = name.toLowerCase(Locale.ROOT);
                    name = lowercase.endsWith(".apk") ? name : name + ".apk";
                } else if (kind.equals("model")) {
                    String lowercase2 = name.toLowerCase(Locale.ROOT);
                    // Models keep a .gguf or .bin ending. Any other name gets ".gguf" appended, so
                    // "llama" becomes "llama.gguf".
                    if (!lowercase2.endsWith(".gguf")) {
                        String lowercase3 = name.toLowerCase(Locale.ROOT);
                        if (!lowercase3.endsWith(".bin")) {
                            name = name + ".gguf";
                        }
                    }
                }
                File parent;
                if (kind.equals("plugin")) {
                    parent = activity.getPluginsDir();
                } else if (kind.equals("model")) {
                    parent = new File(activity.getFilesDir(), "models");
                    // The mkdirs result is not checked. If the directory still does not exist,
                    // opening the output stream fails and the catch block reports it.
                    parent.mkdirs();
                } else {
                    parent = new File(activity.getFilesDir(), "downloads");
                    parent.mkdirs();
                }
                // The millisecond prefix stops repeat downloads of the same name from overwriting
                // each other, giving names such as "<millis>-foo.apk".
                downloadFile = new File(parent, System.currentTimeMillis() + "-" + name);
                // getContentLengthLong returns -1 when the server sends no length. The total then
                // stays -1 in progress events, and the completeness checks that need a known
                // length are skipped.
                long totalBytes = connection.getContentLengthLong();
                MainActivity.postDownloadProgress(activity, progressTaskId, "downloading", 0L, totalBytes);
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream buffer2 = new BufferedInputStream(inputStream);
                long downloadedBytes;
                try {
                    FileOutputStream output = new FileOutputStream(downloadFile);
                    try {
                        // Reads in 128 KiB chunks. Each chunk is written before it is counted, so
                        // downloadedBytes never exceeds what is on disk.
                        byte[] chunk = new byte[128 * 1024];
                        long lastProgressTime = 0L;
                        downloadedBytes = 0L;
                        while (true) {
                            int read = buffer2.read(chunk);
                            if (read < 0) {
                                break;
                            }
                            output.write(chunk, 0, read);
                            downloadedBytes += read;
                            long now = System.currentTimeMillis();
                            // 每 250ms 或下载完成时才上报一次进度
                            boolean report = now - lastProgressTime >= 250 || (totalBytes > 0 && downloadedBytes >= totalBytes);
                            if (report) {
                                MainActivity.postDownloadProgress(activity, progressTaskId, "downloading", downloadedBytes, totalBytes);
                                lastProgressTime = now;
                            }
                        }
                    } catch (Throwable th2) {
                        // Closes the file output and rethrows, keeping any close failure as
                        // suppressed.
                        try {
                            throw th2;
                        } finally {
                            CloseableKt.closeFinally(output, th2);
                        }
                    }
                    CloseableKt.closeFinally(output, null);
                } catch (Throwable th3) {
                    // Closes the buffered network input whether or not the copy succeeded.
                    try {
                        throw th3;
                    } finally {
                        CloseableKt.closeFinally(buffer2, th3);
                    }
                }
                CloseableKt.closeFinally(buffer2, null);
                // The connection is released only after both streams are closed.
                connection.disconnect();
                // An empty body is rejected even when the server reported no length.
                if (downloadedBytes <= 0) {
                    throw new IOException("下载内容为空");
                }
                // A length mismatch fails only when the length is known. For example, 1000
                // advertised and 800 read throws, which deletes the file in the catch block.
                if (totalBytes > 0 && downloadedBytes != totalBytes) {
                    throw new IOException("下载文件不完整");
                }
                // "verifying" passes the downloaded count as both values, so the bar shows full.
                MainActivity.postDownloadProgress(activity, progressTaskId, "verifying", downloadedBytes, downloadedBytes);
                if (kind.equals("plugin")) {
                    // Only plugins are installed here. If installPluginFile throws, the catch
                    // block deletes the file and reports the error.
                    MainActivity.postDownloadProgress(activity, progressTaskId, "installing", downloadedBytes, downloadedBytes);
                    activity.installPluginFile(downloadFile);
                }
                // Sends the success reply for the saved file on the UI thread.
                activity.runOnUiThread(new FileInfoReplyTask(result, downloadFile, kind, 1));
            } catch (Exception e) {
                Exception exception = e;
                if (downloadFile != null) {
                    try {
                        File file = downloadFile;
                        // Deletes the file only if it exists as a regular file. Any failure during
                        // deletion is swallowed so the error reply still goes out.
                        if (!file.isFile()) {
                            file = null;
                        }
                        if (file != null) {
                            file.delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
                String message2 = exception.getMessage();
                // A null message becomes an empty string in the "failed" progress event.
                String failureMessage = message2 == null ? "" : message2;
                if (progressTaskId.length() != 0) {
                    activity.runOnUiThread(new DownloadProgressTask(activity, progressTaskId, "failed", 0L, 0L, failureMessage));
                }
                // Kind 8 maps to the "DOWNLOAD" error code in ErrorReporter.
                activity.runOnUiThread(new ErrorReporter(result, exception, 8));
            }

            return Unit.INSTANCE;
    }
}
