/*
 * Runs one of two background jobs selected by mode, and each branch catches Exception and posts
 * either a reply or an error to the Flutter result on the UI thread. With mode 0 it builds a
 * payload from the call arguments plus agent definitions from the activity, then collects replies
 * from each enabled .apk or .qip file in the plugins directory. Enabled means true under the same
 * "plugin-enabled:" preference key that the toggle task writes. Any other mode sends four text
 * fields to a ContentProvider's "record" method and turns the returned JSON into a map. A failing
 * plugin is logged and recorded in the activity's pendingPlugins without stopping the others.
 */
package app.channel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import files.FileUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// AgentQueryTask.java — 将消息分发给插件或交给 QI-Agent AI 记录的异步任务
public final class AgentQueryTask implements Function0<Unit> {

    /**
     * Selects the branch in invoke: 0 dispatches to plugins, and every other value takes the
     * provider call.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Raw call arguments. Mode 0 passes them unchanged to .qip matching and copies them into the
     * payload, while mode 1 reads four text fields from them.
     */
    public final Map arguments;
    /**
     * Completed through runOnUiThread in every path, because Flutter expects results on the main
     * thread.
     */
    public final MethodChannel.Result result;

    public AgentQueryTask(MainActivity activity, Map arguments, MethodChannel.Result result,
            int mode) {
        this.mode = mode;
        this.activity = activity;
        this.arguments = arguments;
        this.result = result;
    }

    @Override
    public final Unit invoke() {
        switch (mode) {
            case 0: {
                // 模式 0：路由消息给所有已启用插件，收集回复后通过 MethodChannel 返回
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                ArrayList messages = new ArrayList<>();
                SharedPreferences sharedPreferences = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                // Copying keeps the injected definitions out of the caller's map, which .qip
                // matching below still receives without them.
                HashMap payload = new HashMap<>(arguments);
                String definitionsJson = activity.queryAgentDefinitions();
                Log.i("qi_qwx_plugin", "QI-Agent definitions injected bytes=" + definitionsJson.length());
                payload.put("qiAgentDefinitions", definitionsJson);
                try {
                    // listFiles returns null when the directory is missing or unreadable, and that
                    // case skips all plugins and replies with an empty list.
                    File[] pluginFiles = activity.getPluginsDir().listFiles();
                    if (pluginFiles != null) {
                        ArrayList<File> enabledPlugins = new ArrayList<>();
                        for (File file2 : pluginFiles) {
                            if (file2.isFile()) {
                                Locale locale = Locale.ROOT;
                                String apkName = file2.getName().toLowerCase(locale);
                                // Names are lowercased with Locale.ROOT, so "X.APK" and "x.Qip"
                                // both pass whatever the device locale is.
                                if (!apkName.endsWith(".apk")) {
                                    String qipName = file2.getName().toLowerCase(locale);
                                    if (!qipName.endsWith(".qip")) {
                                        continue;
                                    }
                                }
                                // A plugin is skipped unless true was stored under this key for
                                // its exact absolute path.
                                if (sharedPreferences.getBoolean("plugin-enabled:" + file2.getAbsolutePath(), false)) {
                                    enabledPlugins.add(file2);
                                }
                            }
                        }
                        for (File qipFile : enabledPlugins) {
                            try {
                                String qipName = qipFile.getName().toLowerCase(Locale.ROOT);
                                if (qipName.endsWith(".qip")) {
                                    // A .qip file is parsed as JSON, and a missing "script" gives
                                    // "" from optString, which counts as blank and leads to
                                    // pattern matching. Malformed JSON throws and is recorded as
                                    // this plugin's failure.
                                    String script = new JSONObject(FileUtilsKt.readText(qipFile, kotlin.text.Charsets.UTF_8)).optString("script");
                                    // 含脚本的 .qip 插件在此跳过
                                    if (!StringsKt.isBlank(script)) {
                                        continue;
                                    }
                                    messages.addAll(MainActivity.matchQipReply(qipFile, arguments));
                                    continue;
                                }
                                // Reuses a handle already stored under the absolute path;
                                // otherwise loadPlugin loads the file on this dispatch.
                                PluginHandle handle = (PluginHandle) activity.loadedPlugins.get(qipFile.getAbsolutePath());
                                if (handle == null) {
                                    handle = activity.loadPlugin(qipFile);
                                }
                                // The plugin's onMessage method is invoked on its instance with
                                // the payload, and toReplyMessages turns the return value into
                                // reply entries.
                                messages.addAll(MainActivity.toReplyMessages(handle,
                                        activity.invokePluginMethod(handle.onMessage, handle.instance, payload)));
                            } catch (Exception e) {
                                // Some exceptions carry no message, so the class name is used
                                // instead to keep the log line and pendingPlugins entry non-empty.
                                String exMsg = e.getMessage();
                                if (exMsg == null) {
                                    exMsg = e.getClass().getSimpleName();
                                }
                                activity.pendingPlugins.put(qipFile.getAbsolutePath(), exMsg);
                                activity.addLog(qipFile.getName() + " 执行失败：" + exMsg);
                            }
                        }
                    }
                    // Reached even when some plugins failed. Only errors outside the per-plugin
                    // try, such as from getPluginsDir or listFiles, go to the error reply.
                    activity.runOnUiThread(new ResultReplier(result, messages, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReporter(result, e, 1));
                }
                return Unit.INSTANCE;
            }

            default: {
                // 模式 1：通过 ContentProvider 调用 QI-Agent AI 记录对话
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                try {
                    ContentResolver resolver = activity.getContentResolver();
                    Uri uri = Uri.parse("content://com.qi.qi_agent.ai");
                    Bundle extras = new Bundle();
                    String convFromArgs = null;
                    Object val = arguments.get("conversation");
                    if (val != null) {
                        convFromArgs = val.toString();
                    }
                    // Each field is sent as its toString form, and a missing or null argument
                    // becomes "", so the provider always receives all four keys.
                    extras.putString("conversation", convFromArgs == null ? "" : convFromArgs);
                    Object userVal = arguments.get("userText");
                    String userTextStr = null;
                    if (userVal != null) {
                        userTextStr = userVal.toString();
                    }
                    extras.putString("userText", userTextStr == null ? "" : userTextStr);
                    Object replyVal = arguments.get("reply");
                    String replyStr = null;
                    if (replyVal != null) {
                        replyStr = replyVal.toString();
                    }
                    extras.putString("reply", replyStr == null ? "" : replyStr);
                    Object msgVal = arguments.get("message");
                    String msgStr = null;
                    if (msgVal != null) {
                        msgStr = msgVal.toString();
                    }
                    extras.putString("message", msgStr == null ? "" : msgStr);

                    // A null Bundle means the provider returned nothing, which becomes an
                    // IOException and an error reply.
                    Bundle bundle = resolver.call(uri, "record", (String) null, extras);
                    if (bundle == null) {
                        throw new IOException("QI-Agent AI 未响应");
                    }
                    String error = bundle.getString("error");
                    if (error != null) {
                        // An "error" value stops processing only when it is not blank.
                        // Otherwise it is ignored and "json" is still read.
                        String nullableError = !StringsKt.isBlank(error) ? error : null;
                        if (nullableError != null) {
                            throw new IOException(nullableError);
                        }
                    }
                    String json = bundle.getString("json");
                    // A missing "json" becomes "", which org.json rejects with a JSONException, so
                    // that case also ends in the error reply.
                    JSONObject responseJson = new JSONObject(json == null ? "" : json);
                    // LinkedHashMap keeps the order in which keys() yields them. Example:
                    // {"id":3,"note":null} becomes {id=3}, because a JSON null parses to
                    // JSONObject.NULL and is dropped.
                    Map resultMap = new LinkedHashMap<>();
                    Iterator<String> keyIter = responseJson.keys();
                    while (keyIter.hasNext()) {
                        String keyStr = keyIter.next();
                        // opt returns nested objects and arrays as JSONObject or JSONArray, and
                        // they are stored in that form.
                        Object value = responseJson.opt(keyStr);
                        if (!checks.Checks.areEqual(value, JSONObject.NULL)) {
                            resultMap.put(keyStr, value);
                        }
                    }
                    activity.runOnUiThread(new MainThreadTask(result, 0, resultMap));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReporter(result, e, 0));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
