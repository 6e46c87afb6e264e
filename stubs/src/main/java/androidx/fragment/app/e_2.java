// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.fragment.app;

public class e_2 {
    public interface Listener {
        void c(e_2 animation);
    }

    public static class Effect {
        public Listener a_3;
    }

    public Effect c;
}
