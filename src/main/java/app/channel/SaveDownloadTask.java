/*
 * Saves downloaded bytes as a read-only file, choosing name, extension and directory from kind:
 * "plugin", "model" or anything else. Progress is posted for the saving and verifying stages, and
 * plugin files also pass through signature verification. Any failure after the file is created
 * deletes it. After that, a "failed" progress event is posted when taskId is non-empty, and then
 * an error reply.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// SaveDownloadTask.java — 将下载内容保存为本地文件的异步任务
public final class SaveDownloadTask implements Function0<Unit> {

    public final byte[] data;
    public final MainActivity activity;
    public final String taskId;
    public final String fileName;
    public final String kind;
    public final MethodChannel.Result result;

    public SaveDownloadTask(byte[] data, MainActivity activity, String taskId,
            String fileName, String kind, MethodChannel.Result result) {
        this.data = data;
        this.activity = activity;
        this.taskId = taskId;
        this.fileName = fileName;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Unit invoke() {
        byte[] bytes = this.data;
        MainActivity mainActivity = this.activity;
        String taskId = this.taskId;
        String fileName = this.fileName;
        String str = this.kind;
        MethodChannel.Result result = this.result;
        int defaultIndex = MainActivity.DEFAULT_INDEX;

        try {
            if (bytes.length == 0) {
                throw new IOException("下载内容为空");
            }

            // Both counts equal the byte length, because all the data is already in memory.
            MainActivity.postDownloadProgress(mainActivity, taskId, "saving", bytes.length, bytes.length);

            // 清理文件名：仅保留字母、数字、点、下划线、连字符，限制 120 字符
            Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
            // Each disallowed character becomes one "_", so length is kept: "my model (v2).gguf"
            // becomes "my_model__v2_.gguf".
            String safeName = pattern.matcher(fileName).replaceAll("_");
            String storedName = StringsKt.take(safeName, 120);
            // Replacing keeps length, so this fallback applies only when fileName itself is empty.
            if (storedName.length() == 0) {
                storedName = "market-item.bin";
            }

            // 根据类型按需补充扩展名
            if (str.equals("plugin")) {
                String strLowerCase = storedName.toLowerCase(Locale.ROOT);
                if (!strLowerCase.endsWith(".apk")) {
                    // The extension is added after truncation, so a stored name can exceed 120
                    // characters. The fallback name becomes "market-item.bin.apk" for a plugin.
                    storedName = storedName.concat(".apk");
                }
            } else if (str.equals("model")) {
                Locale locale = Locale.ROOT;
                String strLowerCase2 = storedName.toLowerCase(locale);
                // A model keeps a .gguf or .bin name, and any other name gets ".gguf", so "llama"
                // becomes "llama.gguf".
                if (!strLowerCase2.endsWith(".gguf")) {
                    String strLowerCase3 = storedName.toLowerCase(locale);
                    if (!strLowerCase3.endsWith(".bin")) {
                        storedName = storedName.concat(".gguf");
                    }
                }
            }

            // 根据类型选择目标目录
            File directory;
            if (str.equals("plugin")) {
                // The plugins directory is used as returned and is not created here, unlike the
                // other two.
                directory = mainActivity.getPluginsDir();
            } else if (str.equals("model")) {
                directory = new File(mainActivity.getFilesDir(), "models");
                directory.mkdirs();
            } else {
                directory = new File(mainActivity.getFilesDir(), "downloads");
                directory.mkdirs();
            }

            // The millisecond prefix keeps saves of the same name made at different times from
            // overwriting each other.
            File outFile = new File(directory, System.currentTimeMillis() + "-" + storedName);

            // 写入、锁定或校验失败时删除已写出的文件
            try {
                FileOutputStream fileOut = new FileOutputStream(outFile);
                try {
                    fileOut.write(bytes);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOut, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileOut, null);
                // A file that cannot be made read-only counts as a failure and is deleted by the
                // catch below.
                if (!outFile.setReadOnly()) {
                    throw new IOException("无法锁定插件文件");
                }
                MainActivity.postDownloadProgress(mainActivity, taskId, "verifying", bytes.length, bytes.length);
                if (str.equals("plugin")) {
                    mainActivity.verifyPluginSignature(outFile);
                }
            } catch (Exception e) {
                try {
                    outFile.delete();
                } catch (Exception ignored) {
                }
                // Rethrows the same exception so the outer catch reports it.
                throw e;
            }

            mainActivity.runOnUiThread(new FileInfoReplyTask(result, outFile, str, 0));
        } catch (Exception e) {
            String message = e.getMessage();
            // A missing message becomes "" as the failure reason.
            String reason = message == null ? "" : message;
            if (taskId.length() != 0) {
                mainActivity.runOnUiThread(new DownloadProgressTask(mainActivity, taskId, "failed", 0L, 0L, reason));
            }
            mainActivity.runOnUiThread(new ErrorReporter(result, e, 7));
        }
        return Unit.INSTANCE;
    }
}
