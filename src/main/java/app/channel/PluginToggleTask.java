/*
 * Loads or unloads one plugin file in the background, stores the outcome under the
 * "plugin-enabled:" preference key that the message dispatch task reads, and replies on the UI
 * thread. If the step throws, the plugin is unloaded, marked disabled and its error recorded in
 * pendingPlugins, so later dispatches skip it.
 */
package app.channel;

import android.content.Context;
import android.util.Log;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// PluginToggleTask.java — 封装插件加载/卸载切换的异步任务
public final class PluginToggleTask implements Function0<Unit> {

    public final boolean enable;
    public final MainActivity activity;
    public final File pluginFile;
    public final MethodChannel.Result result;

    public PluginToggleTask(boolean enable, MainActivity activity, File pluginFile,
            MethodChannel.Result result) {
        this.enable = enable;
        this.activity = activity;
        this.pluginFile = pluginFile;
        this.result = result;
    }

    @Override
    public final Unit invoke() {
        int defaultIndex = MainActivity.DEFAULT_INDEX;
        File file = pluginFile;
        MainActivity mainActivity = activity;
        MethodChannel.Result result = this.result;

        try {
            if (enable) {
                mainActivity.loadPlugin(file);
            } else {
                mainActivity.unloadPlugin(file);
                mainActivity.addLog(file.getName() + " 已卸载");
            }

            // Written only after the load or unload step returned normally. apply saves the
            // preference asynchronously.
            mainActivity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("plugin-enabled:" + file.getAbsolutePath(), enable).apply();

            mainActivity.runOnUiThread(new LoadedReplyTask(result, enable));
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }

            Log.e("qi_qwx_plugin", "加载失败：" + file.getAbsolutePath(), e);
            // This recovery runs for both directions, so a failed unload also ends with the plugin
            // unloaded again and its preference set to false.
            mainActivity.pendingPlugins.put(file.getAbsolutePath(), message);
            mainActivity.unloadPlugin(file);
            mainActivity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("plugin-enabled:" + file.getAbsolutePath(), false).apply();
            mainActivity.addLog(file.getName() + " 加载失败：" + message);
            // The failure reply carries the message text rather than an exception.
            mainActivity.runOnUiThread(new TestResultReplyTask(result, message, 0));
        }
        return Unit.INSTANCE;
    }
}
