// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.fragment.app;

public class k0_2 {
    public static p0 a = new p0();
}
