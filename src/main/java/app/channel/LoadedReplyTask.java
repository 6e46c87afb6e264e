package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import core.KeyValuePair;
import maps.MapFactory;

/**
 * Replies to a channel call with {ok: true, loaded: <flag>} using the flag captured at
 * construction.
 */
public final class LoadedReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final boolean loaded;

    public LoadedReplyTask(MethodChannel.Result result, boolean z) {
        this.result = result;
        this.loaded = z;
    }

    @Override
    public final void run() {
        int index = MainActivity.DEFAULT_INDEX;
        this.result.success(MapFactory.mapOf(new KeyValuePair("ok", Boolean.TRUE), new KeyValuePair("loaded", Boolean.valueOf(this.loaded))));
    }
}
