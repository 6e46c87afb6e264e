/*
 * Delivers a status code and payload to one of two receivers picked by mode: modes 0 and 1
 * complete a method call with a map of status and body, and any other mode forwards both values to
 * the ResultForwarder's receiver.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

import callbacks.ResultForwarder;
import kotlin.Pair;
import collections.Maps;

public final class ResponseReplyTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int status;
    public final Serializable payload;

    public ResponseReplyTask(Object target, int status, Serializable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.status = status;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Serializable payload = this.payload;
        int status = this.status;
        Object target = this.target;
        switch (this.mode) {
            // These modes cast payload to String, so a payload of another type throws
            // ClassCastException, while null passes as a null body.
            case 0: {
                int index = MainActivity.DEFAULT_INDEX;
                ((MethodChannel.Result) target).success(Maps.of(new Pair("status", Integer.valueOf(status)), new Pair("body", (String) payload)));
                return;
            }
            case 1: {
                int index = MainActivity.DEFAULT_INDEX;
                ((MethodChannel.Result) target).success(Maps.of(new Pair("status", Integer.valueOf(status)), new Pair("body", (String) payload)));
                return;
            }
            default:
                ((ResultForwarder) target).receiver.deliver(status, payload);
                return;
        }
    }
}
