/*
 * Runnable that performs one main-thread action chosen by kind on an untyped target and payload.
 * Kinds 0 and 1 complete a Flutter result with a map or a list. Kinds 2 and 3 show a long toast
 * about automatic plugin installation, for success or failure. Any other kind treats the payload
 * as a Context and posts a task to a main-looper handler after a randomized delay.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public final class MainThreadTask implements Runnable {
	public final int kind;
    public final Object target;
	public final Object payload;

	/**
	 * The constructor takes target first, then kind, then payload. Callers must match the kind to
	 * the runtime types, because each branch casts without checking.
	 */
	public MainThreadTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {
		Object obj = this.payload;
		Object target = this.target;
        switch (kind) {
            case 0: {
				((MethodChannel.Result) target).success((LinkedHashMap) obj);
                return;
            }
            case 1: {
				((MethodChannel.Result) target).success((List) obj);
                return;
            }
            case 3: {
				MainActivity mainActivity = (MainActivity) target;
				// Failure toast: the payload must be an Exception, and its message is appended as
				// it is, so a null message shows as "null".
				Toast.makeText(mainActivity.getApplicationContext(), "QI-Agent 自动安装失败：" + ((Exception) obj).getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            case 2: {
				MainActivity mainActivity2 = (MainActivity) target;
				// Success toast: optString returns an empty string when the JSON object has no
				// "name" key, so the toast then shows only the prefix.
				Toast.makeText(mainActivity2.getApplicationContext(), "独立插件已自动安装并启用：" + ((JSONObject) obj).optString("name"), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
				((ProfileInstallerInitializer) target).getClass();
				// createAsync builds a main-looper handler whose messages are not held back by
				// display-synchronization barriers.
				Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
				Context applicationContext = (Context) obj;
				// Math.max(1000, 1) is always 1000, so the random jitter falls between 0 and 999
				// ms.
				int maxJitter = Math.max(1000, 1);
				handlerPost(mainHandler, applicationContext, maxJitter);
            }
        }
    }

	private static void handlerPost(Handler mainHandler, Context applicationContext, int maxJitter) {
		int jitter = new Random().nextInt(maxJitter);
		// The delay is jitter plus 5000 ms. For example, jitter 420 posts the runnable built from
		// the context and 0 after 5420 ms.
		mainHandler.postDelayed(new w.f_2(applicationContext, 0), jitter + 5000);
	}
}
