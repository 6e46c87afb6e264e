/*
 * Runs one of five actions chosen by mode: a long toast on the activity, a menu invalidation, a
 * stored callback run once, pause and stop lifecycle events, or a static call on a
 * PlatformViewsController.
 */
package app.channel;

import android.widget.Toast;

import androidx.activity.m_2;
import androidx.fragment.app.G_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.n_2;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Runs one UI action chosen by mode, and target's type must match that mode.
 */
public final class PluginRefreshTask implements Runnable {
    public final int mode;
    public final Object target;

    public PluginRefreshTask(int i, Object target) {
        this.mode = i;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        // Each case casts target, so a target of another type throws ClassCastException.
        switch (this.mode) {
            case 0: {
                int index = MainActivity.DEFAULT_INDEX;
                Toast.makeText(((MainActivity) target).getApplicationContext(), "QI-Agent 插件已自动安装并启用", Toast.LENGTH_LONG).show();
                return;
            }
            case 1:
                ((G_2) target).invalidateMenu();
                return;
            case 2: {
                m_2 callbackHolder = (m_2) target;
                // The callback is cleared after it runs, so running this task again does nothing
                // until c is set anew.
                Runnable runnable = callbackHolder.c;
                if (runnable != null) {
                    runnable.run();
                    callbackHolder.c = null;
                    return;
                }
                return;
            }
            case 3: {
                D_2 lifecycleOwner = (D_2) target;
                // ON_PAUSE is sent only when b is zero, and that step sets c; ON_STOP then also
                // needs a to be zero, and it sets d.
                if (lifecycleOwner.b == 0) {
                    lifecycleOwner.c = true;
                    lifecycleOwner.f.e(n_2.ON_PAUSE);
                }
                if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
                    lifecycleOwner.f.e(n_2.ON_STOP);
                    lifecycleOwner.d = true;
                    return;
                }
                return;
            }
            default:
                PlatformViewsController.c((PlatformViewsController) target);
                return;
        }
    }
}
