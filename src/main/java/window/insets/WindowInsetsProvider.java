/*
 * Reads the current window's insets from the WindowManager's window metrics, available from API
 * level 30, and wraps them as WindowInsetsCompat for AndroidX callers.
 */
package window.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

import checks.Checks;

public final class WindowInsetsProvider {

    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final WindowInsetsCompat getCurrentWindowInsets(Context context) {
        Checks.checkNotNullParameter("context", context);
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Checks.checkNotNullExpressionValue("context.getSystemService…indowMetrics.windowInsets", windowInsets);
        // No view is passed, so the result is built from the window-metrics insets alone.
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
