package window.insets;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void clearAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        // Mask 8 is the light-status-bar flag; passing it as both value and mask changes only that
        // bit and keeps other appearance flags.
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        // Value 0 under the same mask clears just that flag.
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        // Mask 16 is the light-navigation-bar flag.
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }
}
