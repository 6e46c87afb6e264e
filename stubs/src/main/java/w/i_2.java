// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package w;

import android.os.Handler;
import android.os.Looper;

public class i_2 {
    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}
