/*
 * Reports a failed plugin test to a pending method call in one of two shapes chosen by mode.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import collections.Maps;

public final class TestResultReplyTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final String message;

    public TestResultReplyTask(MethodChannel.Result result, String message, int i) {
        this.mode = i;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        MethodChannel.Result result = this.result;
        String message = this.message;
        switch (this.mode) {
            case 0: {
                int index = MainActivity.DEFAULT_INDEX;
                // Mode 0 returns a normal success whose ok entry is false, so the Dart caller gets
                // a value instead of an exception.
                result.success(Maps.of(new Pair("ok", Boolean.FALSE), new Pair("error", message)));
                return;
            }
            default: {
                int index = MainActivity.DEFAULT_INDEX;
                // Other modes, such as the 1 used by PluginTestTask, fail the call with code
                // PLUGIN_TEST and no details.
                result.error("PLUGIN_TEST", message, null);
                return;
            }
        }
    }
}
