// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.lifecycle;

public class D_2 {
    public static class Registry {
        public n_2 last;

        public void e(n_2 event) {
            last = event;
        }
    }

    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final Registry f = new Registry();
}
