// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.fragment.app;

import android.app.SharedElementCallback;

public class B_2 {
    public SharedElementCallback enterTransitionCallback;

    public SharedElementCallback getEnterTransitionCallback() {
        return enterTransitionCallback;
    }
}
