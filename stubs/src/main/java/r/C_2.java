// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package r;

import android.view.View;
import android.view.WindowInsets;

public class C_2 {
    public final WindowInsets insets;

    private C_2(WindowInsets insets) {
        this.insets = insets;
    }

    public static C_2 a(WindowInsets insets, View view) {
        return new C_2(insets);
    }
}
