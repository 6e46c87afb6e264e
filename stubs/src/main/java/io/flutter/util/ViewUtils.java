// Stand-in for the part of Flutter's ViewUtils that PluginMethodHandler's view-visitor role names.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** Whether the view is an instance of one of the types. */
    public static boolean b(Class[] types, View view) {
        for (Class type : types) if (type.isInstance(view)) return true;
        return false;
    }
}
