/*
 * Routes Flutter method-channel calls to the MainActivity held in target, and also lets the same
 * object act as a view-visitor and key-event-response callback. Method calls are dispatched by
 * name. The three picker calls park the Result on the activity and launch a document picker; heavy
 * work such as downloads, uploads, plugin scans, dispatch and recording goes to a named background
 * thread that receives the Result; the other calls answer inline. Calls that take a plugin path
 * reject files outside the activity's plugins directory. Preferences live in the "qi_qwx_prefs"
 * store, with SecurePreferences handling encrypted writes and decryption on read.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.embedding.android.KeyChannelResponder;
import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import checks.Checks;
import ranges.IntProgression;
import ranges.IntProgressionIterator;
import ranges.IntRange;
import kotlin.text.Charsets;
import text.Strings;
import kotlin.Pair;
import collections.Defaults;
import collections.Lists;
import collections.Maps;
import collections.NoArgs;
import files.FileUtilsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;

/**
 * One handler type serves three callback interfaces through a single untyped target. Each
 * interface method casts target to a different type, so an instance works only through the
 * interface whose expected type matches what it was built with; any other entry point throws
 * ClassCastException.
 */
public final class PluginMethodHandler implements MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor, KeyEventChannel.EventResponseHandler {
    /**
     * Holds a Class[] for view visiting, a key-event callback for framework responses, or a
     * MainActivity for method calls.
     */
    public final Object target;

    /**
     * Stores target unchecked; its type is only tested by the casts in the three interface
     * methods.
     */
    public PluginMethodHandler(Object target) {
        this.target = target;
    }

    /**
     * Casts target to Class[] and returns whatever ViewUtils.b reports for the visited view.
     */
    @Override // io.flutter.util.ViewUtils.ViewVisitor
    public boolean run(View view) {
        return ViewUtils.b((Class[]) this.target, view);
    }

    /**
     * Passes the framework's handled flag on to KeyChannelResponder.a along with target, cast to
     * the keyboard callback type.
     */
    @Override // io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler
    public void onFrameworkResponse(boolean isEventHandled) {
        KeyChannelResponder.a((KeyboardManager.Responder.OnKeyEventHandledCallback) this.target, isEventHandled);
    }

    /**
     * Every branch ends in a return, so each call ends with exactly one synchronous reply, a
     * background thread that holds the Result, or a stored pending Result. Unknown names get
     * notImplemented.
     */
    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Casts before the parameter checks, so a target of another type fails here for every
        // call.
        MainActivity activity = (MainActivity) this.target;
        // Both checks throw on null, before any argument is read.
        Checks.checkNotNullParameter("call", call);
        Checks.checkNotNullParameter("result", result);
        String method = call.method;
        if (method != null) {
            // Switches on String.hashCode() of the name. Each case still checks equals, so a
            // different name with the same hash reaches break and falls through to notImplemented.
            switch (method.hashCode()) {
                case -1821186343:
                    if (method.equals("pickMarketFile")) {
                        // A non-null pending Result means an earlier market pick is still open.
                        // The new caller gets BUSY instead of overwriting the Result the first
                        // caller is waiting on.
                        if (activity.pendingMarketResult != null) {
                            result.error("BUSY", "文件选择器正在使用", null);
                            return;
                        } else {
                            // Stored before the picker starts, so it is already in place when the
                            // activity result for marketPickRequestCode comes back.
                            activity.pendingMarketResult = result;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Accepts any MIME type; only the request code separates this pick
                            // from the text-file pick.
                            intent.setType("*/*");
                            activity.startActivityForResult(intent, activity.marketPickRequestCode);
                            return;
                        }
                    }
                    break;
                case -1467448438:
                    if (method.equals("pickTextFile")) {
                        // Has its own pending slot and request code, so a lexicon pick can run
                        // while a market pick is open.
                        if (activity.pendingLexiconResult != null) {
                            result.error("BUSY", "文件选择器正在使用", null);
                            return;
                        } else {
                            // Same flow as the market pick, but the activity result is matched by
                            // lexiconPickRequestCode.
                            activity.pendingLexiconResult = result;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            activity.startActivityForResult(intent, activity.lexiconPickRequestCode);
                            return;
                        }
                    }
                    break;
                case -1457314374:
                    if (method.equals("pickImage")) {
                        // The image picker has its own busy slot, separate from the two file
                        // pickers.
                        if (activity.pendingImageResult != null) {
                            result.error("BUSY", "图片选择器正在使用", null);
                            return;
                        } else {
                            activity.pendingImageResult = result;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Limits the picker to image MIME types.
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, activity.imagePickRequestCode);
                            return;
                        }
                    }
                    break;
                case -1264064692:
                    if (method.equals("setPluginEnabled")) {
                        // A missing path becomes "", and new File("") is not a file, so the check
                        // below rejects it.
                        String pathArgument = (String) call.argument("path");
                        String path = pathArgument == null ? "" : pathArgument;
                        // True only for an actual Boolean true; a missing, null or non-boolean
                        // argument turns the plugin off.
                        boolean enabled = Checks.areEqual(call.argument("enabled"), Boolean.TRUE);
                        File file = new File(path);
                        // The plugin must be an existing regular file inside the plugins
                        // directory; directories and outside paths get the PLUGIN error.
                        if (!file.isFile() || !activity.isInsidePluginsDir(file)) {
                            result.error("PLUGIN", "插件路径无效", null);
                            return;
                        } else {
                            activity.setPluginEnabled(file, enabled, result);
                            return;
                        }
                    }
                    break;
                case -1155327360:
                    if (method.equals("downloadMarketFile")) {
                        // Only url is required. Missing strings become "", except platform, which
                        // defaults to "android", and build, which defaults to 0.
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        String token = (String) call.argument("token");
                        if (token == null) {
                            token = "";
                        }
                        String name = (String) call.argument("name");
                        if (name == null) {
                            name = "";
                        }
                        String destination = (String) call.argument("destination");
                        if (destination == null) {
                            destination = "";
                        }
                        String platform = (String) call.argument("platform");
                        if (platform == null) {
                            platform = "android";
                        }
                        String version = (String) call.argument("version");
                        if (version == null) {
                            version = "";
                        }
                        // The cast expects an Integer, which is how the channel sends small whole
                        // numbers.
                        Integer buildArgument = (Integer) call.argument("build");
                        int build = buildArgument != null ? buildArgument.intValue() : 0;
                        String jobId = (String) call.argument("jobId");
                        if (jobId == null) {
                            jobId = "";
                        }
                        // Only an empty url is rejected here; token, name, destination and jobId
                        // are passed on as given, empty or not.
                        if (url.length() == 0) {
                            result.error("DOWNLOAD", "下载地址为空", null);
                            return;
                        } else {
                            activity.getClass();
                            // Kotlin thread(start = true, isDaemon = false, contextClassLoader =
                            // null, name, priority = -1) starts at once with the default priority.
                            // The downloader gets the Result and must answer it from that thread.
                            ThreadsKt.thread(true, false, null, "qi-market-download", -1, new PluginDownloader(activity, jobId, url, token, platform, version, build, name, destination, result));
                            return;
                        }
                    }
                    break;
                case -1143914121:
                    if (method.equals("testPluginApk")) {
                        // Rejects a missing path with the same directory and file check as the
                        // other plugin calls, done in the reverse order.
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        // A missing message becomes an empty map, so the test still runs and
                        // simply finds nothing to match.
                        Map message = (Map) call.argument("message");
                        if (message == null) {
                            message = NoArgs.EMPTY_MAP;
                        }
                        File file = new File(path);
                        if (!activity.isInsidePluginsDir(file) || !file.isFile()) {
                            result.error("PLUGIN", "插件路径无效", null);
                            return;
                        }
                        String name = file.getName();
                        Checks.checkNotNullExpressionValue("getName(...)", name);
                        // Locale.ROOT keeps the extension check the same on every device locale,
                        // so "PLUGIN.QIP" and "plugin.qip" both count as .qip.
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerName);
                        // Files not ending in .qip go to a background PluginTestTask. .qip files
                        // are matched inline below.
                        if (!lowerName.endsWith(".qip")) {
                            ThreadsKt.thread(true, false, null, "qi-plugin-test", -1, new PluginTestTask(activity, file, message, result));
                            return;
                        }
                        try {
                            // matchQipReply runs on the calling thread. Its replies are returned
                            // unchanged unless the list is empty.
                            List replies = MainActivity.matchQipReply(file, message);
                            // An empty match still succeeds, with a single synthetic reply. The
                            // plugin name comes from the JSON "name" field and falls back to the
                            // file name without its extension, so "weather.qip" with no name gives
                            // "weather".
                            if (replies.isEmpty()) {
                                String pluginName = new JSONObject(FileUtilsKt.readText(file, Charsets.UTF_8)).optString("name", FileUtilsKt.nameWithoutExtension(file));
                                Pair[] pairs = new Pair[2];
                                pairs[0] = new Pair("plugin", pluginName);
                                pairs[1] = new Pair("text", "独立插件已加载，但没有匹配测试消息。");
                                replies = CollectionsKt.listOf(Maps.of(pairs));
                            }
                            result.success(replies);
                            return;
                        } catch (Exception e) {
                            result.error("PLUGIN_TEST", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case -1069656124:
                    if (method.equals("importPluginApk")) {
                        String uriString = (String) call.argument("uri");
                        if (uriString == null) {
                            uriString = "";
                        }
                        // Only an empty uri is rejected; the scanner deals with a malformed or
                        // unreachable URI.
                        if (uriString.length() == 0) {
                            result.error("PLUGIN", "插件文件为空", null);
                            return;
                        }
                        Uri uri = Uri.parse(uriString);
                        Checks.checkNotNullExpressionValue("parse(...)", uri);
                        activity.getClass();
                        // The same scanner class also serves validatePluginApk, which passes a File
                        // instead of a Uri and 0 instead of 1 as the last argument.
                        ThreadsKt.thread(true, false, null, "qi-plugin-import", -1, new PluginScanner(uri, activity, result, 1));
                        return;
                    }
                    break;
                case -1031394178:
                    // Holds to the same path rule as the other plugin calls, so only a file in the
                    // plugins directory can be removed.
                    if (method.equals("deletePluginApk")) {
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        File file = new File(path);
                        if (!activity.isInsidePluginsDir(file) || !file.isFile()) {
                            result.error("PLUGIN", "插件路径无效", null);
                            return;
                        }
                        // Unloads before deleting, so a loaded plugin is released before its file
                        // is removed.
                        activity.unloadPlugin(file);
                        boolean deleted = file.delete();
                        // The enabled flag is removed even when delete fails. The key format
                        // "plugin-enabled:" plus the absolute path matches the one listPluginApks
                        // reads.
                        activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit().remove("plugin-enabled:" + file.getAbsolutePath()).apply();
                        // Answers true or false from File.delete rather than an error, so a failed
                        // delete is still a success reply.
                        result.success(Boolean.valueOf(deleted));
                        return;
                    }
                    break;
                case -685011080:
                    if (method.equals("getPluginLogs")) {
                        List logs;
                        // Copies under the list's own monitor, so the returned list is a snapshot
                        // that later log writes do not change.
                        synchronized (activity.recentLogs) {
                            logs = Lists.toList(activity.recentLogs);
                        }
                        result.success(logs);
                        return;
                    }
                    break;
                case -561324410:
                    if (method.equals("uploadLocalFile")) {
                        // path and url are both required. The other arguments get the same
                        // defaults as in downloadMarketFile.
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        String token = (String) call.argument("token");
                        if (token == null) {
                            token = "";
                        }
                        String platform = (String) call.argument("platform");
                        if (platform == null) {
                            platform = "android";
                        }
                        String version = (String) call.argument("version");
                        if (version == null) {
                            version = "";
                        }
                        Integer buildArgument = (Integer) call.argument("build");
                        int build = buildArgument != null ? buildArgument.intValue() : 0;
                        if (path.length() == 0 || url.length() == 0) {
                            result.error("UPLOAD", "上传参数不完整", null);
                            return;
                        }
                        // The file must exist as a regular file. Unlike the plugin calls, no
                        // plugins-directory check is made.
                        File file = new File(path);
                        activity.getClass();
                        if (!file.isFile()) {
                            result.error("UPLOAD", "上传文件不存在", null);
                            return;
                        }
                        // The file constructor of UploadTask; uploadMarketFile below uses the URI
                        // constructor with the same settings.
                        ThreadsKt.thread(true, false, null, "qi-market-local-upload", -1, new UploadTask(activity, url, token, platform, version, build, file, result));
                        return;
                    }
                    break;
                case -422143690:
                    if (method.equals("setPreferences")) {
                        // Takes the whole argument object rather than a named argument. A non-map
                        // becomes an empty map, which writes nothing and still answers true.
                        Object arguments = call.arguments;
                        Map values = arguments instanceof Map ? (Map) arguments : null;
                        if (values == null) {
                            values = NoArgs.EMPTY_MAP;
                        }
                        SharedPreferences.Editor editor = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit();
                        // Entries with non-string keys are skipped without an error.
                        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                            Object key = entry.getKey();
                            Object value = entry.getValue();
                            if (key instanceof String) {
                                Checks.checkNotNull(editor);
                                String prefKey = (String) key;
                                String text;
                                // Values are stored as their toString text, so 42 is saved as "42"
                                // and true as "true"; null is saved as "".
                                if (value == null || (text = value.toString()) == null) {
                                    text = "";
                                }
                                // Every value goes through putEncrypted, which decides per key how
                                // it is written.
                                SecurePreferences.putEncrypted(editor, prefKey, text);
                            }
                        }
                        // apply updates the in-memory store at once and writes to disk in the
                        // background, so the success reply does not wait for disk.
                        editor.apply();
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case -384656199:
                    if (method.equals("uploadMarketFile")) {
                        // Needs a non-empty content URI string and upload url; otherwise it
                        // matches uploadLocalFile.
                        String uriString = (String) call.argument("uri");
                        if (uriString == null) {
                            uriString = "";
                        }
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        String token = (String) call.argument("token");
                        if (token == null) {
                            token = "";
                        }
                        String platform = (String) call.argument("platform");
                        if (platform == null) {
                            platform = "android";
                        }
                        String version = (String) call.argument("version");
                        if (version == null) {
                            version = "";
                        }
                        Integer buildArgument = (Integer) call.argument("build");
                        int build = buildArgument != null ? buildArgument.intValue() : 0;
                        if (uriString.length() == 0 || url.length() == 0) {
                            result.error("UPLOAD", "上传参数不完整", null);
                            return;
                        }
                        Uri uri = Uri.parse(uriString);
                        Checks.checkNotNullExpressionValue("parse(...)", uri);
                        activity.getClass();
                        ThreadsKt.thread(true, false, null, "qi-market-upload", -1, new UploadTask(activity, uri, url, token, platform, version, build, result));
                        return;
                    }
                    break;
                case 370208062:
                    // Checks the update arguments here, before any thread starts, and answers
                    // UPDATE if a check fails.
                    if (method.equals("downloadAndInstallAppUpdate")) {
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        String sha256 = (String) call.argument("sha256");
                        if (sha256 == null) {
                            sha256 = "";
                        }
                        String signature = (String) call.argument("signature");
                        if (signature == null) {
                            signature = "";
                        }
                        String version = (String) call.argument("version");
                        if (version == null) {
                            version = "";
                        }
                        Integer buildArgument = (Integer) call.argument("build");
                        int build = buildArgument != null ? buildArgument.intValue() : 0;
                        // Passes only with a non-empty url, a hash of exactly 64 hex digits of
                        // either case, and a signature of at least 256 characters. A 63-digit
                        // hash, or one containing "g", is rejected.
                        if (url.length() == 0 || !Pattern.compile("^[a-fA-F0-9]{64}$").matcher(sha256).matches() || signature.length() < 256) {
                            result.error("UPDATE", "更新参数不完整", null);
                            return;
                        }
                        // The hash is lowercased after validation, so "ABCD…" given in upper case
                        // reaches the downloader as "abcd…".
                        String lowerSha256 = sha256.toLowerCase(Locale.ROOT);
                        Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerSha256);
                        activity.getClass();
                        ThreadsKt.thread(true, false, null, "qi-app-update", -1, new ApkDownloader(activity, build, url, lowerSha256, signature, version, result));
                        return;
                    }
                    break;
                case 733049793:
                    if (method.equals("saveMarketDownload")) {
                        // Nothing is validated here. Missing bytes become an empty array and
                        // missing strings become "", and the save task deals with both.
                        byte[] bytes = (byte[]) call.argument("bytes");
                        if (bytes == null) {
                            bytes = new byte[0];
                        }
                        String name = (String) call.argument("name");
                        if (name == null) {
                            name = "";
                        }
                        String destination = (String) call.argument("destination");
                        if (destination == null) {
                            destination = "";
                        }
                        String jobId = (String) call.argument("jobId");
                        if (jobId == null) {
                            jobId = "";
                        }
                        activity.getClass();
                        ThreadsKt.thread(true, false, null, "qi-market-save-download", -1, new SaveDownloadTask(bytes, activity, jobId, name, destination, result));
                        return;
                    }
                    break;
                case 747323763:
                    if (method.equals("validatePluginApk")) {
                        // Uses the same path and directory rule as the other plugin calls. Files
                        // not ending in .qip are scanned in the background with mode 0.
                        String path = (String) call.argument("path");
                        if (path == null) {
                            path = "";
                        }
                        File file = new File(path);
                        if (!activity.isInsidePluginsDir(file) || !file.isFile()) {
                            result.error("PLUGIN", "插件路径无效", null);
                            return;
                        }
                        String name = file.getName();
                        Checks.checkNotNullExpressionValue("getName(...)", name);
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerName);
                        if (!lowerName.endsWith(".qip")) {
                            ThreadsKt.thread(true, false, null, "qi-plugin-validate", -1, new PluginScanner(file, activity, result, 0));
                            return;
                        }
                        try {
                            // A .qip is validated inline: the whole file is read as UTF-8 JSON and
                            // its features are checked by validateQipFeatures.
                            JSONObject json = new JSONObject(FileUtilsKt.readText(file, Charsets.UTF_8));
                            JSONArray features = MainActivity.validateQipFeatures(json);
                            // The reply has mostly fixed values for declarative packages. Only
                            // versionName, which defaults to "1.0.0", and the feature count come
                            // from the file.
                            result.success(Maps.of(new Pair[]{new Pair("valid", Boolean.TRUE), new Pair("packageName", "qi.agent.qip"), new Pair("versionName", json.optString("version", "1.0.0")), new Pair("classes", 0), new Pair("features", Integer.valueOf(features.length())), new Pair("mainClass", "declarative"), new Pair("mainClassPresent", Boolean.TRUE), new Pair("apiVersion", 1)}));
                            return;
                        } catch (Exception e) {
                            result.error("PLUGIN_VALIDATE", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 755019206:
                    if (method.equals("dispatchPlugins")) {
                        // A missing message becomes an empty map, which still goes to the dispatch
                        // task.
                        Map message = (Map) call.argument("message");
                        if (message == null) {
                            message = NoArgs.EMPTY_MAP;
                        }
                        activity.getClass();
                        // dispatchPlugins and recordAgentAi share this task class. They differ in
                        // the map passed and in the last argument: 0 here, 1 there.
                        ThreadsKt.thread(true, false, null, "qi-plugin-dispatch", -1, new AgentQueryTask(activity, message, result, 0));
                        return;
                    }
                    break;
                case 973898210:
                    if (method.equals("startProtocolHost")) {
                        // Always fails with PROTOCOL_UNAVAILABLE, whatever the arguments.
                        result.error("PROTOCOL_UNAVAILABLE", "公开客户端不包含 QQ 协议，请连接工作区内的协议节点", null);
                        return;
                    }
                    break;
                case 1011138089:
                    if (method.equals("dispatchPluginTicks")) {
                        activity.getClass();
                        // Runs in the background with no arguments; the task gets only the
                        // activity and the Result.
                        ThreadsKt.thread(true, false, null, "qi-plugin-tick", -1, new PluginInstallTask(activity, result));
                        return;
                    }
                    break;
                case 1349592514:
                    if (method.equals("getPreferences")) {
                        Checks.checkNotNullParameter("context", activity);
                        // Runs migration before reading, so the map below reflects anything it
                        // rewrote.
                        SecurePreferences.migrateLegacyValues(activity);
                        Map<String, ?> all = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).getAll();
                        Checks.checkNotNull(all);
                        // Sized from the entry count through Maps.capacity, and a LinkedHashMap
                        // keeps the store's iteration order.
                        LinkedHashMap preferences = new LinkedHashMap(Maps.capacity(all.size()));
                        for (Map.Entry<String, ?> entry : all.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            // Values under sensitive keys are stored encrypted; string ones are
                            // decrypted before they are returned.
                            if (SecurePreferences.SENSITIVE_KEYS.contains(key) && (value instanceof String)) {
                                value = SecurePreferences.decrypt((String) value);
                            }
                            // Values under keys outside SENSITIVE_KEYS, and sensitive values that
                            // aren't strings, are returned exactly as stored.
                            preferences.put(key, value);
                        }
                        result.success(preferences);
                        return;
                    }
                    break;
                case 1769257704:
                    if (method.equals("listPluginApks")) {
                        SharedPreferences prefs = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                        // listFiles returns null when the directory is missing or cannot be read.
                        // The reply is then Defaults.NULL_VALUE instead of a list.
                        File[] dirFiles = activity.getPluginsDir().listFiles();
                        Object plugins = Defaults.NULL_VALUE;
                        if (dirFiles != null) {
                            ArrayList pluginFiles = new ArrayList();
                            for (File file : dirFiles) {
                                // Keeps regular files ending in .apk or .qip in any letter case;
                                // subdirectories and other files are left out.
                                if (file.isFile()) {
                                    String name = file.getName();
                                    Checks.checkNotNullExpressionValue("getName(...)", name);
                                    String lowerName = name.toLowerCase(Locale.ROOT);
                                    Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerName);
                                    if (!lowerName.endsWith(".apk") && !lowerName.endsWith(".qip")) {
                                        continue;
                                    }
                                    pluginFiles.add(file);
                                }
                            }
                            ModifiedTimeComparator comparator = new ModifiedTimeComparator();
                            Iterable sortedFiles;
                            // Lists of zero or one file are copied unsorted; longer lists are
                            // ordered by ModifiedTimeComparator.
                            if (pluginFiles.size() <= 1) {
                                sortedFiles = Lists.toList(pluginFiles);
                            } else {
                                Object[] fileArray = pluginFiles.toArray(new Object[0]);
                                if (fileArray.length > 1) {
                                    Arrays.sort(fileArray, comparator);
                                }
                                sortedFiles = Arrays.asList(fileArray);
                            }
                            ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedFiles, 10));
                            for (File file : (Iterable<File>) sortedFiles) {
                                // Each file's enabled flag is read under the key that
                                // setPluginEnabled and deletePluginApk use, and it defaults to
                                // false.
                                boolean enabled = prefs.getBoolean("plugin-enabled:" + file.getAbsolutePath(), false);
                                String name = file.getName();
                                Checks.checkNotNullExpressionValue("getName(...)", name);
                                String lowerName = name.toLowerCase(Locale.ROOT);
                                Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerName);
                                Map entryMap;
                                if (lowerName.endsWith(".qip")) {
                                    Object parsed;
                                    // Any read or parse failure is caught and turned into null, so
                                    // one broken .qip still gets an entry instead of failing the
                                    // whole list.
                                    try {
                                        parsed = new JSONObject(FileUtilsKt.readText(file, Charsets.UTF_8));
                                    } catch (Throwable e) {
                                        parsed = ResultKt.createFailure(e);
                                    }
                                    if (parsed instanceof Result.Failure) {
                                        parsed = null;
                                    }
                                    JSONObject json = (JSONObject) parsed;
                                    // With valid JSON and no "version", versionName is "1.0.0".
                                    // With unreadable JSON it is "".
                                    String versionName = json != null ? json.optString("version", "1.0.0") : null;
                                    if (versionName == null) {
                                        versionName = "";
                                    }
                                    String label = json != null ? json.optString("name", FileUtilsKt.nameWithoutExtension(file)) : null;
                                    if (label == null) {
                                        label = "";
                                    }
                                    // optString with no fallback gives "" for a missing key, so
                                    // script is never null when the JSON parsed.
                                    String script = json != null ? json.optString("script") : null;
                                    if (script == null) {
                                        script = "";
                                    }
                                    String testTrigger;
                                    JSONArray features;
                                    JSONObject firstFeature;
                                    // The test trigger comes only from the first feature. A
                                    // missing array, a non-object first element or a missing field
                                    // all give "".
                                    if (json != null && (features = json.optJSONArray("features")) != null && (firstFeature = features.optJSONObject(0)) != null) {
                                        testTrigger = firstFeature.optString("trigger");
                                    } else {
                                        testTrigger = null;
                                    }
                                    if (testTrigger == null) {
                                        testTrigger = "";
                                    }
                                    Object permissions;
                                    JSONArray permissionArray;
                                    if (json != null && (permissionArray = json.optJSONArray("permissions")) != null) {
                                        int length = permissionArray.length();
                                        IntProgression indices;
                                        // A JSON array's length is never negative, so this always
                                        // builds the range 0..length-1; a length of 3 gives 0, 1,
                                        // 2.
                                        if (length <= Integer.MIN_VALUE) {
                                            indices = IntRange.EMPTY;
                                        } else {
                                            indices = new IntRange(0, length - 1, 1);
                                        }
                                        ArrayList permissionNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                                        permissions = permissionNames;
                                        // Steps through the indices 0..length-1 of the permissions array
                                        IntProgressionIterator progression = (IntProgressionIterator) indices.iterator();
                                        // next holds the index to hand out. When it equals
                                        // finalElement, hasNext is cleared; otherwise it moves on
                                        // by step. For length 3 the loop yields 0 and 1, then 2
                                        // sets hasNext false, so three names are added.
                                        while (progression.hasNext) {
                                            int index = progression.next;
                                            if (index == progression.finalElement) {
                                                if (!progression.hasNext) {
                                                    throw new NoSuchElementException();
                                                }
                                                progression.hasNext = false;
                                            } else {
                                                progression.next = progression.step + index;
                                            }
                                            // optString gives "" for null elements and the text
                                            // form for non-string elements.
                                            permissionNames.add(permissionArray.optString(index));
                                        }
                                    } else {
                                        // With no permissions array, the entry holds
                                        // Defaults.NULL_VALUE instead of an empty list.
                                        permissions = Defaults.NULL_VALUE;
                                    }
                                    // Set only when the JSON failed to parse; a parsed .qip always
                                    // reports an empty runtimeError.
                                    String runtimeError = json == null ? "插件包格式无效" : "";
                                    Pair[] pairs = new Pair[15];
                                    pairs[0] = new Pair("path", file.getAbsolutePath());
                                    pairs[1] = new Pair("fileName", file.getName());
                                    pairs[2] = new Pair("size", Long.valueOf(file.length()));
                                    pairs[3] = new Pair("packageName", "qi.agent.qip");
                                    pairs[4] = new Pair("versionName", versionName);
                                    pairs[5] = new Pair("label", label);
                                    pairs[6] = new Pair("mainClass", "declarative");
                                    pairs[7] = new Pair("apiVersion", 1);
                                    pairs[8] = new Pair("format", "qip");
                                    pairs[9] = new Pair("script", script);
                                    pairs[10] = new Pair("testTrigger", testTrigger);
                                    pairs[11] = new Pair("permissions", permissions);
                                    // For .qip files, loaded just mirrors the enabled flag; APK
                                    // entries check loadedPlugins instead.
                                    pairs[12] = new Pair("loaded", Boolean.valueOf(enabled));
                                    pairs[13] = new Pair("runtimeError", runtimeError);
                                    pairs[14] = new Pair("enabled", Boolean.valueOf(enabled));
                                    entryMap = Maps.of(pairs);
                                } else {
                                    // getPackageArchiveInfo can return null for an unreadable
                                    // archive; each field below then falls back to a default.
                                    PackageInfo packageArchiveInfo = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_META_DATA);
                                    Object manifest;
                                    try {
                                        // Manifest errors are caught like the JSON errors above,
                                        // leaving a null descriptor, an empty mainClass and
                                        // apiVersion 0.
                                        manifest = activity.readPluginManifest(file);
                                    } catch (Throwable e) {
                                        manifest = ResultKt.createFailure(e);
                                    }
                                    if (manifest instanceof Result.Failure) {
                                        manifest = null;
                                    }
                                    PluginDescriptor pluginDescriptor = (PluginDescriptor) manifest;
                                    String packageName;
                                    if (packageArchiveInfo == null || (packageName = packageArchiveInfo.packageName) == null) {
                                        packageName = "";
                                    }
                                    String versionName;
                                    if (packageArchiveInfo == null || (versionName = packageArchiveInfo.versionName) == null) {
                                        versionName = "";
                                    }
                                    String label;
                                    ApplicationInfo applicationInfo;
                                    CharSequence nonLocalizedLabel;
                                    // The label tries the archive's non-localized label, then its
                                    // package name, then the file name without its extension. An
                                    // archive that cannot be parsed, named "helper.apk", is listed
                                    // as "helper".
                                    if (packageArchiveInfo == null || (applicationInfo = packageArchiveInfo.applicationInfo) == null || (nonLocalizedLabel = applicationInfo.nonLocalizedLabel) == null || (label = nonLocalizedLabel.toString()) == null) {
                                        if (packageArchiveInfo != null) {
                                            label = packageArchiveInfo.packageName;
                                        } else {
                                            label = null;
                                        }
                                        if (label == null) {
                                            label = FileUtilsKt.nameWithoutExtension(file);
                                        }
                                    }
                                    String mainClass;
                                    if (pluginDescriptor == null || (mainClass = pluginDescriptor.mainClass) == null) {
                                        mainClass = "";
                                    }
                                    int apiVersion = pluginDescriptor != null ? pluginDescriptor.apiVersion : 0;
                                    // A load error recorded for this absolute path is shown as
                                    // runtimeError; with no record it is "".
                                    String runtimeError = (String) activity.pendingPlugins.get(file.getAbsolutePath());
                                    if (runtimeError == null) {
                                        runtimeError = "";
                                    }
                                    Pair[] pairs = new Pair[12];
                                    pairs[0] = new Pair("path", file.getAbsolutePath());
                                    pairs[1] = new Pair("fileName", file.getName());
                                    pairs[2] = new Pair("size", Long.valueOf(file.length()));
                                    pairs[3] = new Pair("packageName", packageName);
                                    pairs[4] = new Pair("versionName", versionName);
                                    pairs[5] = new Pair("label", label);
                                    pairs[6] = new Pair("mainClass", mainClass);
                                    pairs[7] = new Pair("apiVersion", Integer.valueOf(apiVersion));
                                    pairs[8] = new Pair("format", "apk");
                                    // True only when loadedPlugins holds a non-null value for this
                                    // path.
                                    pairs[9] = new Pair("loaded", Boolean.valueOf(activity.loadedPlugins.get(file.getAbsolutePath()) != null));
                                    pairs[10] = new Pair("runtimeError", runtimeError);
                                    pairs[11] = new Pair("enabled", Boolean.valueOf(enabled));
                                    entryMap = Maps.of(pairs);
                                }
                                entries.add(entryMap);
                            }
                            plugins = entries;
                        }
                        result.success(plugins);
                        return;
                    }
                    break;
                case 1843861503:
                    if (method.equals("readTextFile")) {
                        String pathArgument = (String) call.argument("path");
                        String path;
                        // Trims surrounding whitespace, so a path that is only spaces counts as
                        // empty and gets the PATH error.
                        if (pathArgument == null || (path = Strings.trim(pathArgument).toString()) == null) {
                            path = "";
                        }
                        if (path.length() == 0) {
                            result.error("PATH", "请输入词库文件路径", null);
                            return;
                        }
                        try {
                            File file = new File(path);
                            // Any path is accepted here, not only the plugins directory; it must
                            // name an existing regular file.
                            if (!file.isFile()) {
                                throw new IOException("文件不存在：".concat(path));
                            }
                            // The limit is 2097152 bytes (2 × 1024 × 1024). A file of exactly 2
                            // MiB is read, and one byte more is rejected.
                            if (file.length() > 2097152) {
                                throw new IOException("词库超过 2 MiB");
                            }
                            Pair[] pairs = new Pair[3];
                            pairs[0] = new Pair("name", file.getName());
                            pairs[1] = new Pair("path", file.getAbsolutePath());
                            byte[] bytes = FileUtilsKt.readBytes(file);
                            activity.getClass();
                            // Reads the raw bytes and lets decodeText pick the text decoding,
                            // rather than assuming UTF-8.
                            pairs[2] = new Pair("content", MainActivity.decodeText(bytes));
                            result.success(Maps.of(pairs));
                            return;
                        } catch (Exception e) {
                            result.error("READ", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 2116189308:
                    if (method.equals("recordAgentAi")) {
                        // Takes the whole argument object as the record. A non-map becomes an
                        // empty map and is still sent to the task with mode 1.
                        Object arguments = call.arguments;
                        Map record;
                        if (arguments instanceof Map) {
                            record = (Map) arguments;
                        } else {
                            record = null;
                        }
                        if (record == null) {
                            record = NoArgs.EMPTY_MAP;
                        }
                        ThreadsKt.thread(true, false, null, "qi-agent-record", -1, new AgentQueryTask(activity, record, result, 1));
                        return;
                    }
                    break;
            }
            // Reached when a name's hash matched a case but equals did not, or matched no case at
            // all.
            result.notImplemented();
            return;
        }
        // A call with a null method name is answered the same way as an unknown one.
        result.notImplemented();
    }
}
