// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package w;

import android.content.Context;

public class f_2 implements Runnable {
    public final Context context;
    public final int kind;

    public f_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
