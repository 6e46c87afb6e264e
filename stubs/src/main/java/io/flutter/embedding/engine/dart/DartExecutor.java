// Stand-in for Flutter's Dart executor and the Dart side behind it: it keeps the handler set
// for each channel name, lets the Dart side's stand-in call a channel method and get exactly
// one reply, and passes the app's invokeMethod calls on to that Dart side.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: it receives what the app sends on a channel. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        DartSide side = dartSide;
        if (side != null) side.onMethodCall(channel, call);
    }

    /** Dart calls method on channel; reply is answered once, as Flutter allows. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        MethodChannel.Result once = new MethodChannel.Result() {
            private boolean replied;

            private synchronized void reply() {
                if (replied) throw new IllegalStateException("Reply already submitted");
                replied = true;
            }

            @Override
            public void success(Object result) {
                reply();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                reply();
                reply.notImplemented();
            }
        };
        if (handler == null) {
            once.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), once);
        } catch (RuntimeException error) {
            once.error("error", error.getMessage(), null);
        }
    }
}
