// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.fragment.app;

import android.app.Activity;

public class G_2 extends Activity {
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }
}
