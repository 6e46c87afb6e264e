/*
 * Completes a pending method call with a map whose ok entry is always true and whose loaded entry
 * is the flag given to the constructor.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import collections.Maps;

public final class LoadedReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final boolean loaded;

    public LoadedReplyTask(MethodChannel.Result result, boolean loaded) {
        this.result = result;
        this.loaded = loaded;
    }

    @Override
    public final void run() {
        int index = MainActivity.DEFAULT_INDEX;
        this.result.success(Maps.of(new Pair("ok", Boolean.TRUE), new Pair("loaded", Boolean.valueOf(this.loaded))));
    }
}
