/*
 * Streams a local File or a content Uri to a cloud URL as an HTTPS POST with an
 * application/octet-stream body, then sends the status code and response text to Flutter on the UI
 * thread. The constructor that was used fixes both mode and the type of source, and invoke casts
 * source to match. Both branches use chunked streaming and copy in 131072-byte buffers. A non-2xx
 * status is not an error: the code and error body go back like a success, and only exceptions
 * produce an error reply.
 */
package app.channel;

import android.net.Uri;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;

// UploadTask.java — 以二进制流上传文件的异步任务
public final class UploadTask implements Function0<Unit> {

    // 模式 0：上传本地文件
    // 模式 1：上传 content Uri 指向的内容
    public final int mode;
    public final MainActivity activity;
    // 模式 0 为 File，模式 1 为 Uri
    public final Comparable source;
    public final String url;
    public final String token;
    public final String platform;
    public final String version;
    public final int build;
    public final MethodChannel.Result result;

    /**
     * The Uri constructor sets mode 1.
     */
    public UploadTask(MainActivity activity, Uri uri, String url, String token,
            String platform, String version, int build,
            MethodChannel.Result result) {
        this.mode = 1;
        this.activity = activity;
        this.source = uri;
        this.url = url;
        this.token = token;
        this.platform = platform;
        this.version = version;
        this.build = build;
        this.result = result;
    }

    /**
     * The File constructor sets mode 0.
     */
    public UploadTask(MainActivity activity, String url, String token,
            String platform, String version, int build, File file,
            MethodChannel.Result result) {
        this.mode = 0;
        this.activity = activity;
        this.url = url;
        this.token = token;
        this.platform = platform;
        this.version = version;
        this.build = build;
        this.source = file;
        this.result = result;
    }

    @Override
    public final Unit invoke() {
        try {
            Unit unit = Unit.INSTANCE;

            switch (mode) {
                case 0: {
                    // 模式 0：上传本地文件（131072 字节分块）
                    File file = (File) source;
                    try {
                        int defaultIndex = MainActivity.DEFAULT_INDEX;
                        HttpsURLConnection urlConnection =
                                activity.openCloudConnection(url, "POST", token, platform, version, build, 120000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                        // Opened only after the connection is configured, so a missing file is
                        // reported as an error through the catch below.
                        FileInputStream fileIn = new FileInputStream(file);
                        try {
                            // This must be called before getOutputStream. Chunked mode streams the
                            // body without a Content-Length, so the file is never held whole in
                            // memory. 131072 bytes is 128 KiB, the same value passed to copyTo below.
                            urlConnection.setChunkedStreamingMode(131072);
                            OutputStream outStream = urlConnection.getOutputStream();
                            try {
                                // copyTo reads the file in 131072-byte buffers until end of stream
                                // and writes each one to the request body.
                                ByteStreamsKt.copyTo(fileIn, outStream, 131072);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    // closeFinally closes the stream and attaches any close
                                    // failure to the original throwable as suppressed, then the
                                    // original is rethrown.
                                    CloseableKt.closeFinally(outStream, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(outStream, null);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                CloseableKt.closeFinally(fileIn, th);
                                throw th2;
                            }
                        }
                        CloseableKt.closeFinally(fileIn, null);

                        // The response code is read only after both streams have been handed to
                        // closeFinally, so the whole body is sent first.
                        int responseCode = urlConnection.getResponseCode();
                        InputStream responseStream =
                                200 <= responseCode && responseCode < 300
                                        ? urlConnection.getInputStream()
                                        : urlConnection.getErrorStream();
                        String body;
                        if (responseStream == null) {
                            body = null;
                        } else {
                            BufferedReader bufferedReader =
                                    new BufferedReader(new InputStreamReader(responseStream, kotlin.text.Charsets.UTF_8), 8192);
                            try {
                                body = TextStreamsKt.readText(bufferedReader);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(bufferedReader, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(bufferedReader, null);
                        }
                        // A missing body becomes "", so Flutter always gets a string.
                        String responseBody = body != null ? body : "";
                        urlConnection.disconnect();
                        // The status code goes back as it is, so 4xx and 5xx responses reach
                        // Flutter as normal replies.
                        activity.runOnUiThread(new ResponseReplyTask(result, responseCode, responseBody, 1));
                        return unit;
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorReporter(result, e, 9));
                    }
                    return unit;
                }

                default: {
                    // 模式 1：上传 content Uri 指向的内容（131072 字节分块）
                    Uri uri = (Uri) source;
                    int defaultIndex = MainActivity.DEFAULT_INDEX;
                    try {
                        // The input is opened before the connection, so the catch below closes it
                        // even when openCloudConnection or getOutputStream fails.
                        InputStream input = activity.getContentResolver().openInputStream(uri);
                        // A null stream from the resolver is turned into an IOException and an
                        // error reply.
                        if (input == null) throw new IOException("无法读取上传文件");
                        HttpsURLConnection urlConnection;
                        try {
                            urlConnection =
                                    activity.openCloudConnection(url, "POST", token, platform, version, build, 120000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                            urlConnection.setChunkedStreamingMode(131072);
                            OutputStream outStream = urlConnection.getOutputStream();
                            try {
                                // Streams the Uri content in 131072-byte buffers, matching the
                                // chunk size set just above.
                                ByteStreamsKt.copyTo(input, outStream, 131072);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(outStream, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(outStream, null);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                CloseableKt.closeFinally(input, th);
                                throw th2;
                            }
                        }
                        CloseableKt.closeFinally(input, null);

                        // As in mode 0, the status is read only after both streams have been
                        // closed.
                        int responseCode = urlConnection.getResponseCode();
                        InputStream responseStream =
                                200 <= responseCode && responseCode < 300
                                        ? urlConnection.getInputStream()
                                        : urlConnection.getErrorStream();
                        String body;
                        if (responseStream == null) {
                            body = null;
                        } else {
                            BufferedReader bufferedReader =
                                    new BufferedReader(new InputStreamReader(responseStream, kotlin.text.Charsets.UTF_8), 8192);
                            try {
                                body = TextStreamsKt.readText(bufferedReader);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(bufferedReader, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(bufferedReader, null);
                        }
                        String responseBody = body != null ? body : "";
                        urlConnection.disconnect();
                        activity.runOnUiThread(new ResponseReplyTask(result, responseCode, responseBody, 0));
                        return unit;
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorReporter(result, e, 6));
                    }
                    return unit;
                }
            }
        } catch (Throwable th) {
            // The inner handlers catch only Exception, so this sees Errors and other non-Exception
            // throwables and rethrows them unchanged.
            throw sneakyRethrow(th);
        }
    }

    /**
     * Type erasure makes the cast to T unchecked, which lets a checked Throwable be thrown from
     * invoke without declaring it. The RuntimeException return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }
}
