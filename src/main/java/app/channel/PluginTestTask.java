/*
 * Runs a plugin's onMessage once as a test and sends the result back to Dart on the UI thread. A
 * plugin that was not loaded beforehand is loaded just for the test and unloaded afterwards,
 * whether the call succeeds or fails. The arguments are copied and extended with the agent
 * definitions JSON, and any failure is recorded per file path, logged and returned as a
 * PLUGIN_TEST error.
 */
package app.channel;

import android.util.Log;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PluginTestTask implements Function0<Unit> {
    public final File file;
    public final MainActivity activity;
    public final Map arguments;
    public final MethodChannel.Result result;

    public PluginTestTask(MainActivity mainActivity, File file, Map map, MethodChannel.Result result) {
        this.activity = mainActivity;
        this.file = file;
        this.arguments = map;
        this.result = result;
    }

    @Override
    public final Unit invoke() {
        Map map = this.arguments;
        MethodChannel.Result result = this.result;
        // Taken before loading, so it records whether the plugin was already loaded and decides
        // whether to unload it afterwards.
        boolean containsKey = this.activity.loadedPlugins.containsKey(this.file.getAbsolutePath());
        MainActivity mainActivity;
        try {
            PluginHandle pluginHandle = (PluginHandle) this.activity.loadedPlugins.get(this.file.getAbsolutePath());
            if (pluginHandle == null) {
                pluginHandle = this.activity.loadPlugin(this.file);
            }
            // The caller's map is copied so the injected qiAgentDefinitions key never appears in
            // it.
            Map hashMap = new HashMap(map);
            String definitionsJson = this.activity.queryAgentDefinitions();
            Log.i("qi_qwx_plugin", "QI-Agent test definitions injected bytes=" + definitionsJson.length());
            hashMap.put("qiAgentDefinitions", definitionsJson);
            List replyMessages = MainActivity.toReplyMessages(pluginHandle, this.activity.invokePluginMethod(pluginHandle.onMessage, pluginHandle.instance, hashMap));
            if (!containsKey) {
                this.activity.unloadPlugin(this.file);
            }
            this.activity.runOnUiThread(new MainThreadTask(result, 1, replyMessages));
        } catch (Exception e) {
            if (!containsKey) {
                this.activity.unloadPlugin(this.file);
            }
            String message = e.getMessage();
            if (message == null) {
                // Exceptions without a message fall back to the class's simple name, e.g.
                // NullPointerException.
                message = e.getClass().getSimpleName();
            }
            this.activity.pendingPlugins.put(this.file.getAbsolutePath(), message);
            mainActivity = this.activity;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.file.getName());
            stringBuilder.append(" 运行测试失败：");
            stringBuilder.append(message);
            mainActivity.addLog(stringBuilder.toString());
            // TestResultReplyTask with mode 1 calls result.error with code PLUGIN_TEST.
            this.activity.runOnUiThread(new TestResultReplyTask(result, message, 1));
        }
        return Unit.INSTANCE;
    }
}
