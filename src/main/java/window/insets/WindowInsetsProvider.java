package window.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import checks.Checks;

import r.C_2;

public final class WindowInsetsProvider {

    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final C_2 getCurrentWindowInsets(Context context) {
        Checks.checkNotNullParameter("context", context);
        // getCurrentWindowMetrics needs API 30 or later; the insets are read once, at call time.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Checks.checkNotNullExpressionValue("context.getSystemService…indowMetrics.windowInsets", windowInsets);
        return C_2.a(windowInsets, null);
    }
}
