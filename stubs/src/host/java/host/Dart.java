// Stand-in for the Flutter screen's Dart side, on the host: it calls the app's channel
// "qi_qwx/native" as Dart does, waits for the one reply (from whatever thread sends it, running
// the main looper meanwhile), and records what the app sends to Dart.
package host;

import android.os.Looper;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class Dart {
    public static final String CHANNEL = "qi_qwx/native";

    /** One reply: "ok" with a value, "error" with a code and message, or "notImplemented". */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }
    }

    /** What the app sent to Dart, in order. */
    public final List<MethodCall> received = new CopyOnWriteArrayList<>();
    private final DartExecutor executor;

    public Dart(MainActivity activity) {
        executor = activity.getFlutterEngine().getDartExecutor();
        executor.setDartSide((channel, call) -> received.add(call));
    }

    /** A call whose one reply may come later, from any thread. */
    public static final class Pending {
        public final String method;
        public volatile Reply reply;

        Pending(String method) {
            this.method = method;
        }
    }

    /** Calls the channel and returns at once; the reply lands in the Pending when it comes. */
    public Pending send(String method, Object arguments) {
        Pending pending = new Pending(method);
        executor.call(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                pending.reply = new Reply("ok", result, null, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                pending.reply = new Reply("error", null, errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                pending.reply = new Reply("notImplemented", null, null, null);
            }
        });
        return pending;
    }

    /** Calls the channel and waits for the reply, running the main looper meanwhile. */
    public Reply call(String method, Object arguments) {
        Pending pending = send(method, arguments);
        long deadline = System.currentTimeMillis() + 120_000;
        while (pending.reply == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.reply != null) break;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException(method + ": no reply");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return pending.reply;
    }
}
