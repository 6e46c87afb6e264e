// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.fragment.app;

public class v0 {
    public B_2 c;
}
